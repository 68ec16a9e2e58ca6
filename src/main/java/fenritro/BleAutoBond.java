/*
 * Hands each broadcast that Android delivers to this receiver straight to a managed handler
 * through n_onReceive, after the constructor has activated the managed peer. The Java side neither
 * filters nor handles anything itself.
 */
package fenritro;

public class BleAutoBond
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{


	public BleAutoBond ()
	{
		super ();
		if (this.getClass () == BleAutoBond.class) {
			mono.android.TypeManager.Activate ("ACON.Droid.Ble.BleAutoBond, ACON", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Holding obj here keeps it reachable from Java for as long as the managed peer needs it.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
