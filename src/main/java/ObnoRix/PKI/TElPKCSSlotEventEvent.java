/*
 * Wraps a slot event handler that takes the sender and the affected slot, and forwards each invoke
 * to the bound method or Callback implementation.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElPKCSSlotEventEvent extends FpcBaseProcVarType
{
  /**
   * The arguments are packed as Sender then Slot, the order the target method must accept.
   */
  public final void invoke( TObject Sender,  TElPKCS11SlotInfo Slot) { Object[] stackArgs = new Object[]{Sender, Slot}; invokeObjectFunc(stackArgs); }
  public TElPKCSSlotEventEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
  public TElPKCSSlotEventEvent(TMethod meth){super(meth);}
  public TElPKCSSlotEventEvent(){super();}

  /** Callback interface for implementing the event handler */
  public interface Callback {
    void tElPKCSSlotEventEventCallback( TObject Sender,  TElPKCS11SlotInfo Slot);
  }

  /** Constructs event object from callback interface implementer */
  public TElPKCSSlotEventEvent(Callback __intf) {
    // Binding is by this method name and these two parameter types, so renaming the Callback
    // method breaks the lookup.
    super(__intf, "tElPKCSSlotEventEventCallback", new Class[]{TObject.class, TElPKCS11SlotInfo.class});
  }
}
