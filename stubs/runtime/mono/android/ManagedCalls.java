// Stand-in for the app's managed assembly, which is not to be had here: it keeps, in order, each
// call that reaches the managed side (activations, the context handed over, and the n_* natives of
// the Java peers), with the managed type that receives it and its arguments.
package mono.android;

public final class ManagedCalls
{
	public static final class Call
	{
		public final java.lang.String type;
		public final java.lang.String method;
		public final java.lang.Object[] args;

		Call (java.lang.String type, java.lang.String method, java.lang.Object[] args)
		{
			this.type = type;
			this.method = method;
			this.args = args;
		}

		@Override
		public java.lang.String toString ()
		{
			return type + " " + method + " " + java.util.Arrays.deepToString (args);
		}
	}

	private static final java.util.List<Call> calls = new java.util.ArrayList<Call> ();

	public static synchronized void add (java.lang.String type, java.lang.String method, java.lang.Object... args)
	{
		calls.add (new Call (type, method, args));
		ManagedCalls.class.notifyAll ();
	}

	/**
	 * Waits until a call to method is kept, as one from another thread; false when none came in
	 * time.
	 */
	public static synchronized boolean await (java.lang.String method, long timeoutMillis) throws java.lang.InterruptedException
	{
		long end = java.lang.System.currentTimeMillis () + timeoutMillis;
		for (long left = timeoutMillis; left > 0; left = end - java.lang.System.currentTimeMillis ()) {
			for (Call call : calls)
				if (call.method.equals (method))
					return true;
			ManagedCalls.class.wait (left);
		}
		return false;
	}

	/**
	 * The calls kept since the last take, which are then forgotten.
	 */
	public static synchronized java.util.List<Call> take ()
	{
		java.util.List<Call> taken = new java.util.ArrayList<Call> (calls);
		calls.clear ();
		return taken;
	}
}
