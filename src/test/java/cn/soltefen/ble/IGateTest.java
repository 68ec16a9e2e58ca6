/*
 * Drives iGate through Robolectric's Bluetooth shadows against a RemoteIGate that advertises,
 * accepts connections and answers reads, and checks what iGate reports by reading the calls its
 * DroidBluetooth callbacks leave in ManagedCalls. Each test gets a fresh phone with BLE on, one
 * device at ADDRESS and a gate that is not yet initialized. events() drains the recorded calls, so
 * a test calls it to discard what came before the step it checks. The helpers found(),
 * connectOnFound() and bonded() build on each other, taking the device from its first
 * advertisement to a connection in ServiceBonding and then to bonded.
 */
package cn.soltefen.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import cn.soltefen.ble.iGateCallBacks.iGateDeviceState;
import cn.soltefen.ble.iGateCallBacks.iGateHostState;
import elribex.DroidBluetooth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import mono.android.ManagedCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import remote.RemoteIGate;
import telvatia.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class IGateTest {
    /**
     * The gate looks for this UUID and the device advertises it, so only a RemoteIGate built with
     * a different UUID goes unseen.
     */
    private static final UUID SERVICE = UUID.fromString("803c3b1f-d300-1120-0530-33a62b7838c9");
    private static final String ADDRESS = "C4:BE:84:1A:2B:3C";
    /**
     * Differs from ADDRESS only in its last byte; in most tests the gate never finds or connects
     * it, so calls on it fail or report Unknown.
     */
    private static final String OTHER = "C4:BE:84:1A:2B:3D";

    private Context context;
    private RemoteIGate device;
    private iGate gate;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        context = activity;
        RemoteIGate.phoneReady(context);
        device = new RemoteIGate(context, ADDRESS, "iGate-01", SERVICE);
        // The device will answer an RSSI read with -61, a link-loss alert level read with 1 and a
        // TX power read with -4, the values the report test expects.
        device.answers(-61, (byte) 1, (byte) -4);
        gate = new iGate(context, SERVICE, new DroidBluetooth(activity));
        // Drains the calls made while the activity was created and the DroidBluetooth peer was
        // activated, so the first events() in a test starts empty.
        ManagedCalls.take();
    }

    /** What reached the managed DroidBluetooth since the last look, as "event arguments". */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ManagedCalls.Call call : ManagedCalls.take()) {
            // Keeps the method name without its n_iGate prefix, then the arguments printed by
            // deepToString, which prints byte arrays element by element: n_iGateDeviceUpdateRssi
            // with (ADDRESS, -61) becomes "DeviceUpdateRssi [C4:BE:84:1A:2B:3C, -61]".
            events.add(call.method.replace("n_iGate", "") + (call.args.length > 0 ? " " + Arrays.deepToString(call.args) : ""));
        }
        return events;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** initialize(true), the device found and the phone's connection accepted. */
    private void found() {
        // With true, initialize also starts a scan that connects to the device it finds, as the
        // events in connectOnFoundStopsTheScanAndConnects show.
        assertTrue(gate.initialize(true));
        device.advertise(-61);
        // The device accepts the connection in a runnable posted to the main looper, so idling the
        // looper is what completes the connection.
        ShadowLooper.idleMainLooper();
    }

    /** found(), then discovery on connect and ServiceBonding. */
    private void connectOnFound() throws InterruptedException {
        found();
        // ServiceBonding is awaited for up to 3 s rather than expected at once, and the test fails
        // if it never comes.
        assertTrue(ManagedCalls.await("n_iGateDeviceServiceBonding", 3000));
    }

    private void bonded() throws InterruptedException {
        connectOnFound();
        // Reporting the pairing as done lets bonding go on to ServiceBonded, which the events()
        // call below discards.
        gate.iGateDeviceSetPairState(ADDRESS, true);
        events();
    }

    @Test
    public void initializeChecksBleFeatureThenAdapterThenModes() {
        // Both BLE and the adapter start off; the first event is BleUnsupported, not PoweredOff,
        // so the BLE feature is checked before the adapter.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(adapter()).setEnabled(false);
        assertFalse(gate.initialize(false));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With BLE back but the adapter still off, initialize fails again, this time reporting
        // PoweredOff.
        assertFalse(gate.initialize(false));
        shadowOf(adapter()).setEnabled(true);
        assertTrue(gate.initialize(false));
        // A second initialize on a working adapter succeeds again and, with true, starts a scan,
        // reported as Searching.
        assertTrue(gate.initialize(true));
        assertEquals(List.of("HostDidUpdateState [iGateHostStateBleUnsupported]",
                "HostDidUpdateState [iGateHostStatePoweredOff]",
                "HostDidUpdateState [iGateHostStateIdle]",
                "HostDidUpdateState [iGateHostStateSearching]"), events());
    }

    @Test
    public void initializeAnnouncesTrackedConnectedDevicesBondedWithoutScanning() throws InterruptedException {
        connectOnFound();
        events();
        // The device is only in ServiceBonding, yet initializing again reports it as
        // ServiceBonded, and there is no Searching event although scanning was asked for.
        assertTrue(gate.initialize(true));
        assertEquals(List.of("DeviceServiceBonded [" + ADDRESS + "]"), events());
    }

    @Test
    public void initializeAdoptsOnlyTheGivenSystemConnections() {
        device.connectedToSystem();
        new RemoteIGate(context, OTHER, "iGate-02", SERVICE).connectedToSystem();
        // The system holds both devices, but only ADDRESS is in the given set; OTHER gets no event
        // and is left out of getConnectedDevices, and no host-state event appears either.
        assertTrue(gate.initialize(false, Set.of(ADDRESS)));
        assertEquals(List.of("DeviceConnected [" + ADDRESS + "]", "DeviceServiceBonded [" + ADDRESS + "]"), events());
        assertEquals(Set.of(ADDRESS), gate.getConnectedDevices());
    }

    @Test
    public void enableBluetoothAdapterTurnsTheAdapterOn() {
        shadowOf(adapter()).setEnabled(false);
        assertFalse(gate.initialize(false));
        gate.enableBluetoothAdapter();
        assertTrue(adapter().isEnabled());
        assertTrue(gate.initialize(false));
    }

    @Test
    public void scanReportsOnlyTheServiceUuidOncePerAddressPerScan() {
        RemoteIGate stranger = new RemoteIGate(context, OTHER, "Other", UUID.randomUUID());
        assertTrue(gate.initialize(false));
        gate.stopScanning();
        VersionedScanner.newInstance(adapter(), SERVICE, null).stopScan();
        gate.startScanning(false);
        events();
        byte[] record = device.record();
        // The record shifted one byte to the right behind a leading 0, a zero-length field ahead
        // of the flags; the gate must not report this advertisement.
        byte[] zeroLengthFirst = new byte[record.length + 1];
        System.arraycopy(record, 0, zeroLengthFirst, 1, record.length);
        stranger.advertise(-70);
        device.advertise(zeroLengthFirst, -61);
        // The flags field takes 3 bytes and the UUID field 18 (length, type and 16 UUID bytes), 21
        // in all, so cutting the record to 20 bytes drops the UUID's last byte.
        device.advertise(Arrays.copyOf(record, 20), -61);
        // None of the three advertisements is reported: the stranger's UUID differs, and the two
        // device records are malformed.
        assertEquals(List.of(), events());

        device.advertise(-61);
        // A second advertisement from an address already reported in this scan is dropped, so only
        // the -61 find appears.
        device.advertise(-62);
        assertEquals(List.of("DeviceFound [" + ADDRESS + ", -61, " + Arrays.toString(record) + "]"), events());
        assertEquals(iGateDeviceState.iGateDeviceStateIdle, gate.iGateDeviceGetState(ADDRESS));
        // OTHER was scanned but filtered out, so the gate has no state for it and reports Unknown.
        assertEquals(iGateDeviceState.iGateDeviceStateUnknown, gate.iGateDeviceGetState(OTHER));

        // A new startScanning begins a new scan, so the same address is reported again, now with
        // -63.
        gate.startScanning(false);
        device.advertise(-63);
        gate.stopScanning();
        assertEquals(List.of("HostDidUpdateState [iGateHostStateSearching]",
                "DeviceFound [" + ADDRESS + ", -63, " + Arrays.toString(record) + "]",
                "HostDidUpdateState [iGateHostStateSearchStopped]"), events());
    }

    @Test
    public void scanTimeoutTurnsTheAdapterOffUnlessAFindOrANewScanCameFirst() throws InterruptedException {
        iGate finding = new iGate(context, SERVICE, new DroidBluetooth());
        // All three gates work on the phone's one adapter, so when any of them turns it off, it is
        // off for all three.
        assertTrue(finding.initialize(false));
        assertTrue(gate.initialize(false));
        iGate restarted = new iGate(context, SERVICE, new DroidBluetooth());
        assertTrue(restarted.initialize(false));
        finding.startScanning(false, true);
        // Only finding is scanning at this point, so it alone gets a find during its timed scan.
        device.advertise(-61);
        gate.startScanning(false, true);
        restarted.startScanning(false, true);
        // restarted begins a new scan before its timed scan can run out.
        restarted.startScanning(false);
        // The 5.5 s wait must outlast the timed scans; of the three, only gate's scan has neither
        // a find nor a newer scan.
        Thread.sleep(5500);

        // The adapter is now off; the test name puts this down to gate's timed scan.
        assertFalse(adapter().isEnabled());
        restarted.stopScanning();
        restarted.startScanning(false);
        assertEquals(iGateHostState.iGateHostStateSearching, restarted.getIGateState());
        finding.stopScanning();
        finding.startScanning(false);
        assertEquals(iGateHostState.iGateHostStateSearching, finding.getIGateState());
        gate.stopScanning();
        gate.startScanning(false);
        // After its timeout, a new scan on gate reports SearchStopped, while the other two gates
        // report Searching.
        assertEquals(iGateHostState.iGateHostStateSearchStopped, gate.getIGateState());
    }

    @Test
    public void connectOnFoundStopsTheScanAndConnects() throws InterruptedException {
        connectOnFound();
        // When the gate connects on a find, it first stops the scan, so SearchStopped comes
        // between DeviceFound and Connecting.
        assertEquals(List.of("HostDidUpdateState [iGateHostStateSearching]",
                "DeviceFound [" + ADDRESS + ", -61, " + Arrays.toString(device.record()) + "]",
                "HostDidUpdateState [iGateHostStateSearchStopped]",
                "HostDidUpdateState [iGateHostStateConnecting]",
                "DeviceConnected [" + ADDRESS + "]",
                "DeviceServiceBonding [" + ADDRESS + "]"), events());
    }

    @Test
    public void aConnectionThatCompletesAfterANewScanIsNotTrackedAsEmpty() {
        // The same fourth argument, false, that
        // withoutAutoBondServiceBondingFollowsDiscoveryAtOnce uses.
        gate = new iGate(context, SERVICE, new DroidBluetooth(), false);
        assertTrue(gate.initialize(true));
        device.advertise(-61);
        // The new scan starts after the find has started a connection but before the main looper
        // runs the device's accept, so the connection completes only after the new scan has begun.
        gate.startScanning(true);
        ShadowLooper.idleMainLooper();
        // A connection that completes after a new scan is not tracked, so the device stays
        // Unknown, and a later initialize still succeeds.
        assertEquals(iGateDeviceState.iGateDeviceStateUnknown, gate.iGateDeviceGetState(ADDRESS));
        assertTrue(gate.initialize(true));
    }

    @Test
    public void queriesFollowAConnectionByAddress() throws InterruptedException {
        assertTrue(gate.initialize(false));
        gate.startScanning(false);
        assertEquals(iGateDeviceState.iGateDeviceStateUnknown, gate.iGateDeviceGetState(ADDRESS));
        device.advertise(-61);
        // OTHER was never found, so connecting to it fails at once.
        assertFalse(gate.iGateDeviceConnect(OTHER));
        assertTrue(gate.iGateDeviceConnect(ADDRESS));
        ShadowLooper.idleMainLooper();
        assertEquals(iGateDeviceState.iGateDeviceStateConnected, gate.iGateDeviceGetState(ADDRESS));
        assertEquals("iGate-01", gate.iGateDeviceGetName(ADDRESS));
        assertEquals(Set.of(ADDRESS), gate.getConnectedDevices());
        // Connecting by address leaves the scan running, unlike connecting on a find.
        assertEquals(iGateHostState.iGateHostStateSearching, gate.getIGateState());

        assertTrue(gate.iGateDeviceBondService(ADDRESS));
        assertTrue(ManagedCalls.await("n_iGateDeviceServiceBonding", 3000));
        // Here Continue takes the device from ServiceBonding to Bonded, with no pairing report.
        assertTrue(gate.iGateDeviceBondServiceContinue(ADDRESS));
        assertEquals(iGateDeviceState.iGateDeviceStateBonded, gate.iGateDeviceGetState(ADDRESS));
        assertTrue(events().contains("DeviceServiceBonded [" + ADDRESS + "]"));
    }

    @Test
    public void bondingEnablesDataThenCtrNotificationsAfterPairing() throws InterruptedException {
        connectOnFound();
        events();
        // Before pairing is reported, the gate has not enabled dataRx notifications, so the device
        // cannot notify yet.
        assertFalse(device.sendNotification(device.dataRx, new byte[] {1}));
        gate.iGateDeviceSetPairState(ADDRESS, true);
        assertEquals(List.of("DeviceServiceBonded [" + ADDRESS + "]"), events());
        assertEquals(iGateDeviceState.iGateDeviceStateBonded, gate.iGateDeviceGetState(ADDRESS));
        assertTrue(device.sendNotification(device.dataRx, new byte[] {1}));
        // After pairing, the gate has enabled notifications on both dataRx and ctrRx.
        assertTrue(device.sendNotification(device.ctrRx, new byte[] {2}));
    }

    @Test
    public void bondingWithoutCtrEndsAfterDataNotifications() throws InterruptedException {
        // With ctrRx and ctrTx gone from the table, bonding still completes once data
        // notifications are on.
        device.without(device.ctrRx, device.ctrTx);
        connectOnFound();
        events();
        gate.iGateDeviceSetPairState(ADDRESS, true);
        assertEquals(List.of("DeviceServiceBonded [" + ADDRESS + "]"), events());
        assertTrue(device.sendNotification(device.dataRx, new byte[] {1}));
    }

    @Test
    public void withoutAutoBondServiceBondingFollowsDiscoveryAtOnce() {
        gate = new iGate(context, SERVICE, new DroidBluetooth(), false);
        found();
        List<String> events = events();
        // Without auto bond, ServiceBonding is already the last event when found() returns, with
        // no wait needed.
        assertEquals("DeviceServiceBonding [" + ADDRESS + "]", events.get(events.size() - 1));
    }

    @Test
    public void discoveryWithoutDataRxDropsTheLink() throws InterruptedException {
        device.without(device.dataRx);
        found();
        List<String> events = events();
        // A table without dataRx makes the gate drop the link: the device disconnects, the host
        // goes Idle and no ServiceBonding comes within 700 ms.
        assertEquals(List.of("DeviceDisConnected [" + ADDRESS + "]", "HostDidUpdateState [iGateHostStateIdle]"),
                events.subList(events.size() - 2, events.size()));
        assertFalse(ManagedCalls.await("n_iGateDeviceServiceBonding", 700));
    }

    @Test
    public void sendWritesTxAndCtrTxOfAConnectedDevice() throws InterruptedException {
        bonded();
        assertTrue(gate.iGateDeviceSendData(ADDRESS, new byte[] {0x10, 0x20}));
        assertTrue(gate.iGateDeviceSendCtr(ADDRESS, new byte[] {0x01}));
        // RemoteIGate keeps the last value written to each characteristic, so these read back what
        // the gate sent.
        assertArrayEquals(new byte[] {0x10, 0x20}, device.written(device.dataTx));
        assertArrayEquals(new byte[] {0x01}, device.written(device.ctrTx));
        assertFalse(gate.iGateDeviceSendData(OTHER, new byte[] {0x10}));
        assertFalse(gate.iGateDeviceSendCtr(OTHER, new byte[] {0x01}));
    }

    @Test
    public void notificationsReachReceivedDataAndReceivedCtr() throws InterruptedException {
        bonded();
        device.sendNotification(device.dataRx, new byte[] {0x41, 0x42});
        device.sendNotification(device.ctrRx, new byte[] {0x7f});
        assertEquals(List.of("DeviceReceivedData [" + ADDRESS + ", [65, 66]]",
                "DeviceReceivedCtr [" + device.device + ", [127]]"), events());
    }

    @Test
    public void rssiLinkLossAndTxPowerAreReportedAndAlertLevelsWritten() throws InterruptedException {
        bonded();
        assertTrue(gate.iGateDeviceGetRemoteRssi(ADDRESS));
        assertTrue(gate.iGateDeviceGetLinklossAlertLevel(ADDRESS));
        assertTrue(gate.iGateDeviceGetTxPower(ADDRESS));
        // The three reports come in the order the requests were made.
        assertEquals(List.of("DeviceUpdateRssi [" + ADDRESS + ", -61]",
                "DeviceLinkLossAlertLevelReport [" + ADDRESS + ", 1]",
                "DeviceTxPowerReport [" + ADDRESS + ", -4]"), events());
        // Setting the link-loss level writes the single byte 2 to linkLoss, and setting the
        // immediate alert level writes the byte 1 to immediateAlert.
        assertTrue(gate.iGateDeviceSetLinklossAlertLevel(ADDRESS, (byte) 2));
        assertTrue(gate.iGateDeviceSetImmediateAlertLevel(ADDRESS, (byte) 1));
        assertArrayEquals(new byte[] {2}, device.written(device.linkLoss));
        assertArrayEquals(new byte[] {1}, device.written(device.immediateAlert));
        assertFalse(gate.iGateDeviceGetRemoteRssi(OTHER));
    }

    @Test
    public void linkLostGivesIdleAndAskedDisconnectGivesDisconnected() throws InterruptedException {
        connectOnFound();
        events();
        device.dropLink();
        // A link lost on the device's side puts the host in Idle and the device in Idle, and the
        // device can then be connected again by address.
        assertEquals(List.of("DeviceDisConnected [" + ADDRESS + "]", "HostDidUpdateState [iGateHostStateIdle]"), events());
        assertEquals(iGateDeviceState.iGateDeviceStateIdle, gate.iGateDeviceGetState(ADDRESS));

        assertTrue(gate.iGateDeviceConnect(ADDRESS));
        ShadowLooper.idleMainLooper();
        assertTrue(events().contains("DeviceConnected [" + ADDRESS + "]"));
        gate.iGateDeviceDisconnect(ADDRESS);
        // A disconnect the app asked for ends in host state Disconnected, not Idle.
        assertEquals(List.of("DeviceDisConnected [" + ADDRESS + "]", "HostDidUpdateState [iGateHostStateDisconnected]"), events());
    }
}
