/*
 * Wraps a method pointer that receives a sender, a certificate validator and a certificate, and
 * returns a certificate validator from the handler. invoke packs the three arguments in Callback's
 * order, dispatches through invokeObjectFunc and casts the returned object.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCAdESCertValidatorPreparedEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public TElX509CertificateValidator tsbcAdESCertValidatorPreparedEventCallback(TObject Sender ,
                TElX509CertificateValidator CertValidator ,
                final TElX509Certificate Cert );
	}

	public TSBCAdESCertValidatorPreparedEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCAdESCertValidatorPreparedEvent(TMethod meth) { super(meth); }
	public TSBCAdESCertValidatorPreparedEvent() { super(); }
	/**
	 * The dispatched result is cast to TElX509CertificateValidator, so a handler returning any
	 * other type fails here with a ClassCastException.
	 */
	public  TElX509CertificateValidator invoke(TObject Sender , TElX509CertificateValidator CertValidator , final TElX509Certificate Cert ) { TElX509CertificateValidator result=null;Object[] args = new Object[3]; args[0]= Sender;args[1]= CertValidator;args[2]= Cert;result = (TElX509CertificateValidator)this.invokeObjectFunc(args); return result; }
	/**
	 * The name string and class list must match Callback's method exactly for the binding to
	 * succeed.
	 */
	public TSBCAdESCertValidatorPreparedEvent(Callback callback) { super(callback,"tsbcAdESCertValidatorPreparedEventCallback",new Class[] {TObject.class,TElX509CertificateValidator.class,TElX509Certificate.class}); } 
}
