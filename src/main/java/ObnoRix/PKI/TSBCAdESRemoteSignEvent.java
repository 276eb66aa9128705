/*
 * Wraps a method pointer that takes a sender and a hash byte array and returns a byte array
 * produced by the handler. The Callback constructor builds the binding on a temporary wrapper and
 * deep-copies its method into this instance, turning any lookup failure into an unchecked throw.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCAdESRemoteSignEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public byte[] tsbcAdESRemoteSignEventCallback(TObject Sender , byte[] Hash );
	}

	public TSBCAdESRemoteSignEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCAdESRemoteSignEvent(TMethod meth) { super(meth); }
	public TSBCAdESRemoteSignEvent() { super(); }
	/**
	 * The handler's result is cast to byte[] and returned unchanged.
	 */
	public  byte[] invoke(TObject Sender , byte[] Hash ) { byte[] result=null;Object[] args = new Object[2]; args[0]= Sender;args[1]= Hash;result = (byte[])this.invokeObjectFunc(args); return result; }
	public TSBCAdESRemoteSignEvent(Callback callback) 
	{ 
		// Class.forName("[B") names the byte[] class, matching the Hash parameter, but it declares
		// a checked exception.
		try
		{
			// Class.forName may throw, so the bound method is built separately and copied into this instance
			new FpcBaseProcVarType(callback,"tsbcAdESRemoteSignEventCallback",new  Class[]  {TObject.class,Class.forName("[B")}).method.fpcDeepCopy(this.method); 
		}
		catch(Throwable it)
		{
			throw rethrow(it);
		}
	}

	/**
	 * The unchecked cast to a type parameter lets a checked Throwable leave a constructor that
	 * declares none; it never returns, and its return type only lets callers write throw
	 * rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T)t;
	} 
}
