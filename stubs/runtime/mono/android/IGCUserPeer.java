// Stand-in for the .NET for Android runtime's IGCUserPeer, which is not to be had here: the
// interface through which the runtime keeps a Java peer's references reachable.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
