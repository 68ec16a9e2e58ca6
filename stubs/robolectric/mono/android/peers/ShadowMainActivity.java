// Managed-peer stand-in for telvatia.MainActivity: the .NET runtime that binds its natives is not to
// be had here, so each one is kept in ManagedCalls and then goes on to the Android base method, as
// the managed override's base call does.
package mono.android.peers;

import android.app.Activity;
import android.os.Bundle;
import mono.android.ManagedCalls;
import mono.android.TypeManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import telvatia.MainActivity;

@Implements (MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
	@RealObject private MainActivity peer;

	@Implementation
	protected void n_onCreate (Bundle bundle)
	{
		forward ("onCreate", new Class<?>[] { Bundle.class }, bundle);
	}

	@Implementation
	protected void n_onResume ()
	{
		forward ("onResume", new Class<?>[] {});
	}

	@Implementation
	protected void n_onPause ()
	{
		forward ("onPause", new Class<?>[] {});
	}

	@Implementation
	protected void n_onDestroy ()
	{
		forward ("onDestroy", new Class<?>[] {});
	}

	@Implementation
	protected void n_onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		forward ("onRequestPermissionsResult", new Class<?>[] { int.class, String[].class, int[].class },
			requestCode, permissions, grantResults);
	}

	// The managed override of method is called, and it calls its Activity base.
	private void forward (String method, Class<?>[] parameterTypes, Object... args)
	{
		ManagedCalls.add (TypeManager.managedTypeOf (peer), "n_" + method, args);
		BaseCall.invoke (peer, Activity.class, method, parameterTypes, args);
	}
}
