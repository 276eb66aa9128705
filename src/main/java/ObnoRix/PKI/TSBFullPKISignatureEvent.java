package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback is called when a particular signature in the CMS object is being verified. It allows accepting or rejecting
the signature.

@param Sender  Sender is the object that receives the callback.
@return  True to accept the signature, False to reject it.
@param Signature  is the signature in question.<br> */
public final class TSBFullPKISignatureEvent extends FpcBaseProcVarType {
  public TSBFullPKISignatureEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBFullPKISignatureEvent(TMethod meth) {
    super(meth);
  }

  public TSBFullPKISignatureEvent() {
    super();
  }

  /**
   * The result is unboxed from the handler's return value, so a null return would throw
   * NullPointerException rather than count as rejection.
   */
  public final boolean invoke(TObject Sender, TElCMSSignature Signature) {
    boolean result;
    Object[] args;
    result = false;
    args = new Object[2];
    args[0] = Sender;
    args[1] = Signature;
    result = (Boolean)this.invokeObjectFunc(args);
    return result;
  }

  /**
   * Binds the handler by name with exactly two parameter types, Sender and Signature.
   */
  public TSBFullPKISignatureEvent(Callback intf) {
    Class[] types;
    types = new Class[2];
    types[0] = TObject.class;
    types[1] = TElCMSSignature.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbFullPKISignatureEventCallback", types).method.fpcDeepCopy(super.method);
  }

  /**
   * Return true to accept the signature and false to reject it.
   */
  public static interface Callback {
    boolean tsbFullPKISignatureEventCallback(TObject Sender, TElCMSSignature Signature);

  }

}
