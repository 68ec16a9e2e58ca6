/*
 * Manages discovery of BLE devices that advertise one service UUID, and the connections to them,
 * and reports every event to an iGateCallBacks by MAC address. initialize caches the Bluetooth
 * manager and adapter, and startScanning does nothing until it succeeds. Scan matches reach
 * ScanResultHandler, which wraps each new address in an iGateDevice kept in foundDevices and can
 * connect at once. The devices report back through deviceCallBacks, which moves entries into
 * connectedDevices and out again and forwards each event. Most per-device commands act only on
 * connected addresses.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import cn.soltefen.ble.iGateCallBacks.iGateDeviceState;
import cn.soltefen.ble.iGateCallBacks.iGateHostState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class iGate {
    private iGateHostState hostState = iGateHostState.iGateHostStateInit;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * that thread must have one.
     */
    private static Handler mainHandler = new Handler();
    private ScanResultHandler scanResultHandler = new ScanResultHandler();
    /**
     * Given to every iGateDevice this host creates; these methods turn device objects into
     * addresses and keep connectedDevices current before forwarding.
     */
    private iGateDeviceCallBacks deviceCallBacks = new iGateDeviceCallBacks() {

        @Override
        public void deviceConnected(BluetoothDevice device) {
            Log.i("iGate", String.format("connected device's name is %s",device.getName()));
            // Keeps an existing entry; otherwise copies the entry from foundDevices, if a new scan
            // has not cleared it.
            if (!connectedDevices.containsKey(device.getAddress()) && foundDevices.containsKey(device.getAddress())) {
                connectedDevices.put(device.getAddress(), foundDevices.get(device.getAddress()));
            }
            callBacks.iGateDeviceConnected(device.getAddress());
        }

        public void deviceServiceBonding(BluetoothDevice device) {
            callBacks.iGateDeviceServiceBonding(device.getAddress());
        }

        public void deviceServiceBond(BluetoothDevice device) {
            callBacks.iGateDeviceServiceBonded(device.getAddress());
        }

        @Override
        public void deviceDisconnected(BluetoothDevice device) {
            // The entry is removed before the callback, so the app already sees the device gone
            // from getConnectedDevices.
            connectedDevices.remove(device.getAddress());
            callBacks.iGateDeviceDisConnected(device.getAddress());
            // The host state changes only when the last connected device leaves: Disconnected if
            // iGateDeviceDisconnect was called since the last connect, otherwise Idle, as after a
            // link loss.
            if (connectedDevices.isEmpty()) {
                if (disconnectRequested)
                    setHostState(iGateHostState.iGateHostStateDisconnected);
                else
                    setHostState(iGateHostState.iGateHostStateIdle);
            }
        }

        @Override
        public void deviceReceivedData(BluetoothDevice device, byte[] data) {
            callBacks.iGateDeviceReceivedData(device.getAddress(), data);
        }

        @Override
        public void deviceRssiReport(BluetoothDevice device, int rssi) {
            callBacks.iGateDeviceUpdateRssi(device.getAddress(), rssi);
        }

        @Override
        public void deviceLinkLossAlertLevelReport(BluetoothDevice device, byte lost_alert_level) {
            callBacks.iGateDeviceLinkLossAlertLevelReport(device.getAddress(), lost_alert_level);
        }

        @Override
        public void deviceTxPowerReport(BluetoothDevice device, byte tx_power) {
            callBacks.iGateDeviceTxPowerReport(device.getAddress(), tx_power);
        }

        @Override
        public void deviceReceivedCtr(BluetoothDevice device, byte[] data) {
            // This is the one event that passes the BluetoothDevice itself rather than its
            // address.
            callBacks.iGateDeviceReceivedCtr(device, data);
        }
    };

    private class ScanResultHandler implements VersionedScanner.OnScanResultListener {
        @Override
        public void iGateDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Any match ends a pending 5-second timeout, even a repeat advertisement from a known
            // address.
            if(scanTimer!=null){
                scanTimer.cancel();
                scanTimer=null;
            }
            // Devices advertise repeatedly; only the first sighting of an address since
            // startScanning cleared the map creates an iGateDevice and is reported.
            if (!foundDevices.containsKey(device.getAddress()))
            {
                iGateDevice newDevice = new iGateDevice(context, serviceUuid, device, connectOnFound, deviceCallBacks, autoBond);
                foundDevices.put(device.getAddress(), newDevice);

                callBacks.iGateDeviceFound(device.getAddress(), rssi, scanRecord);
                if (connectOnFound)
                {
                    // The scan stops before connecting, so the app sees SearchStopped and then
                    // Connecting; clearing the flag makes a later drop of this device end in Idle
                    // unless a disconnect is requested.
                    stopScanning();
                    disconnectRequested =false;
                    newDevice.connect();
                    setHostState(iGateHostState.iGateHostStateConnecting);
                }
            }
        }
    }

    private Context context = null;
    /**
     * Passed to every iGateDevice created; the three-argument constructor leaves it true.
     */
    private boolean autoBond = true;
    private iGateCallBacks callBacks = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean initialized = false;

    private VersionedScanner scanner = null;

    private boolean pairMode = false;
    /**
     * Set by each startScanning call and also given to devices adopted in initialize.
     */
    private boolean connectOnFound = false;

    private boolean scanTimeoutEnabled = false;
    /**
     * Created for each timed scan; ScanResultHandler cancels and nulls it on the first match.
     */
    Timer scanTimer;
    ScanTimeoutTask scanTimerTask;

    /**
     * Keyed by MAC address and cleared at each startScanning.
     */
    private Map<String, iGateDevice> foundDevices = new HashMap<String, iGateDevice>();
    /**
     * Keyed by MAC address; filled on connect or adoption, and emptied entry by entry on
     * disconnect.
     */
    private Map<String, iGateDevice> connectedDevices = new HashMap<String, iGateDevice>();
    private UUID serviceUuid;
    /**
     * Set by iGateDeviceDisconnect and cleared when a connect starts; decides between Disconnected
     * and Idle when the last device leaves.
     */
    boolean disconnectRequested =false;

    /**
     * cb must not be null, since every state change and event calls it directly;
     * iGateCallBacks.Null gives no-op handlers.
     */
    public iGate(Context context, UUID uuid, iGateCallBacks cb) {
        this.context = context;
        this.callBacks = cb;
        this.serviceUuid = uuid;
        this.autoBond = true;
    }
    public iGate(Context context, UUID uuid, iGateCallBacks cb, boolean autoBond) {
        this.context = context;
        this.callBacks = cb;
        this.serviceUuid = uuid;
        this.autoBond = autoBond;
    }

    public iGateHostState getIGateState() {
        return this.hostState;
    }

    public void enableBluetoothAdapter() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Each failed check sets its own host state and returns false, leaving initialized as it was;
     * the manager and adapter stay cached, so a retry after Bluetooth is turned on reuses them.
     */
    public boolean initialize(boolean pairMode) {
        this.pairMode = pairMode;
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                setHostState(iGateHostState.iGateHostStateBluetoothUnsupported);
                return false;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            setHostState(iGateHostState.iGateHostStateUnknown);
            return false;
        }
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setHostState(iGateHostState.iGateHostStateBleUnsupported);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            setHostState(iGateHostState.iGateHostStatePoweredOff);
            return false;
        }

        initialized = true;

        boolean hasBondedService = false;

        // Devices kept from an earlier session that the system still shows as GATT-connected are
        // reported as bonded; if any is, no scan starts and the host state is left unchanged.
        for (Map.Entry<String, iGateDevice> entry : connectedDevices.entrySet()) {
            iGateDevice device = entry.getValue();
            int state = bluetoothManager.getConnectionState(device.getBluetoothDevice(), BluetoothProfile.GATT);
            if (BluetoothProfile.STATE_CONNECTED == state) {
                Log.i("iGate", entry.getKey() + " already connected");
                hasBondedService = true;
                callBacks.iGateDeviceServiceBonded(device.getBluetoothDevice().getAddress());
            }
        }

        if (!hasBondedService) {
            // pairMode doubles as connect-on-found, so in pair mode the first matching device is
            // connected automatically.
            if (pairMode) {
                startScanning(pairMode);
            } else {
                setHostState(iGateHostState.iGateHostStateIdle);
            }
        }

        return true;
    }

    /**
     * Runs the same checks as initialize(boolean) and can also adopt links the system already
     * holds.
     */
    public boolean initialize(boolean pairMode, Set<String> macAddrs) {
        this.pairMode = pairMode;
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                setHostState(iGateHostState.iGateHostStateBluetoothUnsupported);
                return false;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            setHostState(iGateHostState.iGateHostStateUnknown);
            return false;
        }
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setHostState(iGateHostState.iGateHostStateBleUnsupported);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            setHostState(iGateHostState.iGateHostStatePoweredOff);
            return false;
        }
        initialized = true;

        boolean hasBondedService = false;

        // take back already connected devices whose addresses are given
        if (null != macAddrs) {
            List<BluetoothDevice> deviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : deviceList) {
                if (macAddrs.contains(device.getAddress())) {
                    if (!connectedDevices.containsKey(device.getAddress())) {
                        Log.i("iGate", device.getAddress() + " connect back");
                        // create new iGate device
                        iGateDevice igateDevice = new iGateDevice(context, this.serviceUuid, device, this.connectOnFound, this.deviceCallBacks, autoBond);
                        // add to list connectedDevices
                        connectedDevices.put(device.getAddress(), igateDevice);

                        callBacks.iGateDeviceConnected(device.getAddress());
                    }
                }
            }
        }

        // Covers adopted and earlier entries alike.
        for (Map.Entry<String, iGateDevice> entry : connectedDevices.entrySet()) {
            iGateDevice device = entry.getValue();
            int state = bluetoothManager.getConnectionState(device.getBluetoothDevice(), BluetoothProfile.GATT);
            if (BluetoothProfile.STATE_CONNECTED == state) {
                Log.i("iGate", entry.getKey() + " already connected");
                hasBondedService = true;
                callBacks.iGateDeviceServiceBonded(device.getBluetoothDevice().getAddress());
            }
        }
        if (!hasBondedService) {
            if (pairMode) {
                startScanning(pairMode);
            } else {
                setHostState(iGateHostState.iGateHostStateIdle);
            }
        }

        return true;
    }

    /**
     * Accepts only addresses found by the current scan, and unlike the automatic connect it leaves
     * the host state unchanged.
     */
    public boolean iGateDeviceConnect(final String addr) {
        if (foundDevices.containsKey(addr)) {
            foundDevices.get(addr).connect();
            disconnectRequested =false;
            return true;
        }
        return false;
    }

    public boolean iGateDeviceBondService(final String addr) {
        if (connectedDevices.containsKey(addr)) {
            Log.i("iGate", "bond service ");
            connectedDevices.get(addr).bondService();
            return true;
        }
        return false;
    }

    public boolean iGateDeviceBondServiceContinue(final String addr) {
        if (connectedDevices.containsKey(addr)) {
            Log.i("iGate", "continue bonding service ");
            connectedDevices.get(addr).continueBonding();
            return true;
        }
        return false;
    }

    public void iGateDeviceDisconnect(final String addr) {
        // The flag is set before the lookup, so even an unknown address makes the next emptying of
        // connectedDevices report Disconnected instead of Idle.
        this.disconnectRequested = true;
        if (connectedDevices.containsKey(addr)) {
            connectedDevices.get(addr).disconnect();
        }
    }

    public boolean iGateDeviceSendData(final String addr, byte[] data) {
        if (connectedDevices.containsKey(addr)) {
            connectedDevices.get(addr).sendData(data);
            return true;
        }
        return false;
    }

    public boolean iGateDeviceSendCtr(final String addr, byte[] data)
    {
        if (connectedDevices.containsKey(addr)){
            connectedDevices.get(addr).sendRawCtr(data);
            return true;
        }
        return false;
    }

    public void iGateDeviceSetPairState(final String addr, boolean pairState) {
        if (connectedDevices.containsKey(addr)) {
            connectedDevices.get(addr).setPairState(pairState);
        } else {
            Log.i("iGate", "set pair for disconnect device?");
        }
    }

    /**
     * Gives a three-way answer: the device's own state when connected, Idle when only seen in the
     * current scan, Unknown otherwise.
     */
    public iGateDeviceState iGateDeviceGetState(final String addr) {
        if (connectedDevices.containsKey(addr)) {
            return connectedDevices.get(addr).getState();
        } else if (foundDevices.containsKey(addr)) {
            return iGateDeviceState.iGateDeviceStateIdle;
        }
        return iGateDeviceState.iGateDeviceStateUnknown;
    }

    /**
     * Returns false without touching any device when addr is not connected; otherwise returns the
     * device's own result.
     */
    public boolean iGateDeviceGetRemoteRssi(final String addr) {
        if (connectedDevices.containsKey(addr)) {
            return connectedDevices.get(addr).getRemoteRssi();
        }
        return false;
    }
    /**
     * Returns null for any address not in connectedDevices, even one seen in a scan.
     */
    public String iGateDeviceGetName(final String addr){
        if(connectedDevices.containsKey(addr)){
            return  connectedDevices.get(addr).getName();
        }
        return null;
    }

    public boolean iGateDeviceGetLinklossAlertLevel(final String addr) {
        Log.i("iGate", "getLinklossAlertLevel");
        if (connectedDevices.containsKey(addr)) {
            return connectedDevices.get(addr).getLinklossAlertLevel();
        }
        return false;
    }

    public boolean iGateDeviceSetLinklossAlertLevel(final String addr, final byte level) {
        Log.i("iGate", "setLinklossAlertLevel");
        if (connectedDevices.containsKey(addr)) {
            return connectedDevices.get(addr).setLinklossAlertLevel(level);
        }
        return false;
    }

    public boolean iGateDeviceGetTxPower(final String addr) {
        if (connectedDevices.containsKey(addr)) {
            return connectedDevices.get(addr).getTxPower();
        }
        return false;
    }

    public boolean iGateDeviceSetImmediateAlertLevel(final String addr, final byte level) {
        Log.i("iGate", "setImmediateAlertLevel");
        if (connectedDevices.containsKey(addr)) {
            return connectedDevices.get(addr).setImmediateAlertLevel(level);
        }
        return false;
    }

    public void startScanning(boolean connectOnFound) {
        if (initialized) {
            // Clearing the found devices means every device is reported again, and
            // iGateDeviceConnect accepts only addresses from this scan.
            foundDevices.clear();

            this.connectOnFound = connectOnFound;
            // A new scan drops the timeout of an earlier one.
            if(scanTimer!=null) scanTimer.cancel();

            // The scanner is created on the first scan and reused for all later ones.
            if (scanner == null)
                scanner = VersionedScanner.newInstance(bluetoothAdapter, serviceUuid, scanResultHandler);

            scanner.startScan();
            setHostState(iGateHostState.iGateHostStateSearching);
        }
    }

    public void startScanning(boolean connectOnFound, boolean timeoutEnabled) {
        if (initialized) {
            // Without a timeout the scan runs until stopScanning or a connect-on-found match.
            this.scanTimeoutEnabled = timeoutEnabled;
            // startScanning cancels any previous timer, so only the latest 5-second timeout runs.
            if(timeoutEnabled) {
                startScanning(connectOnFound);
                scanTimer=new Timer();
                scanTimerTask=new ScanTimeoutTask();
                scanTimer.schedule(scanTimerTask,5*1000);
            }
            else
            {
                startScanning(connectOnFound);

            }
        }
    }

    /**
     * Does not check initialized; before the first startScanning there is no scanner to stop.
     */
    public void stopScanning() {
        if (scanner != null)
            scanner.stopScan();
        // The state is set to SearchStopped even when no scanner exists or the adapter is off.
        setHostState(iGateHostState.iGateHostStateSearchStopped);
    }

    private void setHostState(iGateHostState hostState) {
        // The state is stored before notifying, so getIGateState already returns the new value
        // inside the callback.
        this.hostState = hostState;
        callBacks.iGateHostDidUpdateState(hostState);
    }
    public Set<String> getConnectedDevices() {
        // A live key view of the map: it follows connects and disconnects, and removing a key from
        // it removes the entry.
        return connectedDevices.keySet();
    }

    /**
     * Runs once on the Timer's own thread, not the main thread, five seconds after a timed scan
     * starts, unless a match cancels it first.
     */
    class ScanTimeoutTask extends TimerTask
    {

        @Override
        public void run()
        {
            Log.i("iGate","scan timer 5s");
            // The scanner is stopped only while still Searching, but the adapter is switched off
            // and initialized cleared in every case, so startScanning is ignored until initialize
            // succeeds again; the host state is not updated.
            if(hostState== iGateHostState.iGateHostStateSearching)
            {
                scanner.stopScan();
            }
            bluetoothAdapter.disable();
            initialized=false;
        }
    }

}
