/*
 * Checks that Bluetooth is ready and that permissions are granted, then runs a time-limited,
 * low-power LE scan filtered to the registered service UUIDs. It hands a chosen scanned device to
 * the GATT client, with a message carrying this phone's BLE id. The scan listener fills the shared
 * device list that getDevices returns. The constructor starts analytics, but init must run before
 * scan or connect: it fetches the adapter, wires the device list into the scan listener and loads
 * the BLE id. Scan and connection events are reported to App Center analytics.
 */
package ble.core;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.rosslare.blelib.exceptions.AccessCoarseNoPermission;
import com.rosslare.blelib.exceptions.AccessFineNoPermission;
import com.rosslare.blelib.exceptions.ApiVersionNotSupported;
import com.rosslare.blelib.exceptions.BLEDeviceToConnectNotFound;
import com.rosslare.blelib.exceptions.BLENotSupported;
import com.rosslare.blelib.exceptions.BluetoothNotEnabled;
import com.rosslare.blelib.exceptions.BluetoothNotSupported;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ble.core.analytics.AnalyticsEvents;
import ble.core.codec.ByteCodec;
import ble.core.codec.HexCodec;
import ble.core.message.BleMessage;
import ble.core.message.command.CommandMessage;
import ble.core.message.response.ResponseMessage;
import ble.core.profile.BleProfile;

public class BleManager {
    ScanListener scanCallback;
    GattClient gattClient;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so that thread needs one.
     * It runs the scan timeout.
     */
    Handler handler = new Handler();
    /**
     * Shared with the scan listener in init. The listener skips addresses already in it, so each
     * device appears once across scans.
     */
    DeviceList deviceList = new DeviceList();
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    /**
     * Raw id bytes copied into each outgoing message in connect. Set by loadBleId or setBleId.
     */
    private byte[] bleId;
    private String tag;
    /**
     * Set only at the end of initAppCenter, so a second call on this instance returns early.
     */
    private boolean initialized = false;

    public BleManager(Application application, String bId) {
        context = application.getApplicationContext();
        tag = bId + " - " + BleManager.class.getSimpleName();
        scanCallback = new ScanListener(bId);
        gattClient = new GattClient(context, bId);

        initAppCenter(application);
    }

    private void initAppCenter(Application application) {
        if (initialized == true)
            return;

        AppCenter.start(application, "YOUR_APPCENTER_APP_SECRET", Analytics.class, Crashes.class);

        // The SDK version, here "1.3 (13)", serves as both the App Center user id and the
        // SDKVersion session property.
        String version = String.format("%1$s (%2$s)", BleConstants.VERSION_NAME, BleConstants.BUILD_NUMBER);
        AppCenter.setUserId(version);

        String appVersionName = null;
        String appVersionCode = null;

        try {
            // If the package lookup fails, both values stay null and the session event reports
            // "null (null)".
            PackageInfo packageInfo = application.getApplicationContext().getPackageManager().getPackageInfo(application.getApplicationContext().getPackageName(), 0);

            appVersionName = packageInfo.versionName;
            appVersionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Effectively final copies, so the anonymous map initializer below can capture them.
        String versionName = appVersionName;
        String versionCode = appVersionCode;

        Analytics.trackEvent(AnalyticsEvents.SessionEvents.STARTED, new HashMap<String, String>() {
            {
               put("ApplicationVersion", String.format("%1$s (%2$s)", versionName, versionCode));
               put("SDKVersion", version);
            }
        });

        initialized = true;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> filter = new ArrayList<>();

        for (String serviceUuid : BleConstants.ProfileRegistry.getServiceUuids()) {
            filter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(serviceUuid))).build());
        }

        return filter;
    }

    private ScanSettings buildScanSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
    }

    /**
     * Calling this while a scan is running does not restart it; it stops the active scan instead.
     * A new scan posts a stop after seconds*1000 ms, so 10 gives 10000 ms.
     */
    private void startScan(int seconds) {
        Log.i(tag, "start scanning");

        if (!scanning) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clears the flag before stopScan, because stopScan itself leaves scanning
                    // untouched.
                    scanning = false;

                    stopScan();
                }
            }, seconds * 1000);

            ScanSettings settings = buildScanSettings();

            List<ScanFilter> filter = buildScanFilters();

            Analytics.trackEvent(AnalyticsEvents.ScanStartEvents.SCAN_STARTED);

            scanner = adapter.getBluetoothLeScanner();

            scanner.startScan(filter, settings, scanCallback);

            scanning = true;
        } else {
            Log.i(tag, "try scan while scan actiive");

            scanning = false;

            stopScan();
        }
    }

    private void stopScan() {
        Log.i(tag, "stop scanning");

        Analytics.trackEvent(AnalyticsEvents.ScanStopEvents.SCAN_STOPPED);

        // Drops the pending timeout so it cannot fire into a later scan. Passing null removes
        // every callback queued on this handler.
        handler.removeCallbacksAndMessages(null);

        // stopScan can throw, for example when init found no adapter and scanner is still null.
        // The error is logged and reported rather than passed to the caller.
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception ex) {
            Log.i(tag, ex.getMessage());
            Crashes.trackError(ex);
        }
    }

    /**
     * Reads through the scan listener, so init must have set the device list first.
     */
    public ArrayList<ScannedDevice> getDevices() {
        return scanCallback.getListener().getDevices();
    }

    public void init() {
        Log.i(tag, "init");

        // A null adapter is kept, and scan then reports Bluetooth as unsupported.
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null)
            scanner = adapter.getBluetoothLeScanner();

        scanCallback.setListener(deviceList);

        loadBleId();
    }

    /**
     * Checks run in a fixed order and the first failure throws: adapter present, enabled, state
     * on, API 21 or later, LE feature, then permissions chosen by API level. Only when every check
     * passes does it start or toggle the scan.
     */
    public void scan(int seconds) throws AccessCoarseNoPermission, AccessFineNoPermission, ApiVersionNotSupported, BLENotSupported, BluetoothNotEnabled, BluetoothNotSupported {
        //-----Checking if adapter exists -----
        if (adapter == null) {
            throw new BluetoothNotSupported("Bluetooth not supported");
        }
        //-----Checking if bluetooth is enabled -----
        if (!adapter.isEnabled()) {
            throw new BluetoothNotEnabled("Bluetooth not enabled");
        }
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            throw new IllegalStateException("Bluetooth off");
        }

        //-----Get SDK Version -----
        int sdkVersion = Build.VERSION.SDK_INT;
        //-----Check for SDK compatibility -----
        // 5.0
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            throw new ApiVersionNotSupported("Api (" + sdkVersion + ") version not supported");
        }

        if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BLENotSupported("BLE not supported");
        }

        // 12.0
        //-----Check for Android SDK 31 or newer required permissions -----
        if (sdkVersion >= Build.VERSION_CODES.S) {
            // On API 31 and up, the scan and connect permissions are checked instead of the
            // location ones. Both missing cases throw the same exception type as missing fine
            // location.
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                throw new AccessFineNoPermission("No BLUETOOTH_SCAN permission");
            }

            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                throw new AccessFineNoPermission("No BLUETOOTH_CONNECT permission");
            }
        }
        //-----Check for Android SDK below 31 required permissions -----
        else {
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw new AccessCoarseNoPermission("No ACCESS_COARSE_LOCATION permission");
            }

            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                throw new AccessFineNoPermission("No ACCESS_FINE_LOCATION permission");
            }
        }

        startScan(seconds);
    }

    public void loadBleId() {
        // ANDROID_ID is a hex string, decoded here into the bytes sent in messages.
        String bleId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        this.bleId = HexCodec.fromHex(bleId);

        Analytics.trackEvent(AnalyticsEvents.BLE_ID, new HashMap<String, String>() {
            {
                put("BLEID", bleId);
            }
        });
    }

    /**
     * Hex-encodes the id, pads it to an even length, decodes it to bytes, then passes them to
     * ByteCodec.transform. For example 0xABC gives "abc", padded to "0abc", which decodes to the
     * two bytes 0x0A 0xBC.
     */
    public void setBleId(long bleId) {
        String bleIdString = Long.toHexString(bleId);

        // Each byte takes two hex digits, so an odd length needs one leading zero.
        if (bleIdString.length() % 2 != 0)
            bleIdString = '0' + bleIdString;

        this.bleId = HexCodec.fromHex(bleIdString);

        ByteCodec.transform(this.bleId);

        // Effectively final copy for the anonymous map below. Analytics receives the padded hex
        // text.
        String paddedBleIdString = bleIdString;

        Analytics.trackEvent(AnalyticsEvents.BLE_ID, new HashMap<String, String>() {
            {
                put("BLEID", paddedBleIdString);
            }
        });
    }

    // stops the scanning.
    public void reset() {
        // Stops the scanner and cancels the timeout, then clears the flag so the next scan starts
        // fresh instead of toggling off.
        stopScan();

        scanning = false;
    }

    /**
     * Picks the message type by profile: the first registered service gets a CommandMessage, any
     * other a ResponseMessage. The GATT client receives the message before connecting, so its
     * callbacks can find it.
     */
    public void connect(ScannedDevice scannedDevice) throws BLEDeviceToConnectNotFound {
        if (scannedDevice == null)
            throw new BLEDeviceToConnectNotFound("BLE device not found");

        // The device must carry a profile. One scanned without a matching service UUID has none.
        BleProfile profile = scannedDevice.getProfile();
        BleMessage bleMessage;

        if (BleConstants.ProfileRegistry.isFirstService(profile.getService())) {
            bleMessage = new CommandMessage();
        }
        else {
            bleMessage = new ResponseMessage();
        }

        bleMessage.setBleId(this.bleId);

        gattClient.setMessage(bleMessage);
        gattClient.connect(scannedDevice.getDevice(), profile);
    }
}
