/*
 * Routes the activity's lifecycle callbacks and permission results to native methods on its
 * managed peer. The create, pause, resume and destroy calls each go to their own native method.
 * None of the overrides calls the superclass implementation in Java.
 */
package telvatia;

public class MainActivity
	extends crc6488302ad6e9e4df1a.MauiAppCompatActivity
	implements
		mono.android.IGCUserPeer
{




	public MainActivity ()
	{
		super ();
		// Activation runs only for this exact class. A subclass activates its own managed type
		// instead.
		if (this.getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("ACON.MainActivity, ACON", "", this, new java.lang.Object[] {  });
		}
	}


	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (this.getClass () == MainActivity.class) {
			// The type string names the managed type of contentLayoutId, so Activate selects the
			// managed constructor that takes one int. The int is boxed into the argument array.
			mono.android.TypeManager.Activate ("ACON.MainActivity, ACON", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		// All three arguments are forwarded together, and grantResults lines up index by index
		// with permissions.
		n_onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults);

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
