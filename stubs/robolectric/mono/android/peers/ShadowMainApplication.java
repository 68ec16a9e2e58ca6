// Managed-peer stand-in for telvatia.MainApplication: the .NET runtime that binds its natives is not
// to be had here, so each one is kept in ManagedCalls and then goes on as the managed base does.
package mono.android.peers;

import android.app.Application;
import mono.android.ManagedCalls;
import mono.android.TypeManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import telvatia.MainApplication;

@Implements (MainApplication.class)
public class ShadowMainApplication extends ShadowApplication
{
	@RealObject private MainApplication peer;

	@Implementation
	protected void n_onCreate ()
	{
		ManagedCalls.add (TypeManager.managedTypeOf (peer), "n_onCreate");
		BaseCall.invoke (peer, Application.class, "onCreate", new Class<?>[] {});
	}
}
