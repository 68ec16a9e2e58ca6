// The start: Robolectric, the host, starts the app from its manifest, and this class plays the part
// of the app's managed code, which is not to be had here. It takes MainActivity through its
// lifecycle, sends each receiver a broadcast and runs one BLE session with the remote iGate device
// stand-in, printing what reached the managed side and what the device received.
package start;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import cn.soltefen.ble.iGate;
import elribex.DroidBluetooth;
import fenritro.BleAutoBond;
import fenritro.BleCentral;
import java.util.Arrays;
import java.util.UUID;
import mono.android.ManagedCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import remote.RemoteIGate;
import telvatia.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final UUID SERVICE = UUID.fromString("803c3b1f-d300-1120-0530-33a62b7838c9");

    @Test
    public void start() throws InterruptedException {
        show("app started");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.create().resume().get();
        show("main screen created and resumed");

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).setClass(activity, BleAutoBond.class));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).setClass(activity, BleCentral.class));
        ShadowLooper.idleMainLooper();
        show("broadcasts sent");

        RemoteIGate.phoneReady(activity);
        RemoteIGate device = new RemoteIGate(activity, "C4:BE:84:1A:2B:3C", "iGate-01", SERVICE);
        device.answers(-61, (byte) 1, (byte) -4);
        RemoteIGate other = new RemoteIGate(activity, "5A:11:22:33:44:55", "Other", UUID.randomUUID());
        String address = device.device.getAddress();

        iGate gate = new iGate(activity, SERVICE, new DroidBluetooth(activity));
        gate.initialize(true);
        other.advertise(-70);
        device.advertise(-61);
        ShadowLooper.idleMainLooper();
        ManagedCalls.await("n_iGateDeviceServiceBonding", 5000);
        show("scanned, connected and discovered");

        gate.iGateDeviceSetPairState(address, true);
        show("paired");

        gate.iGateDeviceSendData(address, new byte[] {0x10, 0x20, 0x30});
        gate.iGateDeviceSendCtr(address, new byte[] {0x01, 0x02});
        System.out.println("device received data " + Arrays.toString(device.written(device.dataTx))
                + " and ctr " + Arrays.toString(device.written(device.ctrTx)));
        device.sendNotification(device.dataRx, new byte[] {0x41, 0x42});
        device.sendNotification(device.ctrRx, new byte[] {0x7f});
        show("data sent and received");

        gate.iGateDeviceGetRemoteRssi(address);
        gate.iGateDeviceGetLinklossAlertLevel(address);
        gate.iGateDeviceGetTxPower(address);
        gate.iGateDeviceSetLinklossAlertLevel(address, (byte) 2);
        gate.iGateDeviceSetImmediateAlertLevel(address, (byte) 2);
        show("rssi, link loss alert level and tx power read");
        System.out.println("device received link loss alert level " + Arrays.toString(device.written(device.linkLoss))
                + " and immediate alert level " + Arrays.toString(device.written(device.immediateAlert)));
        System.out.println("device " + address + " is " + gate.iGateDeviceGetState(address)
                + ", named " + gate.iGateDeviceGetName(address));

        gate.iGateDeviceDisconnect(address);
        show("disconnected");

        controller.pause().destroy();
        show("main screen paused and destroyed");
    }

    private static void show(String step) {
        System.out.println("== " + step);
        for (ManagedCalls.Call call : ManagedCalls.take()) {
            System.out.println("   " + call);
        }
    }
}
