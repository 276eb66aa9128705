package ObnoRix.PKI;

import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback allows for supplying a requested OCSP response to the verification engine.

@param Sender  Sender is the object that receives the callback.
@param ID  is an ID object corresponding to the OCSP response in question.
@param Cert  is the certificate for which the matching OCSP response is searched for.
@return  the requested OCSP response.<br> */
public final class TSBCMSOCSPResponseNeededEvent extends FpcBaseProcVarType {
  public TSBCMSOCSPResponseNeededEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBCMSOCSPResponseNeededEvent(TMethod meth) {
    super(meth);
  }

  public TSBCMSOCSPResponseNeededEvent() {
    super();
  }

  /**
   * Returns null when the handler returns null. The cast fails with ClassCastException if the
   * handler returns something other than a TElOCSPResponse.
   */
  public final TElOCSPResponse invoke(TObject Sender, TElCMSOCSPResponsesID ID, TElX509Certificate Cert) {
    TElOCSPResponse result;
    Object[] args;
    result = null;
    args = new Object[3];
    args[0] = Sender;
    args[1] = ID;
    args[2] = Cert;
    result = (TElOCSPResponse)this.invokeObjectFunc(args);
    return result;
  }

  /**
   * The method name string is case-sensitive and must match the Callback method exactly, including
   * its lowercase "ocsp".
   */
  public TSBCMSOCSPResponseNeededEvent(Callback intf) {
    Class[] types;
    types = new Class[3];
    types[0] = TObject.class;
    types[1] = TElCMSOCSPResponsesID.class;
    types[2] = TElX509Certificate.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbcmsocspResponseNeededEventCallback", types).method.fpcDeepCopy(super.method);
  }

  /**
   * The returned response is handed back to the caller of invoke unchanged.
   */
  public static interface Callback {
    TElOCSPResponse tsbcmsocspResponseNeededEventCallback(TObject Sender, TElCMSOCSPResponsesID ID, TElX509Certificate Cert);

  }

}
