/*
 * Wraps a method pointer that receives a sender, a certificate validator, a certificate, its
 * TSBCertificateValidity and an int reason code, with no result. invoke boxes the arguments into
 * an Object array in Callback's order and dispatches through invokeObjectFunc.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public   final class TSBCAdESCertValidatorFinishedEvent extends  FpcBaseProcVarType 
{
	public static interface Callback
	{
		public void tsbcAdESCertValidatorFinishedEventCallback(TObject Sender ,
                TElX509CertificateValidator CertValidator ,
                final TElX509Certificate Cert ,
                final TSBCertificateValidity Validity ,
                int Reason );
	}

	public TSBCAdESCertValidatorFinishedEvent(Object inst, String methodName, Class[] parameterTypes )
	{
		super(inst,methodName,parameterTypes);
	}
	public TSBCAdESCertValidatorFinishedEvent(TMethod meth) { super(meth); }
	public TSBCAdESCertValidatorFinishedEvent() { super(); }
	/**
	 * Reason is boxed to Integer because the argument array holds objects; the binding below
	 * declares it as primitive int.
	 */
	public  void invoke(TObject Sender , TElX509CertificateValidator CertValidator , final TElX509Certificate Cert , final TSBCertificateValidity Validity , int Reason ) { Object[] args = new Object[5]; args[0]= Sender;args[1]= CertValidator;args[2]= Cert;args[3]= Validity;args[4]= (Integer)Reason;this.invokeObjectFunc(args); }
	/**
	 * Integer.TYPE stands for primitive int, matching the int Reason parameter; Integer.class
	 * would not match the interface method.
	 */
	public TSBCAdESCertValidatorFinishedEvent(Callback callback) { super(callback,"tsbcAdESCertValidatorFinishedEventCallback",new Class[] {TObject.class,TElX509CertificateValidator.class,TElX509Certificate.class,TSBCertificateValidity.class,Integer.TYPE}); } 
}
