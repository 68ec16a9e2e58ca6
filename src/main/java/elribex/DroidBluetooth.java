/*
 * Acts as the Java-side peer of a managed .NET Bluetooth type and receives every event of the
 * iGateCallBacks interface. Each public callback passes its arguments unchanged to a matching
 * native method, so all handling happens on the managed side and none in Java. Either constructor
 * activates the managed instance, and that must happen before any callback can reach it. The
 * reference list keeps Java objects reachable while the managed side holds them.
 */
package elribex;

public class DroidBluetooth
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		cn.soltefen.ble.iGateCallBacks
{




	public DroidBluetooth ()
	{
		super ();
		// The exact-class check skips activation when a subclass is built, so that subclass's own
		// constructor activates its managed type and the peer is not bound twice.
		if (this.getClass () == DroidBluetooth.class) {
			mono.android.TypeManager.Activate ("ACON.Droid.DroidBluetooth, ACON", "", this, new java.lang.Object[] {  });
		}
	}


	public DroidBluetooth (telvatia.MainActivity activity)
	{
		super ();
		if (this.getClass () == DroidBluetooth.class) {
			// The second string names the managed parameter type, and the one-element array
			// supplies the activity, so Activate picks the managed constructor that takes a
			// MainActivity.
			mono.android.TypeManager.Activate ("ACON.Droid.DroidBluetooth, ACON", "ACON.MainActivity, ACON", this, new java.lang.Object[] { activity });
		}
	}


	@Override
	public void iGateDeviceConnected (java.lang.String deviceAddress)
	{
		n_iGateDeviceConnected (deviceAddress);
	}

	private native void n_iGateDeviceConnected (java.lang.String deviceAddress);


	@Override
	public void iGateDeviceDisConnected (java.lang.String deviceAddress)
	{
		n_iGateDeviceDisConnected (deviceAddress);
	}

	private native void n_iGateDeviceDisConnected (java.lang.String deviceAddress);


	@Override
	public void iGateDeviceFound (java.lang.String deviceAddress, int rssi, byte[] data)
	{
		// The address, rssi and data reach the native handler as they arrived, and this method
		// does not check for an empty or null array.
		n_iGateDeviceFound (deviceAddress, rssi, data);
	}

	private native void n_iGateDeviceFound (java.lang.String deviceAddress, int rssi, byte[] data);


	@Override
	public void iGateDeviceLinkLossAlertLevelReport (java.lang.String deviceAddress, byte level)
	{
		n_iGateDeviceLinkLossAlertLevelReport (deviceAddress, level);
	}

	private native void n_iGateDeviceLinkLossAlertLevelReport (java.lang.String deviceAddress, byte level);


	@Override
	public void iGateDeviceReceivedCtr (android.bluetooth.BluetoothDevice device, byte[] data)
	{
		n_iGateDeviceReceivedCtr (device, data);
	}

	private native void n_iGateDeviceReceivedCtr (android.bluetooth.BluetoothDevice device, byte[] data);


	@Override
	public void iGateDeviceReceivedData (java.lang.String deviceAddress, byte[] data)
	{
		n_iGateDeviceReceivedData (deviceAddress, data);
	}

	private native void n_iGateDeviceReceivedData (java.lang.String deviceAddress, byte[] data);


	@Override
	public void iGateDeviceServiceBonded (java.lang.String deviceAddress)
	{
		n_iGateDeviceServiceBonded (deviceAddress);
	}

	private native void n_iGateDeviceServiceBonded (java.lang.String deviceAddress);


	@Override
	public void iGateDeviceServiceBonding (java.lang.String deviceAddress)
	{
		n_iGateDeviceServiceBonding (deviceAddress);
	}

	private native void n_iGateDeviceServiceBonding (java.lang.String deviceAddress);


	@Override
	public void iGateDeviceTxPowerReport (java.lang.String deviceAddress, byte txPower)
	{
		n_iGateDeviceTxPowerReport (deviceAddress, txPower);
	}

	private native void n_iGateDeviceTxPowerReport (java.lang.String deviceAddress, byte txPower);


	@Override
	public void iGateDeviceUpdateRssi (java.lang.String deviceAddress, int rssi)
	{
		n_iGateDeviceUpdateRssi (deviceAddress, rssi);
	}

	private native void n_iGateDeviceUpdateRssi (java.lang.String deviceAddress, int rssi);


	@Override
	public void iGateHostDidUpdateState (cn.soltefen.ble.iGateCallBacks.iGateHostState state)
	{
		n_iGateHostDidUpdateState (state);
	}

	private native void n_iGateHostDidUpdateState (cn.soltefen.ble.iGateCallBacks.iGateHostState state);

	/**
	 * The list is created only when the first reference is added, so a peer that never receives
	 * one allocates no list.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list allocated for reuse. The null check covers a peer that never had
		// a reference added.
		if (refList != null)
			refList.clear ();
	}
}
