/*
 * Adapts a handler to a boolean test on one smart-card object, typed as plain TObject, with its
 * type bytes, an associated object, data and parameters. The handler is bound by instance and
 * method name, a TMethod or a Callback; invoke packs the six arguments and returns the handler's
 * Boolean.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSmartCardConditionalListFunc extends FpcBaseProcVarType {
  public TSBSmartCardConditionalListFunc(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBSmartCardConditionalListFunc(TMethod meth) {
    super(meth);
  }

  public TSBSmartCardConditionalListFunc() {
    super();
  }

  public final boolean invoke(TObject Sender, TObject Obj, byte[] ObjType, TObject AssociatedWithObj, TSBObject Data, TElCPParameters Pars) {
    boolean result;
    Object[] args;
    result = false;
    // the handler receives a copy of Data
    TSBObject tempdata = new TSBObject();
    // Data must not be null; tempdata, not the caller's object, is passed on.
    Data.fpcDeepCopy(tempdata);
    args = new Object[6];
    args[0] = Sender;
    args[1] = Obj;
    args[2] = ObjType;
    args[3] = AssociatedWithObj;
    args[4] = tempdata;
    args[5] = Pars;
    // The Object result is cast to Boolean and unboxed.
    result = (Boolean)this.invokeObjectFunc(args);
    return result;
  }

  public TSBSmartCardConditionalListFunc(Callback intf) {
    Class[] types;
    // Obj and AssociatedWithObj are registered as plain TObject; keep this order and the name
    // string matching the Callback method.
    types = new Class[6];
    types[0] = TObject.class;
    types[1] = TObject.class;
    types[2] = byte[].class;
    types[3] = TObject.class;
    types[4] = TSBObject.class;
    types[5] = TElCPParameters.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbSmartCardConditionalListFuncCallback", types).method.fpcDeepCopy(super.method);
  }

  public static interface Callback {
    boolean tsbSmartCardConditionalListFuncCallback(TObject Sender, TObject Obj, byte[] ObjType, TObject AssociatedWithObj, TSBObject Data, TElCPParameters Pars);

  }

}
