/*
 * Drives BleManager end to end on Robolectric's shadowed Bluetooth. setUp builds a ready manager,
 * and find scans and feeds one advertisement. connect then serves the profile's GATT service, and
 * answer plays reader notifications into the manager's GATT callback. Assertions read what the
 * shadow GATT saw written, whether it closed, the scanner's active scans, and the manager's
 * GattClient log lines. The helpers depend on that order: answer finds the service that connect
 * registered, and connect needs a device that find listed.
 */
package ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.microsoft.appcenter.AppCenter;
import com.rosslare.blelib.exceptions.AccessCoarseNoPermission;
import com.rosslare.blelib.exceptions.AccessFineNoPermission;
import com.rosslare.blelib.exceptions.BLEDeviceToConnectNotFound;
import com.rosslare.blelib.exceptions.BLENotSupported;
import com.rosslare.blelib.exceptions.BluetoothNotEnabled;
import com.rosslare.blelib.exceptions.BluetoothNotSupported;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ble.core.profile.BleProfile;
import ble.core.profile.ProfileAlpha;
import ble.core.profile.ProfileBeta;

/**
 * Robolectric shadows the adapter, scanner, GATT, settings and log, and lets tests advance the
 * main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String ALPHA_READER = "00:11:22:33:44:55";
    private static final String BETA_READER = "66:77:88:99:AA:BB";
    /**
     * Taken from the profiles, so the filters and adverts follow them.
     */
    private static final String ALPHA = new ProfileAlpha().getService();
    private static final String BETA = new ProfileBeta().getService();

    private Application application;
    private BluetoothAdapter adapter;
    private BleManager manager;

    /**
     * Each test gets a manager that has passed init with Bluetooth on, LE supported and both
     * Bluetooth permissions granted.
     */
    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        AppCenter.setNetworkRequestsAllowed(false);
        // Set before the manager exists; its sixteen hex digits are the eight bytes a1 b2 c3 d4 e5
        // f6 07 18 the first test expects.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Location permissions stay ungranted, which scanRefusals relies on at API 30.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        // The name prefixes the log tag gattLog reads, "test - GattClient".
        manager = new BleManager(application, "test");
        manager.init();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    // The reader's advertisement: one complete list of 128-bit service UUIDs
    private void advertise(String address, String service, int rssi) {
        UUID uuid = UUID.fromString(service);
        // Eighteen bytes: length 17, counting the type byte and sixteen UUID bytes, then type,
        // then the UUID.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // Advertised 128-bit UUIDs are little-endian, so the low 64 bits go first.
        record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), rssi, 0);

        // With no scan running, no callbacks are registered and the advert is lost.
        scanner().getScanCallbacks().forEach(callback -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
    }

    /**
     * Returns get(0), so the list must start empty and the advert must be accepted.
     */
    private ScannedDevice find(String address, String service) throws Exception {
        manager.scan(5);
        advertise(address, service, -60);

        return manager.getDevices().get(0);
    }

    private static UUID uuid(String value) {
        return UUID.fromString(value);
    }

    // Connects to the reader, which offers the profile's service, and lets the whole exchange run
    private BluetoothGatt connect(ScannedDevice device) throws Exception {
        manager.connect(device);

        BleProfile profile = device.getProfile();
        BluetoothGatt gatt = shadowOf(device.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uuid(profile.getService()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(uuid(profile.getReceiveCharacteristic()), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        // The standard Client Characteristic Configuration descriptor, needed to turn on
        // notifications for the receive characteristic.
        receive.addDescriptor(new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(profile.getTransmitCharacteristic()), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        // Registered so service discovery finds it once the connection is reported.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(receive);
        // The tests read the written command straight after this returns.
        shadowOf(gatt).notifyConnection(device.getAddress());

        return gatt;
    }

    // Plays the host delivering the reader's notification
    private static void answer(BluetoothGatt gatt, BleProfile profile, int... bytes) {
        // Ints let callers pass 0xAA without casts; the cast keeps the low eight bits.
        byte[] value = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++)
            value[i] = (byte) bytes[i];

        BluetoothGattCharacteristic receive = gatt.getService(uuid(profile.getService())).getCharacteristic(uuid(profile.getReceiveCharacteristic()));
        receive.setValue(value);
        // Calls the manager's callback directly, using the two-argument form that reads the
        // characteristic's value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, receive);
    }

    private static List<String> gattLog() {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag("test - GattClient").forEach(item -> messages.add(item.msg));

        return messages;
    }

    @Test
    public void transmitsAndroidIdToFirstProfileReaderAndClosesTheLink() throws Exception {
        // The manager's setup is expected to have configured App Center.
        assertTrue(AppCenter.isConfigured());

        BluetoothGatt gatt = connect(find(ALPHA_READER, ALPHA));

        // CommandMessage's header 00 00, length byte 8, then the ANDROID_ID bytes from setUp.
        assertArrayEquals(new byte[]{0x00, 0x00, 8, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6, 0x07, 0x18}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void sendsSetBleIdReversedToSecondProfileReader() throws Exception {
        // The long's big-endian bytes are 01 to 08.
        manager.setBleId(0x0102030405060708L);

        BluetoothGatt gatt = connect(find(BETA_READER, BETA));

        // ResponseMessage has no header: length 8, then the ID reversed, 08 down to 01.
        assertArrayEquals(new byte[]{8, 8, 7, 6, 5, 4, 3, 2, 1}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void scanListsEachReaderOnceAndStops() throws Exception {
        // Bluetooth is turned on after init
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        manager.init();
        shadowOf(adapter).setEnabled(true);
        manager.scan(5);

        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans.get(0).scanSettings().getScanMode());
        List<String> filtered = new ArrayList<>();
        for (ScanFilter filter : scans.get(0).scanFilters())
            filtered.add(filter.getServiceUuid().getUuid().toString());
        // One service filter per profile, Alpha before Beta.
        assertEquals(List.of(ALPHA, BETA), filtered);

        advertise(ALPHA_READER, ALPHA, -50);
        advertise(BETA_READER, BETA, -70);
        advertise(ALPHA_READER, ALPHA, -40);

        List<ScannedDevice> devices = manager.getDevices();
        assertEquals(2, devices.size());
        assertEquals(ALPHA_READER, devices.get(0).getAddress());
        // A repeat sighting is dropped: the first RSSI, -50, stays rather than -40.
        assertEquals(-50, devices.get(0).getRssi());
        assertEquals(ALPHA, devices.get(0).getProfile().getService());
        assertEquals(BETA, devices.get(1).getProfile().getService());

        // The five-second timeout runs on the main looper: scanning at 4 s, stopped at 5 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, scanner().getActiveScans().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(scanner().getActiveScans().isEmpty());

        manager.scan(5);
        manager.scan(5);
        assertTrue("a second call stops the scan", scanner().getActiveScans().isEmpty());

        manager.scan(5);
        // reset also stops a scan in progress.
        manager.reset();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanSkipsResultsWithoutServicesOrName() throws Exception {
        manager.scan(5);
        // Bypasses the shadow scanner and calls the manager's callback with no scan record.
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(ALPHA_READER), null, -60, 0));
        // flags only, no service UUIDs
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(ALPHA_READER), ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -60, 0));
        // The advert below carries no name, so this filter must reject it.
        manager.scanCallback.nameFilter = "door";
        advertise(BETA_READER, BETA, -60);

        assertTrue(manager.getDevices().isEmpty());
    }

    @Test
    public void scanRefusals() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BleManager noAdapter = new BleManager(application, "test");
        noAdapter.init();
        assertThrows(BluetoothNotSupported.class, () -> noAdapter.scan(5));
        // The flag is static, so it is restored before the other checks.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(adapter).setEnabled(false);
        assertThrows(BluetoothNotEnabled.class, () -> manager.scan(5));
        shadowOf(adapter).setEnabled(true);

        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertThrows(BLENotSupported.class, () -> manager.scan(5));
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("No BLUETOOTH_CONNECT permission", assertThrows(AccessFineNoPermission.class, () -> manager.scan(5)).getMessage());
        // Both are now denied, yet the message names BLUETOOTH_SCAN, so SCAN is checked first.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("No BLUETOOTH_SCAN permission", assertThrows(AccessFineNoPermission.class, () -> manager.scan(5)).getMessage());

        // At API 30 the location permissions are checked, not the denied Bluetooth ones.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertThrows(AccessCoarseNoPermission.class, () -> manager.scan(5));
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            // With coarse granted, fine is reported next, so coarse is checked first.
            assertEquals("No ACCESS_FINE_LOCATION permission", assertThrows(AccessFineNoPermission.class, () -> manager.scan(5)).getMessage());
        } finally {
            // In finally, so a failed assertion cannot leave later code on API 30.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void connectRefusesNoDevice() {
        assertThrows(BLEDeviceToConnectNotFound.class, () -> manager.connect(null));
    }

    @Test
    public void firstProfileResponseIsAcknowledgedOnceComplete() throws Exception {
        ScannedDevice device = find(ALPHA_READER, ALPHA);
        BluetoothGatt gatt = connect(device);
        // Stays the latest write until the answer is complete.
        byte[] command = shadowOf(gatt).getLatestWrittenBytes();

        // offset 0: 05 AA BB CC, then two trailing bytes
        answer(gatt, device.getProfile(), 0x00, 0x00, 0x05, 0xAA, 0xBB, 0xCC, 0x11, 0x22);
        // Offset 0, data 05 AA BB CC: 05 announces five bytes but only three follow.
        assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());

        // offset 1: DD
        answer(gatt, device.getProfile(), 0x00, 0x01, 0xDD, 0x11, 0x22);
        // 05 AA BB CC DD has four bytes after the length, still short.
        assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());
        // Clears earlier logs so the count below covers only the last step.
        ShadowLog.clear();

        // offset 0x0100: EE completes the five bytes that 05 announced
        answer(gatt, device.getProfile(), 0x01, 0x00, 0xEE, 0x11, 0x22);
        // Offset 0x0100 sorts after 1; 05 AA BB CC DD EE now has five bytes after the length, so
        // the 0x06 ACK is written.
        assertArrayEquals(new byte[]{0x06}, shadowOf(gatt).getLatestWrittenBytes());
        // the link is closed once, when the ACK's write is confirmed
        assertEquals(1, gattLog().stream().filter(line -> line.endsWith("Disconnecting...")).count());
    }

    @Test
    public void secondProfileFragmentsJoinedUntilTheLast() throws Exception {
        ScannedDevice device = find(BETA_READER, BETA);
        BluetoothGatt gatt = connect(device);
        ShadowLog.clear();

        // type, header byte, index, unused, data, trailing byte
        answer(gatt, device.getProfile(), 0x01, 0x10, 0x00, 0x00, 'A', 'B', 0x7f);
        // Not finished after the first fragment.
        assertFalse(gattLog().stream().anyMatch(line -> line.contains("Disconnecting")));

        answer(gatt, device.getProfile(), 0x04, 0x10, 0x01, 0x00, 'C', 0x7f);
        // Each fragment keeps type, header byte and data; index, unused and trailing bytes are
        // dropped. UTF-8 maps each byte to one char, as logged.
        String joined = new String(new byte[]{0x01, 0x10, 'A', 'B', 0x04, 0x10, 'C'}, StandardCharsets.UTF_8);
        assertTrue(gattLog().stream().anyMatch(line -> line.endsWith("full value updated - " + joined)));
        // After the second fragment the joined value is logged and the link drops.
        assertTrue(gattLog().stream().anyMatch(line -> line.endsWith("Disconnecting...")));
    }
}
