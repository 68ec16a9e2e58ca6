// Stand-in for MAUI's Java base activity, which is not to be had here. It is a plain Activity: the
// lifecycle reaches it through the managed peer, and it draws no MAUI page.
package crc6488302ad6e9e4df1a;

public class MauiAppCompatActivity
	extends android.app.Activity
{
	public MauiAppCompatActivity ()
	{
		super ();
	}

	/**
	 * The layout is the managed page's; with no MAUI renderer here it is not shown.
	 */
	public MauiAppCompatActivity (int contentLayoutId)
	{
		// contentLayoutId is dropped here, while the real constructor passes it on to its base.
		super ();
	}
}
