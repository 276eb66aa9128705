package ObnoRix.PKI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
This callback is invoked when an item associated with a signature is validated.

@param Sender  Sender is the object that receives the callback.
@param ItemType  specifies the type of item validated.
@param Item  is the item validated.
@param Valid  indicates whether the item is valid.<br> */
public final class TSBCMSItemValidatedEvent extends FpcBaseProcVarType {
  public TSBCMSItemValidatedEvent(Object inst, String methodName, Class[] argTypes) {
    super(inst, methodName, argTypes);
  }

  public TSBCMSItemValidatedEvent(TMethod meth) {
    super(meth);
  }

  public TSBCMSItemValidatedEvent() {
    super();
  }

  /**
   * Argument order must match the types array in the Callback constructor. Valid is a TSBBoolean
   * holder the handler can write to, and Item is typed only as TObject, so its concrete class is
   * left to ItemType.
   */
  public final void invoke(TObject Sender, TSBCMSItemType ItemType, TObject Item, TSBBoolean Valid) {
    Object[] args;
    args = new Object[4];
    args[0] = Sender;
    args[1] = ItemType;
    args[2] = Item;
    args[3] = Valid;
    this.invokeObjectFunc(args);
  }

  /**
   * Binds the handler by name and these four parameter types; a mismatch with the Callback
   * signature would prevent binding.
   */
  public TSBCMSItemValidatedEvent(Callback intf) {
    Class[] types;
    types = new Class[4];
    types[0] = TObject.class;
    types[1] = TSBCMSItemType.class;
    types[2] = TObject.class;
    types[3] = TSBBoolean.class;
    // bind the interface method and copy its method reference into this instance
    new FpcBaseProcVarType(intf, "tsbcmsItemValidatedEventCallback", types).method.fpcDeepCopy(super.method);
  }

  public static interface Callback {
    void tsbcmsItemValidatedEventCallback(TObject Sender, TSBCMSItemType ItemType, TObject Item, TSBBoolean Valid);

  }

}
