package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCryptoKey;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback is invoked by the crypto provider when attributes for the key objects are prepared.
The event handler may add attributes to PubSet and PrivSet.

@param Sender  Sender is the object that receives the callback.
@param CryptoKey  is the key for which the attributes are prepared.
@param Operation  is the operation performed on the key.
@param PubSet  is the list of attributes for the public key object. The event handler may add attributes to PubSet.
@param PrivSet  is the list of attributes for the private key object. The event handler may add attributes to
PrivSet.<br> */
public final class TSBPKCS11CryptoProviderAttributesPreparedEvent extends FpcBaseProcVarType {
  public TSBPKCS11CryptoProviderAttributesPreparedEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBPKCS11CryptoProviderAttributesPreparedEvent(TMethod meth) {
    super(meth);
  }

  public TSBPKCS11CryptoProviderAttributesPreparedEvent() {
    super();
  }

  /**
   * The handler is expected to add attributes to PubSet and PrivSet. Because the same list objects
   * are passed rather than copies, whatever it adds is visible to the caller after invoke returns.
   */
  public final void invoke(TObject Sender, TElCustomCryptoKey CryptoKey, TSBPKCS11CryptoObjectOperation Operation, TElPKCS11AttributeList PubSet, TElPKCS11AttributeList PrivSet) {
    Object[] args;
    args = new Object[5];
    args[0] = Sender;
    args[1] = CryptoKey;
    args[2] = Operation;
    args[3] = PubSet;
    args[4] = PrivSet;
    this.invokeObjectFunc(args);
  }

  /**
   * PubSet and PrivSet share the TElPKCS11AttributeList type, so swapping them still binds; only
   * their positions in args tell them apart.
   */
  public TSBPKCS11CryptoProviderAttributesPreparedEvent(Callback intf) {
    Class[] types;
    types = new Class[5];
    types[0] = TObject.class;
    types[1] = TElCustomCryptoKey.class;
    types[2] = TSBPKCS11CryptoObjectOperation.class;
    types[3] = TElPKCS11AttributeList.class;
    types[4] = TElPKCS11AttributeList.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbpkcs11CryptoProviderAttributesPreparedEventCallback", types).method.fpcDeepCopy(super.method);
  }

  /**
   * Implement to add extra attributes to the public or private key attribute lists before the key
   * objects are created or used.
   */
  public static interface Callback {
    void tsbpkcs11CryptoProviderAttributesPreparedEventCallback(TObject Sender, TElCustomCryptoKey CryptoKey, TSBPKCS11CryptoObjectOperation Operation, TElPKCS11AttributeList PubSet, TElPKCS11AttributeList PrivSet);

  }

}
