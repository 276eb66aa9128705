/*
 * Watches a PKCS#11 module for slot changes on its own thread and reports each change through a
 * settable event handler. execute loops until the thread is terminated. It either asks
 * c_WaitForSlotEvent on the module's library handle or, when polling is chosen, refreshes every
 * slot and compares token presence before and after. Each detected change stores the slot ID in
 * FLastSlotID and then calls slotIDEvent, which passes that value to the handler on this same
 * thread. The module must be set before the thread runs, because both paths dereference it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElThread;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * This class provides a generic PKCS#11 slot event monitoring thread that can be used to detect slot events in a multithreaded fashion.
 */
public class TElSlotEventMonitoringThread extends TElThread
{
	protected TElPKCS11Module FModule;
	protected TElSlotEventMonitoringThreadEvent FOnSlotEvent = new TElSlotEventMonitoringThreadEvent();
	protected boolean FUseGetSlotInfo;
	protected int FDelay;
	protected int FLastSlotID;
	protected boolean FSynchronizeGUI;

	static
	{
		fpc_init_typed_consts_helper();
	}

	protected void execute()
	{
		long SlotID = 0L;
		
		boolean OldValue = false;

		while (!getTerminated())
		{
			if (!FUseGetSlotInfo)
			{
				SlotID = 0;
				long[] slotIDs = new long[]{SlotID};
				// Flag value 1 is passed, and the one-element array receives the reported slot ID.
				long rv = SBPKCS11Base.c_WaitForSlotEvent(FModule.getHLib(), 1, slotIDs, 0);
				SlotID = slotIDs[0];
				// 0 is CKR_OK
				if (rv != 0)
				{
					// A failed call pauses 500 ms before retrying, so this path never uses FDelay.
					SBThreading.sleep(500);
					continue;
				}

				// if the rv is succeeded then
				FLastSlotID = (int)SlotID;
				slotIDEvent();
			}
			else
			{
				try
				{
					
					// For each slot, token presence is read, the slot is refreshed, and presence
					// is read again. Only a flip in either direction fires the event, so a token
					// swapped for another between two polls goes unseen.
					for (int i= 0, _to = FModule.getSlotCount() - 1; i <= _to; i++)
					{
						OldValue = FModule.getSlot(i).getTokenPresent();
						FModule.getSlot(i).refreshSlot();
						if (FModule.getSlot(i).getTokenPresent() != OldValue)
						{
							FLastSlotID = (int)FModule.getSlot(i).getSlotID();
							slotIDEvent();
						}
					}
				}
				catch (Exception e)
				{
					// The handler decides whether the exception is rethrown, which ends the loop.
					// Otherwise the rest of this scan is skipped and retried after the delay.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
				}
				// Polling interval in milliseconds, for example 1000 when built by the no-module
				// constructor.
				SBThreading.sleep(FDelay);
			}
		}
	}
	
	protected final void slotIDEvent()
	{
		// With no handler bound the change is dropped, but FLastSlotID still holds the slot ID.
		if (FOnSlotEvent.method.code != null)
			FOnSlotEvent.invoke(this, FLastSlotID);
	}
	
	/**
	 * This is the constructor for this class accepting PKCS#11 module as a parameter.
	 */
	public TElSlotEventMonitoringThread(TElPKCS11Module __pKCS11Module, boolean __synchronizeGUI, boolean __useGetSlotInfo, int __delay)
	{
		super(true);
		
		FModule = __pKCS11Module;
		FSynchronizeGUI = __synchronizeGUI;
		FUseGetSlotInfo = __useGetSlotInfo;
		FDelay = __delay;
	}
	
	/**
	 * This is a constructor for this class.
	 */
	public TElSlotEventMonitoringThread(boolean __createSuspended)
	{
		// Leaves the module null, so execute cannot run until FModule is assigned.
		super(true);
		FModule = null;
		FSynchronizeGUI = false;
		FUseGetSlotInfo = false;
		FDelay = 1000;
	}
	
	public TElSlotEventMonitoringThreadEvent getOnSlotEvent()
	{
		// Returns a copy, so changing the returned object does not alter the handler this thread
		// fires.
		TElSlotEventMonitoringThreadEvent result = new TElSlotEventMonitoringThreadEvent();
		FOnSlotEvent.fpcDeepCopy(result);
		return result;
	}

	public void setOnSlotEvent(TElSlotEventMonitoringThreadEvent value)
	{
		// Copies into the held event instead of keeping the reference, so value must not be null.
		value.fpcDeepCopy(FOnSlotEvent);
	}

	public TElSlotEventMonitoringThread()
	{
	}

	public static TElSlotEventMonitoringThread create__fpcvirtualclassmethod__(Class<? extends TElSlotEventMonitoringThread> c, boolean __createSuspended)
	{
		// Ignores c and always builds this exact class.
		TElSlotEventMonitoringThread result = new TElSlotEventMonitoringThread(__createSuspended);
		return result;
	}

	// dispatches to create__fpcvirtualclassmethod__ of the given class by name
	public static TElSlotEventMonitoringThread create(Class<? extends TElSlotEventMonitoringThread> c, boolean __createSuspended)
	{
		VirtualCreateInvoker invoker = new VirtualCreateInvoker();
		// Binds an invoker to c's create__fpcvirtualclassmethod__ by name and parameter types,
		// then copies it into invoker before the call.
		new VirtualCreateInvoker(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, boolean.class }).fpcDeepCopy(invoker);
		TElSlotEventMonitoringThread result = invoker.invoke(__createSuspended);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class VirtualCreateInvoker extends FpcBaseProcVarType
	{
		public VirtualCreateInvoker(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateInvoker(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateInvoker()
		{
		}

		public final TElSlotEventMonitoringThread invoke(boolean __createSuspended)
		{
			Object[] args = new Object[] { __createSuspended };

			return (TElSlotEventMonitoringThread)invokeObjectFunc(args);
		}
	}

}
