// Part of the managed-peer stand-in: the call that a managed override makes to its Java base
// method, which goes past the peer's own override as a non-virtual call does.
package mono.android.peers;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

final class BaseCall
{
	static void invoke (Object peer, Class<?> base, String name, Class<?>[] parameterTypes, Object... args)
	{
		try {
			Class<?> peerClass = peer.getClass ();
			MethodHandles.privateLookupIn (peerClass, MethodHandles.lookup ())
				.findSpecial (base, name, MethodType.methodType (void.class, parameterTypes), peerClass)
				.bindTo (peer)
				.invokeWithArguments (args);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException (e);
		}
	}
}
