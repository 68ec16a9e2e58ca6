// Stand-in for the remote iGate BLE device, which is not to be had here. It rests on Robolectric's
// Bluetooth shadows: it advertises to the phone's scan callbacks, accepts the GATT connection that
// the phone opens, offers the iGate GATT table, answers reads and RSSI requests with the values its
// caller gives, keeps what the phone writes and sends notifications once the phone enabled them.
package remote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class RemoteIGate {
    private static final UUID DATA = UUID.fromString("81eb77bd-89b8-4494-8a09-7f83d986ddc7");
    private static final UUID CTR = UUID.fromString("6c1cef07-3377-410e-b231-47f76c5a39e1");
    private static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_POWER = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_POWER_LEVEL = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic dataRx = characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public final BluetoothGattCharacteristic dataTx = characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    public final BluetoothGattCharacteristic ctrRx = characteristic(CTR, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public final BluetoothGattCharacteristic ctrTx = characteristic(CTR, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    public final BluetoothGattCharacteristic immediateAlert = characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    public final BluetoothGattCharacteristic linkLoss = characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic txPower = characteristic(TX_POWER_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);

    private final Context context;
    private final UUID serviceUuid;
    private final BluetoothGattService service;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<BluetoothGattCharacteristic, byte[]> written = new IdentityHashMap<>();
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private int rssi;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    /** Gives the phone of context BLE and turns its adapter on. */
    public static void phoneReady(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(context)).setEnabled(true);
    }

    public RemoteIGate(Context context, String address, String name, UUID serviceUuid) {
        this.context = context;
        this.serviceUuid = serviceUuid;
        device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        service = service(serviceUuid, dataRx, dataTx, ctrRx, ctrTx);
        services.add(service);
        services.add(service(IMMEDIATE_ALERT, immediateAlert));
        services.add(service(LINK_LOSS, linkLoss));
        services.add(service(TX_POWER, txPower));
    }

    /** The values the device answers the phone's RSSI request and reads with. */
    public void answers(int rssi, byte linkLossAlertLevel, byte txPowerLevel) {
        this.rssi = rssi;
        linkLoss.setValue(new byte[] {linkLossAlertLevel});
        txPower.setValue(new byte[] {txPowerLevel});
    }

    /** Leaves these characteristics out of the GATT table that a later connection discovers. */
    public void without(BluetoothGattCharacteristic... characteristics) {
        service.getCharacteristics().removeAll(Arrays.asList(characteristics));
    }

    /** The advertisement: flags, the service's complete 128-bit UUID (AD type 7), the name. */
    public byte[] record() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, ScanRecord.DATA_TYPE_FLAGS, 0x06, 17, ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE});
        long[] halves = {serviceUuid.getLeastSignificantBits(), serviceUuid.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                record.write((int) (half >>> (8 * i)));
            }
        }
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        record.writeBytes(name);
        return record.toByteArray();
    }

    public void advertise(int rssi) {
        advertise(record(), rssi);
    }

    /** Sends one advertisement with this record to every scan the phone has running. */
    public void advertise(byte[] record, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        Set<ScanCallback> scans = shadowOf(adapter(context).getBluetoothLeScanner()).getScanCallbacks();
        // Every running scan gets the result whatever its ScanFilters, unlike Android, which hands
        // a scan only results that pass its filters. So a stranger's advertisement reaches iGate's
        // callback too.
        for (ScanCallback scan : new ArrayList<>(scans)) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The phone's system holds a GATT connection to the device that no app of it opened. */
    public void connectedToSystem() {
        shadowOf(manager(context)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /**
     * The link drops from the device's side. Robolectric's BluetoothManager has no way to forget a
     * connected device, so the system goes on listing it.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The last value the phone wrote to that characteristic, or null. */
    public byte[] written(BluetoothGattCharacteristic characteristic) {
        return written.get(characteristic);
    }

    /** Notifies the phone of a new value; false while the phone has not enabled notifications. */
    public boolean sendNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!notifying.contains(characteristic)) {
            return false;
        }
        characteristic.setValue(value);
        phone.onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }

    // A new GATT connection from the phone: the table and RSSI go to its gatt, and the device
    // answers once the phone's call has returned, as over the air.
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        phone = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Air());
        // RSSI is the fixed value from answers(), 0 if it was never set, where a real link reports
        // a measured value that varies.
        shadowGatt.setRssi(rssi);
        for (BluetoothGattService s : services) {
            shadowGatt.addDiscoverableService(s);
        }
        shadowGatt.allowCharacteristicNotification(dataRx);
        shadowGatt.allowCharacteristicNotification(ctrRx);
        new Handler(Looper.getMainLooper()).post(() -> {
            connectedToSystem();
            shadowGatt.notifyConnection(device.getAddress());
        });
    }

    // Between the phone's gatt and its callback: what the phone writes reaches the device here.
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // As on a phone, a closed gatt can't connect again and gets no more events.
            if (shadowOf(gatt).isClosed()) {
                return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying.clear();
            }
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            written.put(characteristic, characteristic.getValue().clone());
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic());
            } else {
                notifying.remove(descriptor.getCharacteristic());
            }
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            phone.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothManager manager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private static BluetoothAdapter adapter(Context context) {
        return manager(context).getAdapter();
    }
}
