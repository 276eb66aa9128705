/*
 * Wraps a method pointer that receives a sender, a TElCMSCRLValidatedID and a certificate, and
 * returns a CRL from the handler. invoke packs the three arguments in Callback's order and
 * dispatches through invokeObjectFunc.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCMSCRLNeededEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public TElAbstractCRL tsbcmscrlNeededEventCallback(TObject Sender ,
                TElCMSCRLValidatedID ID ,
                final TElX509Certificate Cert );
	}

	public TSBCMSCRLNeededEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCMSCRLNeededEvent(TMethod meth) { super(meth); }
	public TSBCMSCRLNeededEvent() { super(); }
	/**
	 * The dispatched result is cast to TElAbstractCRL; a handler that returns null gives null
	 * here.
	 */
	public  TElAbstractCRL invoke(TObject Sender , TElCMSCRLValidatedID ID , final TElX509Certificate Cert ) { TElAbstractCRL result=null;Object[] args = new Object[3]; args[0]= Sender;args[1]= ID;args[2]= Cert;result = (TElAbstractCRL)this.invokeObjectFunc(args); return result; }
	/**
	 * The name string and class list must mirror Callback's method exactly for the binding to find
	 * it.
	 */
	public TSBCMSCRLNeededEvent(Callback callback) { super(callback,"tsbcmscrlNeededEventCallback",new Class[] {TObject.class,TElCMSCRLValidatedID.class,TElX509Certificate.class}); } 
}
