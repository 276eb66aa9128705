/*
 * Pairs a native handle with an OVERLAPPED structure that is created in the constructor and freed
 * in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$OVERLAPPED;

import org.freepascal.rtl.TObject;

class TElHIDDeviceObject extends TObject
{
	public long Handle;
	public JNI$OVERLAPPED Overlapped;

	public 
	TElHIDDeviceObject()
	{
		super();
		Overlapped = new JNI$OVERLAPPED();
	}

	public 
	void Destroy()
	{
		Overlapped.free();
		super.Destroy();
	}

	public static 
	void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
	
}
