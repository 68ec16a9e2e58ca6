// Stand-in for MAUI's Java base application, which is not to be had here: a plain Application.
package crc6488302ad6e9e4df1a;

public class MauiApplication
	extends android.app.Application
{
	public MauiApplication ()
	{
		super ();
	}
}
