package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback is invoked to find out whether a certificate is trusted.

@param Sender  Sender is the object that receives the callback.
@param Cert  is certificate in question.
@param Trusted  indicates whether this certificate is trusted.<br> */
public final class TSBCMSCertificateTrustedEvent extends FpcBaseProcVarType {
  public TSBCMSCertificateTrustedEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBCMSCertificateTrustedEvent(TMethod meth) {
    super(meth);
  }

  public TSBCMSCertificateTrustedEvent() {
    super();
  }

  /**
   * The order of args must match the Class array built in the Callback constructor, since the
   * handler is bound by those parameter types. Trusted is passed as a TSBBoolean holder so the
   * handler can set the answer in place.
   */
  public final void invoke(TObject Sender, TElX509Certificate Cert, TSBBoolean Trusted) {
    Object[] args;
    args = new Object[3];
    args[0] = Sender;
    args[1] = Cert;
    args[2] = Trusted;
    this.invokeObjectFunc(args);
  }

  /**
   * Binds intf's method by name and parameter types, then copies the resulting method reference
   * into this instance.
   */
  public TSBCMSCertificateTrustedEvent(Callback intf) {
    Class[] types;
    types = new Class[3];
    types[0] = TObject.class;
    types[1] = TElX509Certificate.class;
    types[2] = TSBBoolean.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbcmsCertificateTrustedEventCallback", types).method.fpcDeepCopy(super.method);
  }

  /**
   * Implement this to receive the event; the method name must stay as written, because the
   * constructor binds it by that string.
   */
  public static interface Callback {
    void tsbcmsCertificateTrustedEventCallback(TObject Sender, TElX509Certificate Cert, TSBBoolean Trusted);

  }

}
