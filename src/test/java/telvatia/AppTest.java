/*
 * Checks that the Java side of the app hands each lifecycle call, iGate event and broadcast to its
 * managed peer, as recorded in ManagedCalls by the stub peers. The application's setContext and
 * onCreate calls are made before a test body runs, so the first test reads them from what
 * ManagedCalls still holds. The other tests first drain ManagedCalls and then check only the calls
 * their own steps made.
 */
package telvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import cn.soltefen.ble.iGateCallBacks;
import elribex.DroidBluetooth;
import fenritro.BleAutoBond;
import fenritro.BleCentral;
import java.util.ArrayList;
import java.util.List;
import mono.android.ManagedCalls;
import mono.android.ManagedCalls.Call;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Keeps only the method names, in call order.
     */
    private static List<String> methods(List<Call> calls) {
        List<String> methods = new ArrayList<>();
        for (Call call : calls) {
            methods.add(call.method);
        }
        return methods;
    }

    @Test
    public void applicationHandsItsContextOverBeforeItsOnCreate() {
        List<Call> calls = ManagedCalls.take();
        List<String> methods = methods(calls);
        int handedOver = methods.lastIndexOf("setContext");
        assertSame(RuntimeEnvironment.getApplication(), calls.get(handedOver).args[0]);
        // The application's calls are recorded under its Java class name, whereas the activity's
        // calls carry a managed type name.
        assertEquals("telvatia.MainApplication", calls.get(methods.lastIndexOf("n_onCreate")).type);
        // The context must be handed over before MainApplication's onCreate in the recorded order.
        assertTrue(methods.lastIndexOf("n_onCreate") > handedOver);
    }

    @Test
    public void mainActivityForwardsItsLifecycleToItsManagedPeer() {
        ManagedCalls.take();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().resume().get();
        String[] permissions = {"android.permission.BLUETOOTH_SCAN"};
        int[] grants = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(3, permissions, grants);
        // A second activity goes through its whole lifecycle; each activity first records the
        // activation of its peer as Activate().
        Robolectric.buildActivity(MainActivity.class).create().resume().pause().destroy();

        List<Call> calls = ManagedCalls.take();
        assertEquals(List.of("Activate()", "n_onCreate", "n_onResume", "n_onRequestPermissionsResult",
                "Activate()", "n_onCreate", "n_onResume", "n_onPause", "n_onDestroy"), methods(calls));
        for (Call call : calls) {
            assertEquals("ACON.MainActivity, ACON", call.type);
        }
        // Index 3 is the permission result, after Activate(), onCreate and onResume; its arguments
        // are the request code and the two arrays as given.
        assertArrayEquals(new Object[] {3, permissions, grants}, calls.get(3).args);
    }

    @Test
    public void droidBluetoothForwardsEveryIGateEventUnchanged() {
        // The activity is built but not created, so it records no lifecycle calls, and take()
        // clears its activation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        ManagedCalls.take();
        // Building the callbacks with an activity records an activation whose type argument is the
        // activity's managed type.
        iGateCallBacks callbacks = new DroidBluetooth(activity);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:1A:2B:3C");
        byte[] data = {1, 2, 3};
        callbacks.iGateHostDidUpdateState(iGateCallBacks.iGateHostState.iGateHostStateSearching);
        callbacks.iGateDeviceFound("A", -40, data);
        callbacks.iGateDeviceConnected("B");
        callbacks.iGateDeviceServiceBonding("C");
        callbacks.iGateDeviceServiceBonded("D");
        callbacks.iGateDeviceDisConnected("E");
        callbacks.iGateDeviceUpdateRssi("F", -77);
        callbacks.iGateDeviceLinkLossAlertLevelReport("G", (byte) 2);
        callbacks.iGateDeviceTxPowerReport("H", (byte) -4);
        callbacks.iGateDeviceReceivedData("I", data);
        // ReceivedCtr is the one event given a BluetoothDevice rather than an address.
        callbacks.iGateDeviceReceivedCtr(device, data);

        List<Call> calls = ManagedCalls.take();
        assertEquals("ACON.Droid.DroidBluetooth, ACON", calls.get(0).type);
        assertEquals("Activate(ACON.MainActivity, ACON)", calls.get(0).method);
        assertSame(activity, calls.get(0).args[0]);
        Object[][] expected = {
            {"n_iGateHostDidUpdateState", iGateCallBacks.iGateHostState.iGateHostStateSearching},
            {"n_iGateDeviceFound", "A", -40, data},
            {"n_iGateDeviceConnected", "B"},
            {"n_iGateDeviceServiceBonding", "C"},
            {"n_iGateDeviceServiceBonded", "D"},
            {"n_iGateDeviceDisConnected", "E"},
            {"n_iGateDeviceUpdateRssi", "F", -77},
            {"n_iGateDeviceLinkLossAlertLevelReport", "G", (byte) 2},
            {"n_iGateDeviceTxPowerReport", "H", (byte) -4},
            {"n_iGateDeviceReceivedData", "I", data},
            {"n_iGateDeviceReceivedCtr", device, data},
        };
        // One activation plus one forwarded call per event: 1 + 11 = 12.
        assertEquals(expected.length + 1, calls.size());
        for (int i = 0; i < expected.length; i++) {
            Call call = calls.get(i + 1);
            assertEquals(expected[i][0], call.method);
            assertEquals(expected[i].length - 1, call.args.length);
            for (int a = 0; a < call.args.length; a++) {
                // For byte arrays, assertEquals uses equals, which compares identity, so each call
                // must pass on the same array instance, not a copy.
                assertEquals(call.method, expected[i][a + 1], call.args[a]);
            }
        }
    }

    @Test
    public void receiversForwardEachBroadcastWithItsIntent() {
        ManagedCalls.take();
        // Each intent is explicit, naming one receiver class, so each broadcast reaches only that
        // receiver.
        Intent pairing = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .setClass(RuntimeEnvironment.getApplication(), BleAutoBond.class);
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .setClass(RuntimeEnvironment.getApplication(), BleCentral.class);
        RuntimeEnvironment.getApplication().sendBroadcast(pairing);
        RuntimeEnvironment.getApplication().sendBroadcast(state);
        // Broadcasts are delivered on the main looper, so idling it runs both receivers.
        ShadowLooper.idleMainLooper();

        List<Call> calls = ManagedCalls.take();
        assertEquals(List.of("n_onReceive", "n_onReceive"), methods(calls));
        assertEquals("ACON.Droid.Ble.BleAutoBond, ACON", calls.get(0).type);
        // args[1] is the intent the receiver got; filterEquals compares action, data, type, class,
        // package and categories, but not extras.
        assertTrue(pairing.filterEquals((Intent) calls.get(0).args[1]));
        assertEquals("ACON.Droid.Ble.BleCentral, ACON", calls.get(1).type);
        assertTrue(state.filterEquals((Intent) calls.get(1).args[1]));
    }
}
