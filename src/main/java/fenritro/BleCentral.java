/*
 * Receives broadcasts for a managed Bluetooth type. The constructor first binds the managed
 * instance, and then every onReceive call is passed with its context and intent to the native
 * handler.
 */
package fenritro;

public class BleCentral
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{


	public BleCentral ()
	{
		super ();
		if (this.getClass () == BleCentral.class) {
			mono.android.TypeManager.Activate ("ACON.Droid.Ble.BleCentral, ACON", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// No intent action is checked here, so every registered broadcast reaches the managed
		// code.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
		if (refList != null)
			refList.clear ();
	}
}
