// Stand-in for the .NET for Android runtime's MonoPackageManager, which is not to be had here: it
// takes the application's context, from which the real one starts the runtime.
package mono;

public class MonoPackageManager
{
	public static void setContext (android.content.Context context)
	{
		mono.android.ManagedCalls.add ("mono.MonoPackageManager", "setContext", context);
	}
}
