/*
 * GATT callback that drives one exchange with a device: connect, discover services, enable the
 * receive characteristic's descriptor, write the outgoing message as queued fragments to the
 * transmit characteristic, then collect the reply from notifications. Each successful write sends
 * the next queued fragment, and an empty queue drops the link. Replies take one of two paths
 * chosen by the current profile: header-framed application responses acknowledged with an ACK
 * write, or numbered fragments whose last one ends the exchange. Message and profile are single
 * fields shared by all devices; connection sets are keyed by address under a lock, and pending
 * fragments are queued per address.
 */
package ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import ble.core.analytics.AnalyticsEvents;
import ble.core.codec.HexCodec;
import ble.core.message.AckMessage;
import ble.core.message.BleMessage;
import ble.core.message.CommandBuilder;
import ble.core.message.MessageSender;
import ble.core.message.command.CommandMessage;
import ble.core.message.response.MessageParser;
import ble.core.profile.BleProfile;

public class GattClient extends BluetoothGattCallback {
    private String tag = GattClient.class.getSimpleName();
    /**
     * Guards connectedGatts and connectingAddresses, which both connect callers and GATT callbacks
     * modify.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Holds at most one handle per address; a second connected handle for the same address is
     * closed.
     */
    private HashMap<String, BluetoothGatt> connectedGatts = new HashMap<>();
    private HashSet<String> connectingAddresses = new HashSet<>();
    /**
     * Outgoing fragments still to write. Filled in onDescriptorWrite and drained one per
     * successful write.
     */
    private HashMap<String, Queue<byte[]>> fragmentQueues = new HashMap<>();
    private Context context;
    /**
     * Holds the message being sent, then the reply being assembled. Replaced by parsed replies and
     * cleared on every disconnect.
     */
    private BleMessage message;
    private BleProfile profile;

    public GattClient(Context context, String bId) {
        this.context = context;
        this.tag = bId + " - " + GattClient.class.getSimpleName();
    }

    /**
     * Clears the current message first, so any fragment arriving afterwards has no parent. The
     * gatt is disconnected only if its address is registered as connected; closing happens later
     * in the disconnected-state callback.
     */
    private void disconnect(BluetoothGatt gatt) {
        try {
            String name = gatt.getDevice().getName();
            String address = gatt.getDevice().getAddress();
            boolean isConnected = isConnected(address);

            Log.i(tag, name + ": " + address + " - Disconnecting...");

            message = null;

            if (isConnected) {
                gatt.disconnect();

                Log.i(tag, name + ": " + address + " - Disconnected");
            }
        } catch (Exception e) {
            Log.i(tag, "Error: " + e.getMessage());
            Crashes.trackError(e);
        }
    }

    /**
     * Handles replies on the first profile. An exact ACK is handed to the parser and sender.
     * Otherwise a value of at least 4 bytes either starts a new message, when it begins with the
     * command header, or extends the current one. Each value has a 2-byte big-endian offset in
     * front and 2 trailing bytes that are dropped, so a 10-byte value takes its offset from bytes
     * 0-1 and its data from bytes 2-7.
     */
    private void handleApplicationResponse(byte[] value, String name, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] ack = new AckMessage().toBytes();

        if (Arrays.equals(value, ack)) {
            // ACK RESPONSE for application response
            Log.i(tag, name + " : " + address + " - Characteristic" + characteristic.getUuid() + " Got ACK response");

            // Update message with received data and callback
            MessageParser.parse(value);

            MessageSender messageSender = new MessageSender();

            messageSender.send(new MessageSender.SendListener() {
            });
        } else {
            // Below 4 bytes there is no room for the 2-byte offset and the 2 trailing bytes.
            if (value.length < 4) {
                Log.i(tag, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " application response too short (" + value.length + " bytes)");

                disconnect(gatt);

                return;
            }

            if (Arrays.equals(Arrays.copyOfRange(value, 0, CommandMessage.HEADER.length), CommandMessage.HEADER)) {
                // new Application response from device
                message = MessageParser.parse(value);

                Log.i(tag, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " Got new application response " + message);
            } else {
                // fragmented application response from device
                Log.i(tag, name + " : " + address + " - Characteristic" + characteristic.getUuid() + "Got fragmented application response");

                if (message == null) {
                    // BLE- something went wrong
                    Log.i(tag, name + " : " + address + " - no parent message found for fragment !");

                    disconnect(gatt);

                    return;
                }
            }

            // The offset is read from bytes 0 and 1 in both the new-message and continuation
            // branches.
            short offset = readShort(value, 0);

            byte[] data = Arrays.copyOfRange(value, 2, value.length - 2);

            message.addFragment(offset, data);
        }

        // Checked after every value, including an ACK. A failed ACK write drops the link at once.
        if (this.message != null && this.message.isComplete()) {
            // the ACK's confirmed write closes the link
            if (!transmitData(gatt, ack)) {
                Log.i(tag, name + " : " + address + " - Transmit ACK on application response faild !");

                disconnect(gatt);
            }
        }
    }

    /**
     * Handles replies on the second profile. Bytes 0-1 are kept as a prefix, byte 2 is the
     * fragment index, byte 3 is skipped, the last byte is dropped, and the rest is payload. For
     * example a 9-byte value stores bytes 0, 1 and then 4-7, six bytes in all, at index value[2].
     * A first byte of 4 marks the last fragment.
     */
    private void handleFragment(byte[] value, String name, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (value.length < 5) {
            Log.i(tag, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " fragment too short (" + value.length + " bytes)");

            disconnect(gatt);

            return;
        }

        // With no message in progress, a fresh one comes from parsing null.
        if (message == null) {
            message = MessageParser.parse(null);
        }

        byte[] header = Arrays.copyOfRange(value, 0, 2);
        byte[] data = Arrays.copyOfRange(value, 4, value.length - 1);
        byte[] values = new byte[header.length + data.length];

        System.arraycopy(header, 0, values, 0, header.length);
        System.arraycopy(data, 0, values, header.length, data.length);

        // The index byte is signed, so raw values 0x80 and above become negative indices.
        short index = value[2];
        boolean lastFragment = value[0] == 4;

        message.addFragment(index, values);

        // Last fragment: parse the full value and close the connection
        if (lastFragment) {
            Log.i(tag, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " Got ACK response");

            // The whole reassembled value is logged, parsed and sent on before the link is
            // dropped.
            byte[] fullValue = this.message.getValue();

            Log.i(tag, name + " : " + address + " - Characteristic " + characteristic.getUuid() + " full value updated - " + new String(fullValue, StandardCharsets.UTF_8));

            // Update message with received data and callback
            MessageParser.parse(fullValue);

            MessageSender messageSender = new MessageSender();

            messageSender.send(new MessageSender.SendListener() {
            });

            disconnect(gatt);
        }
    }

    /**
     * The profile field set by the last connect picks the reply path for every device.
     */
    private void dispatchResponse(byte[] value, String name, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (BleConstants.ProfileRegistry.isFirstService(profile.getService())) {
            handleApplicationResponse(value, name, address, gatt, characteristic);
        } else {
            handleFragment(value, name, address, gatt, characteristic);
        }
    }

    /**
     * Writes the Client Characteristic Configuration descriptor of the receive characteristic.
     * Returns false if the service, characteristic or descriptor is missing. The chain stops at
     * the first false step, so the descriptor write, whose completion starts sending, happens only
     * when every earlier step succeeded.
     */
    private boolean setReceiveNotifications(BluetoothGatt gatt, boolean enable) {
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        Log.i(tag, name + ": " + address + " setting receive notification to " + enable);

        BluetoothGattService gattService = gatt.getService(UUID.fromString(profile.getService()));

        if (gattService == null) {
            Log.i(tag, name + ": " + address + " - service not found");

            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(profile.getReceiveCharacteristic()));

        if (gattCharacteristic == null) {
            Log.i(tag, name + ": " + address + " - receive characteristic not found");

            return false;
        }

        // Standard Bluetooth UUID of the Client Characteristic Configuration descriptor.
        BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (gattDescriptor == null) {
            Log.i(tag, name + ": " + address + " - receive descriptor not found");

            return false;
        }

        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        return
                gattDescriptor != null
                && gattDescriptor.setValue(value)
                && (!enable || gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
                && gatt.setCharacteristicNotification(gattCharacteristic, enable)
                && gatt.writeDescriptor(gattDescriptor);
    }

    // Reads the two bytes at offset as a big-endian short
    public static short readShort(byte[] bytes, int offset) {
        // Masking each byte with 0xff stops sign extension: bytes 0x01, 0x02 give 258, and 0xFF,
        // 0xFE give -2 after the cast to short.
        int low = bytes[offset + 1] & 0xff;
        return (short) (((bytes[offset] & 0xff) << 8) | low);
    }

    /**
     * Writes one chunk to the transmit characteristic and refuses null or empty data. True only
     * means the write was started; its outcome arrives in onCharacteristicWrite.
     */
    private boolean transmitData(BluetoothGatt gatt, byte[] data) {
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        if (data == null || data.length == 0) {
            Log.i(tag, name + ": " + address + " - data is null");

            return false;
        }

        BluetoothGattService gattService = gatt.getService(UUID.fromString(profile.getService()));

        if (gattService == null) {
            Log.i(tag, name + ": " + address + " - service not found");

            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(profile.getTransmitCharacteristic()));

        if (gattCharacteristic == null) {
            Log.i(tag, name + ": " + address + " - transmit characteristic not found");

            return false;
        }

        Log.i(tag, name + ": " + address + " - transmit characteristic " + gattCharacteristic.getUuid() + " - data: " + HexCodec.toHex(data));

        return gattCharacteristic.setValue(data) && gatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Ignores addresses already connected. The profile is stored for every later callback, and
     * autoConnect true lets the system connect when the device becomes available rather than
     * failing at once.
     */
    public void connect(BluetoothDevice device, BleProfile profile) {
        if (isConnected(device.getAddress()))
            return;

        this.lock.lock();

        try {
            this.connectingAddresses.add(device.getAddress());

            this.profile = profile;
        } finally {
            this.lock.unlock();
        }

        Log.i(tag, device.getName() + ": " + device.getAddress() + " - Connecting...");

        device.connectGatt(this.context, true, this);
    }

    /**
     * A null or empty address counts as not connected.
     */
    public boolean isConnected(String address) {
        if (address != null && !address.isEmpty()) {
            lock.lock();

            try {
                return connectedGatts.containsKey(address);
            } finally {
                lock.unlock();
            }
        } else
            return false;
    }

    /**
     * Must be called before connect, because onDescriptorWrite builds the outgoing fragments from
     * this message.
     */
    public void setMessage(BleMessage message) {
        this.message = message;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        byte[] value = characteristic.getValue();
        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        try {
            Log.i(tag, name + " : " + address + " - characteristic " + characteristic.getUuid() + " value updated - " + new String(value, StandardCharsets.UTF_8));

            dispatchResponse(value, name, address, gatt, characteristic);
        } catch (Exception e) {
            Log.i(tag, name + " : " + address + " - characteristic " + characteristic.getUuid() + " value parse error");
            Crashes.trackError(e);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        Log.i(tag, "onCharacteristicWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));

        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        Analytics.trackEvent(AnalyticsEvents.GattEvents.CHARACTERISTIC_WRITE, new HashMap<String, String>() {
            {
                put("Name", name);
                put("Address", address);
                put("Uuid", characteristic.getUuid().toString());
                put("Status", "" + status);
            }
        });

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.i(tag, name + ": " + address + " - characteristic write failed with " + status);

            disconnect(gatt);
        } else {
            // Relies on onDescriptorWrite having already queued fragments for this address.
            Queue<byte[]> fragmentQueue = fragmentQueues.get(address);
            if (!fragmentQueue.isEmpty()) {
                Log.i(tag, name + ": " + address + " - remaining ble data fragments");

                if (!transmitData(gatt, fragmentQueue.poll())) {
                    Log.i(tag, name + ": " + address + " - transmit data failed");

                    disconnect(gatt);
                }
            } else {
                disconnect(gatt);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Log.i(tag, "onConnectionStateChange: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));

        if (gatt.getDevice().getAddress() == null || gatt.getDevice().getAddress().isEmpty()) {
            gatt.close();
        }

        String address = gatt.getDevice().getAddress();
        String name = gatt.getDevice().getName();

        lock.lock();

        try {
            // The attempt is over whatever the result, so the address leaves the connecting set
            // before the state is examined.
            connectingAddresses.remove(address);
        } finally {
            lock.unlock();
        }

        Analytics.trackEvent(AnalyticsEvents.ScanEvents.CONNECTION_STATE, new HashMap<String, String>() {
            {
                put("Name", name);
                put("Address", address);
                put("State", "" + newState);
                put("Status", "" + status);
            }
        });

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(tag, name + ": " + address + " - connection failed");

                disconnect(gatt);

                // The address was never registered as connected, so disconnect skips the call and
                // the handle is closed here directly.
                gatt.close();
            } else {
                lock.lock();

                try {
                    // A repeated callback for the same handle, or a second handle, stops here
                    // without starting a second discovery.
                    if (connectedGatts.containsKey(address)) {
                        // another handle already holds this reader
                        if (connectedGatts.get(address) != gatt)
                            gatt.close();

                        return;
                    } else {
                        connectedGatts.put(address, gatt);
                    }
                } finally {
                    lock.unlock();
                }

                Log.i(tag, name + ": " + address + " - discover services...");

                if (!gatt.discoverServices()) {
                    Log.i(tag, name + ": " + address + " - discover services failed");

                    disconnect(gatt);
                }
            }
        } else {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                lock.lock();

                try {
                    // Unregistering before close lets the same address connect again later.
                    connectedGatts.remove(address);
                } finally {
                    lock.unlock();
                }

                Log.i(tag, name + ": " + address + " - close GATT service");

                gatt.close();
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        Log.i(tag, "onDescriptorWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));

        String name = gatt.getDevice().getName();
        String address = gatt.getDevice().getAddress();

        List<byte[]> fragments = CommandBuilder.buildFragments(message);

        if (fragments.isEmpty()) {
            Log.i(tag, name + ": " + address + " - invalid command data to send");

            disconnect(gatt);

            return;
        }

        // LinkedList copies the list, so polling does not change what the builder returned.
        Queue<byte[]> fragmentQueue = new LinkedList<>(fragments);

        fragmentQueues.put(address, fragmentQueue);

        if (!transmitData(gatt, fragmentQueues.get(address).poll())) {
            Log.i(tag, name + ": " + address + " - transmit data failed");

            disconnect(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        Log.i(tag,"onServicesDiscovered - " + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));

        if (!setReceiveNotifications(gatt, true)) {
            Log.i(tag, "setReceiveNotifications failed!");

            disconnect(gatt);
        }
    }
}
