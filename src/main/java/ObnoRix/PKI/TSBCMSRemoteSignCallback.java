package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
Callback procedure used for external signing of the digest.

@param Sender  Sender is the object that receives the callback.
@param Param  an application-specified parameter that will be passed to the callback procedure.
@param Hash  is the digest to be signed externally.
@return  must return True if the signing operation was successful. Otherwise it must return False.
@param SignedHash  must receive the signed hash value.<br> */
public final class TSBCMSRemoteSignCallback extends FpcBaseProcVarType {
  public TSBCMSRemoteSignCallback(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBCMSRemoteSignCallback(TMethod meth) {
    super(meth);
  }

  public TSBCMSRemoteSignCallback() {
    super();
  }

  /**
   * SignedHash is a one-element-style holder array, so the handler can supply a new byte array
   * through SignedHash[0]. Unboxing the result throws NullPointerException if the handler returns
   * null.
   */
  public final boolean invoke(TObject Sender, TObject Param, byte[] Hash, byte[][] SignedHash) {
    boolean result;
    Object[] args;
    result = false;
    args = new Object[4];
    args[0] = Sender;
    args[1] = Param;
    args[2] = Hash;
    args[3] = SignedHash;
    result = (Boolean)this.invokeObjectFunc(args);
    return result;
  }

  /**
   * The types array uses byte[][] for SignedHash; changing it to byte[] would stop the interface
   * method from binding.
   */
  public TSBCMSRemoteSignCallback(Callback intf) {
    Class[] types;
    types = new Class[4];
    types[0] = TObject.class;
    types[1] = TObject.class;
    types[2] = byte[].class;
    types[3] = byte[][].class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbcmsRemoteSignCallbackCallback", types).method.fpcDeepCopy(super.method);
  }

  /**
   * Return false to report that external signing failed.
   */
  public static interface Callback {
    boolean tsbcmsRemoteSignCallbackCallback(TObject Sender, TObject Param, byte[] Hash, byte[][] SignedHash);

  }

}
