package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCertStorage;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback is invoked when searching for signing certificates.

@param Sender  Sender is the object that receives the callback.
@return  a certificate storage in which OCSP signing certificates will be looked for.<br> */
public final class TSBOCSPSigningCertificatesNeededEvent extends FpcBaseProcVarType {
  public TSBOCSPSigningCertificatesNeededEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBOCSPSigningCertificatesNeededEvent(TMethod meth) {
    super(meth);
  }

  public TSBOCSPSigningCertificatesNeededEvent() {
    super();
  }

  /**
   * The only argument is Sender. A null return is passed through as null, and any other
   * non-storage object fails the cast.
   */
  public final TElCustomCertStorage invoke(TObject Sender) {
    TElCustomCertStorage result;
    Object[] args;
    result = null;
    args = new Object[1];
    args[0] = Sender;
    result = (TElCustomCertStorage)this.invokeObjectFunc(args);
    return result;
  }

  /**
   * Binds a one-parameter handler; the types array must match the single TObject parameter of the
   * Callback method.
   */
  public TSBOCSPSigningCertificatesNeededEvent(Callback intf) {
    Class[] types;
    types = new Class[1];
    types[0] = TObject.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbocspSigningCertificatesNeededEventCallback", types).method.fpcDeepCopy(super.method);
  }

  public static interface Callback {
    TElCustomCertStorage tsbocspSigningCertificatesNeededEventCallback(TObject Sender);

  }

}
