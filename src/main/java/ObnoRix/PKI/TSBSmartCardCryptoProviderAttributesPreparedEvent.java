package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCryptoKey;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback is invoked by the crypto provider when attributes for the key objects are prepared.

@param Sender  Sender is the object that receives the callback.
@param CryptoKey  is the key for which the attributes are prepared.
@param Operation  is the operation performed on the key.<br> */
public final class TSBSmartCardCryptoProviderAttributesPreparedEvent extends FpcBaseProcVarType {
  public TSBSmartCardCryptoProviderAttributesPreparedEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBSmartCardCryptoProviderAttributesPreparedEvent(TMethod meth) {
    super(meth);
  }

  public TSBSmartCardCryptoProviderAttributesPreparedEvent() {
    super();
  }

  /**
   * Unlike the PKCS#11 variant, no attribute lists are passed, so the handler can observe the key
   * and operation but gets no list to extend.
   */
  public final void invoke(TObject Sender, TElCustomCryptoKey CryptoKey, TSBSmartCardCryptoObjectOperation Operation) {
    Object[] args;
    args = new Object[3];
    args[0] = Sender;
    args[1] = CryptoKey;
    args[2] = Operation;
    this.invokeObjectFunc(args);
  }

  /**
   * Binds by name and these three types; the Operation type is the smart-card enum, not the
   * PKCS#11 one.
   */
  public TSBSmartCardCryptoProviderAttributesPreparedEvent(Callback intf) {
    Class[] types;
    types = new Class[3];
    types[0] = TObject.class;
    types[1] = TElCustomCryptoKey.class;
    types[2] = TSBSmartCardCryptoObjectOperation.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbSmartCardCryptoProviderAttributesPreparedEventCallback", types).method.fpcDeepCopy(super.method);
  }

  public static interface Callback {
    void tsbSmartCardCryptoProviderAttributesPreparedEventCallback(TObject Sender, TElCustomCryptoKey CryptoKey, TSBSmartCardCryptoObjectOperation Operation);

  }

}
