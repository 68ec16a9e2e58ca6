/*
 * Filters BLE advertisements for a single 128-bit service UUID and passes the matches to a
 * listener. Each concrete scanner keeps one platform callback object, which it uses both to start
 * and to stop the scan. That callback hands the raw advertisement bytes to isIGateDevice and, only
 * on a match, passes the device, RSSI and the same bytes to OnScanResultListener.iGateDeviceFound.
 * The UUID is held in a static field, so constructing any scanner replaces the UUID that every
 * existing instance matches against.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.UUID;

abstract public class VersionedScanner {
    BluetoothAdapter adapter;
    static UUID serviceUuid;
    OnScanResultListener listener;

    public interface OnScanResultListener {
        /**
         * Called for each matching advertisement, so one device can be reported many times;
         * adv_data is the whole raw record.
         */
        public void iGateDeviceFound(BluetoothDevice device, int rssi, byte[] adv_data);
    }

    public abstract void startScan();
    public abstract void stopScan();

    public static VersionedScanner newInstance(BluetoothAdapter adapter, UUID uuid, OnScanResultListener listener){
        return new LollipopScanner(adapter, uuid, listener);
    }

    public VersionedScanner(BluetoothAdapter adapter, UUID uuid, OnScanResultListener listener){
        this.adapter = adapter;
        this.serviceUuid = uuid;
        this.listener = listener;
    }

    /**
     * Uses the older adapter-level LE scan; stopLeScan has to receive the same callback object
     * that startLeScan was given, which is why the callback is kept in a field.
     */
    private static class LeScanner extends VersionedScanner {
        private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (isIGateDevice(scanRecord)) {
                    listener.iGateDeviceFound(device, rssi, scanRecord);
                }
            }
        };

        public LeScanner(BluetoothAdapter adapter, UUID uuid, OnScanResultListener listener) {
            super(adapter, uuid, listener);
        }

        @Override
        public void startScan() {
            // When Bluetooth is off the call returns silently and no scan starts.
            if (adapter.isEnabled()) {
                adapter.startLeScan(callback);
            }
        }

        @Override
        public void stopScan() {
            if (adapter.isEnabled()) {
                adapter.stopLeScan(callback);
            }
        }
    }

    private static class LollipopScanner extends VersionedScanner {
        private ScanCallback scanCallback =
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (isIGateDevice(result.getScanRecord().getBytes())) {
                            listener.iGateDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                };

        BluetoothLeScanner leScanner = null;
        public LollipopScanner(BluetoothAdapter adapter, UUID uuid, OnScanResultListener listener){
            super(adapter, uuid, listener);
        }

        @Override
        public void startScan() {
            if (adapter.isEnabled()) {
                // The platform scanner is fetched on the first start while the adapter is enabled
                // and reused afterwards, so stopScan hands the same callback to the same scanner.
                if (null == leScanner) {
                    leScanner = adapter.getBluetoothLeScanner();
                }
                leScanner.startScan(scanCallback);
            }
        }

        @Override
        public void stopScan() {
            // leScanner is only set by startScan, so before any successful start there is no scan
            // to stop.
            if (adapter.isEnabled() && leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }

    }

    // Walks the advertisement records looking for a complete 128-bit service UUID (type 7) equal to serviceUuid.
    private static boolean isIGateDevice(byte[] scanRecord) {
        int offset = 0;

        while (offset < scanRecord.length) {
            // Each advertising structure is one length byte followed by that many bytes of type
            // plus data; the mask turns the signed byte into 0..255.
            int length = scanRecord[offset] & 0xFF;

            // A zero length marks the padding at the end of the record, so parsing stops there.
            if (length == 0)
                break;

            // Stops when the length byte is the last byte, since no type byte follows it.
            if (offset + 1 >= scanRecord.length)
                break;

            int type = scanRecord[offset + 1];

            // Acts only when the 16 UUID bytes at offset+2 through offset+17 lie inside the array;
            // a shorter structure is skipped, and only the first UUID of the structure is
            // compared.
            if (type == ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE && offset + 17 < scanRecord.length) {
                StringBuffer msg = new StringBuffer();
                long LSB = 0;
                long MSB = 0;
                // The UUID bytes are little-endian: the first 8 build the low half, with the byte
                // at offset+2 in bits 0-7, so bytes 01 02 give an LSB ending in 0x0201; the next 8
                // build the high half the same way.
                for (int i = offset + 2; i < offset + 10; i++) {
                    LSB |= (((long)scanRecord[i] & 0x00FF) << ((i - offset - 2) * 8));
                    msg.append(String.format("%02x ", scanRecord[i]));
                }
                for (int i = offset + 10; i < offset + 18; i++) {
                    MSB |= (((long)scanRecord[i] & 0x00FF) << ((i - offset - 10) * 8));
                    msg.append(String.format("%02x ", scanRecord[i]));
                }
                if (new UUID(MSB, LSB).compareTo(serviceUuid) == 0) {
                    Log.i("VersionedScanner", "New device found " + msg);
                    return true;
                } else {
                    Log.i("VersionedScanner", "not igate device " + msg);
                }
            }

            // Skips the length byte plus the structure: a length of 17 at offset 3 puts the next
            // structure at 21.
            offset += length + 1;
        }

        return false;
    }
}
