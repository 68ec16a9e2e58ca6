// Managed-peer stand-in for elribex.DroidBluetooth: the .NET runtime that binds its natives is not
// to be had here, so each iGate event that reaches it is kept in ManagedCalls with its arguments.
package mono.android.peers;

import android.bluetooth.BluetoothDevice;
import cn.soltefen.ble.iGateCallBacks.iGateHostState;
import elribex.DroidBluetooth;
import mono.android.ManagedCalls;
import mono.android.TypeManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements (DroidBluetooth.class)
public class ShadowDroidBluetooth
{
	@RealObject private DroidBluetooth peer;

	private void call (String method, Object... args)
	{
		ManagedCalls.add (TypeManager.managedTypeOf (peer), method, args);
	}

	@Implementation
	protected void n_iGateDeviceConnected (String deviceAddress)
	{
		call ("n_iGateDeviceConnected", deviceAddress);
	}

	@Implementation
	protected void n_iGateDeviceDisConnected (String deviceAddress)
	{
		call ("n_iGateDeviceDisConnected", deviceAddress);
	}

	@Implementation
	protected void n_iGateDeviceFound (String deviceAddress, int rssi, byte[] data)
	{
		call ("n_iGateDeviceFound", deviceAddress, rssi, data);
	}

	@Implementation
	protected void n_iGateDeviceLinkLossAlertLevelReport (String deviceAddress, byte level)
	{
		call ("n_iGateDeviceLinkLossAlertLevelReport", deviceAddress, level);
	}

	@Implementation
	protected void n_iGateDeviceReceivedCtr (BluetoothDevice device, byte[] data)
	{
		call ("n_iGateDeviceReceivedCtr", device, data);
	}

	@Implementation
	protected void n_iGateDeviceReceivedData (String deviceAddress, byte[] data)
	{
		call ("n_iGateDeviceReceivedData", deviceAddress, data);
	}

	@Implementation
	protected void n_iGateDeviceServiceBonded (String deviceAddress)
	{
		call ("n_iGateDeviceServiceBonded", deviceAddress);
	}

	@Implementation
	protected void n_iGateDeviceServiceBonding (String deviceAddress)
	{
		call ("n_iGateDeviceServiceBonding", deviceAddress);
	}

	@Implementation
	protected void n_iGateDeviceTxPowerReport (String deviceAddress, byte txPower)
	{
		call ("n_iGateDeviceTxPowerReport", deviceAddress, txPower);
	}

	@Implementation
	protected void n_iGateDeviceUpdateRssi (String deviceAddress, int rssi)
	{
		call ("n_iGateDeviceUpdateRssi", deviceAddress, rssi);
	}

	@Implementation
	protected void n_iGateHostDidUpdateState (iGateHostState state)
	{
		call ("n_iGateHostDidUpdateState", state);
	}
}
