/*
 * Wraps a method pointer that takes a sender, a TElCMSSignature, an X.509 certificate and a
 * certificate storage holding a chain, with no result. invoke packs these four arguments in
 * Callback's order and dispatches through invokeObjectFunc.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCAdESBeforeSignEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public void tsbcAdESBeforeSignEventCallback(TObject Sender ,
                final TElCMSSignature Signature ,
                TElX509Certificate Cert ,
                TElCustomCertStorage Chain );
	}

	public TSBCAdESBeforeSignEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCAdESBeforeSignEvent(TMethod meth) { super(meth); }
	public TSBCAdESBeforeSignEvent() { super(); }
	public  void invoke(TObject Sender , final TElCMSSignature Signature , TElX509Certificate Cert , TElCustomCertStorage Chain ) { Object[] args = new Object[4]; args[0]= Sender;args[1]= Signature;args[2]= Cert;args[3]= Chain;this.invokeObjectFunc(args); }
	/**
	 * The name string and the four classes must mirror Callback's method exactly for the binding
	 * to find it.
	 */
	public TSBCAdESBeforeSignEvent(Callback callback) { super(callback,"tsbcAdESBeforeSignEventCallback",new Class[] {TObject.class,TElCMSSignature.class,TElX509Certificate.class,TElCustomCertStorage.class}); } 
}
