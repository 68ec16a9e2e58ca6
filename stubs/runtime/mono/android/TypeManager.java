// Stand-in for the .NET for Android runtime's TypeManager, which is not to be had here: it binds a
// Java instance to the managed type named in Activate, and tells ManagedCalls of the activation.
package mono.android;

public class TypeManager
{
	private static final java.util.Map<java.lang.Object, java.lang.String> managedTypes =
		java.util.Collections.synchronizedMap (new java.util.WeakHashMap<java.lang.Object, java.lang.String> ());

	public static void Activate (java.lang.String typeName, java.lang.String sig, java.lang.Object instance, java.lang.Object[] parameterList)
	{
		managedTypes.put (instance, typeName);
		ManagedCalls.add (typeName, "Activate(" + sig + ")", parameterList);
	}

	/**
	 * The managed type that instance was activated as; a peer that the runtime makes without
	 * Activate, as the application, is named by its Java class.
	 */
	public static java.lang.String managedTypeOf (java.lang.Object instance)
	{
		java.lang.String typeName = managedTypes.get (instance);
		return typeName != null ? typeName : instance.getClass ().getName ();
	}
}
