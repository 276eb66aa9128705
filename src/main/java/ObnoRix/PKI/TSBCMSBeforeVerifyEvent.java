/*
 * Wraps a method pointer that takes a sender and a TElPublicKeyCrypto and returns nothing. invoke
 * packs both arguments in Callback's order and dispatches through invokeObjectFunc.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElPublicKeyCrypto;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCMSBeforeVerifyEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public void tsbcmsBeforeVerifyEventCallback(TObject Sender , TElPublicKeyCrypto Crypto );
	}

	public TSBCMSBeforeVerifyEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCMSBeforeVerifyEvent(TMethod meth) { super(meth); }
	public TSBCMSBeforeVerifyEvent() { super(); }
	public  void invoke(TObject Sender , TElPublicKeyCrypto Crypto ) { Object[] args = new Object[2]; args[0]= Sender;args[1]= Crypto;this.invokeObjectFunc(args); }
	/**
	 * The name string and two-class list must match Callback's method exactly, since binding is by
	 * name and signature.
	 */
	public TSBCMSBeforeVerifyEvent(Callback callback) { super(callback,"tsbcmsBeforeVerifyEventCallback",new Class[] {TObject.class,TElPublicKeyCrypto.class}); } 
}
