/*
 * Wraps a method pointer that takes a sender, a TElCMSSignature, a TSBCMSTimestampType and a TSP
 * client and returns nothing. invoke puts the four arguments into an Object array in Callback's
 * parameter order and dispatches through invokeObjectFunc.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomTSPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCAdESBeforeAddValidationTimestampEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public void tsbcAdESBeforeAddValidationTimestampEventCallback(TObject Sender ,
                final TElCMSSignature Signature ,
                TSBCMSTimestampType TimestampType ,
                TElCustomTSPClient TSPClient );
	}

	public TSBCAdESBeforeAddValidationTimestampEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCAdESBeforeAddValidationTimestampEvent(TMethod meth) { super(meth); }
	public TSBCAdESBeforeAddValidationTimestampEvent() { super(); }
	public  void invoke(TObject Sender , final TElCMSSignature Signature , TSBCMSTimestampType TimestampType , TElCustomTSPClient TSPClient ) { Object[] args = new Object[4]; args[0]= Sender;args[1]= Signature;args[2]= TimestampType;args[3]= TSPClient;this.invokeObjectFunc(args); }
	/**
	 * Binds by the literal method name and a four-class signature; renaming the interface method
	 * or reordering its parameters without changing this list breaks the lookup.
	 */
	public TSBCAdESBeforeAddValidationTimestampEvent(Callback callback) { super(callback,"tsbcAdESBeforeAddValidationTimestampEventCallback",new Class[] {TObject.class,TElCMSSignature.class,TSBCMSTimestampType.class,TElCustomTSPClient.class}); } 
}
