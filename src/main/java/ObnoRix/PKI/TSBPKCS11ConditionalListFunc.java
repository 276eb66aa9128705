/*
 * Adapts a handler to a boolean test on one PKCS#11 object with its type bytes, an associated
 * object, data and parameters. The handler is bound by instance and method name, a TMethod or a
 * Callback; invoke packs the six arguments and returns the handler's Boolean.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPKCS11ConditionalListFunc extends FpcBaseProcVarType {
  public TSBPKCS11ConditionalListFunc(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBPKCS11ConditionalListFunc(TMethod meth) {
    super(meth);
  }

  public TSBPKCS11ConditionalListFunc() {
    super();
  }

  public final boolean invoke(TObject Sender, TElPKCS11Object Obj, byte[] ObjType, TElPKCS11Object AssociatedWithObj, TSBObject Data, TElCPParameters Pars) {
    boolean result;
    Object[] args;
    result = false;
    // the handler receives a copy of Data
    TSBObject tempdata = new TSBObject();
    // Data must not be null; the handler gets tempdata, never the caller's Data object.
    Data.fpcDeepCopy(tempdata);
    args = new Object[6];
    args[0] = Sender;
    args[1] = Obj;
    args[2] = ObjType;
    args[3] = AssociatedWithObj;
    args[4] = tempdata;
    args[5] = Pars;
    // The handler's Object result is cast to Boolean and unboxed.
    result = (Boolean)this.invokeObjectFunc(args);
    return result;
  }

  public TSBPKCS11ConditionalListFunc(Callback intf) {
    Class[] types;
    // Order matches args in invoke and the Callback method's parameters; keep the name string and
    // these six classes in step.
    types = new Class[6];
    types[0] = TObject.class;
    types[1] = TElPKCS11Object.class;
    types[2] = byte[].class;
    types[3] = TElPKCS11Object.class;
    types[4] = TSBObject.class;
    types[5] = TElCPParameters.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbpkcs11ConditionalListFuncCallback", types).method.fpcDeepCopy(super.method);
  }

  public static interface Callback {
    boolean tsbpkcs11ConditionalListFuncCallback(TObject Sender, TElPKCS11Object Obj, byte[] ObjType, TElPKCS11Object AssociatedWithObj, TSBObject Data, TElCPParameters Pars);

  }

}
