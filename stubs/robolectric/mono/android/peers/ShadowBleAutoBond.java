// Managed-peer stand-in for fenritro.BleAutoBond: the .NET runtime that binds its natives is not to be
// had here, so each broadcast that reaches it is kept in ManagedCalls.
package mono.android.peers;

import android.content.Context;
import android.content.Intent;
import fenritro.BleAutoBond;
import mono.android.ManagedCalls;
import mono.android.TypeManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements (BleAutoBond.class)
public class ShadowBleAutoBond extends ShadowBroadcastReceiver
{
	@RealObject private BleAutoBond peer;

	@Implementation
	protected void n_onReceive (Context context, Intent intent)
	{
		ManagedCalls.add (TypeManager.managedTypeOf (peer), "n_onReceive", context, intent);
	}
}
