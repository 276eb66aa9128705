/*
 * Wraps a method reference with the slot-event signature (sender, slot ID) so it can be stored,
 * copied and called. invoke boxes both arguments into an array and passes them to the bound
 * method.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSlotEventMonitoringThreadEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tElSlotEventMonitoringThreadEventCallback(TObject Sender, int SlotID);
	}

	public TElSlotEventMonitoringThreadEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TElSlotEventMonitoringThreadEvent(TMethod meth)
	{
		super(meth);
	}

	public TElSlotEventMonitoringThreadEvent()
	{
	}

	public void invoke(TObject Sender, int SlotID)
	{
		Object[] args = new Object[] { Sender, SlotID };

		invokeObjectFunc(args);
	}

	/**
	 * Binds to the interface's single method by its exact name and parameter types, so renaming
	 * that method breaks the binding.
	 */
	public TElSlotEventMonitoringThreadEvent(Callback intf)
	{
		super(intf,
				"tElSlotEventMonitoringThreadEventCallback",
				new Class[] { TObject.class,
						  int.class });
	}
}
