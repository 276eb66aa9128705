/*
 * Wraps a method pointer that takes a sender, a TElCMSSignature and a TSP client and returns
 * nothing. A Callback implementation is bound by its method name and parameter types, and invoke
 * packs its arguments in that same order before dispatching through invokeObjectFunc.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomTSPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCAdESBeforeAddTimestampEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public void tsbcAdESBeforeAddTimestampEventCallback(TObject Sender ,
                final TElCMSSignature Signature ,
                TElCustomTSPClient TSPClient );
	}

	public TSBCAdESBeforeAddTimestampEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCAdESBeforeAddTimestampEvent(TMethod meth) { super(meth); }
	public TSBCAdESBeforeAddTimestampEvent() { super(); }
	/**
	 * Array positions must follow Callback's parameter order, since the array is passed to the
	 * bound method as its argument list.
	 */
	public  void invoke(TObject Sender , final TElCMSSignature Signature , TElCustomTSPClient TSPClient ) { Object[] args = new Object[3]; args[0]= Sender;args[1]= Signature;args[2]= TSPClient;this.invokeObjectFunc(args); }
	/**
	 * The method name string and class list must match Callback's method exactly, because binding
	 * is by name and signature.
	 */
	public TSBCAdESBeforeAddTimestampEvent(Callback callback) { super(callback,"tsbcAdESBeforeAddTimestampEventCallback",new Class[] {TObject.class,TElCMSSignature.class,TElCustomTSPClient.class}); } 
}
