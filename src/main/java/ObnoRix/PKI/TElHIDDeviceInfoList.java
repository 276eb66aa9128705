/*
 * Holds TElHIDDeviceInfo entries in a list; delete, clear and Destroy free the entries they
 * remove.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public 
class TElHIDDeviceInfoList extends TObject
{
	protected ArrayList FInfos = new ArrayList();

	public final 
	int getCount()
	{
		int result = 0;
		result = FInfos.getCount();
		return result;
	}

	protected final 
	TElHIDDeviceInfo getDeviceInfo(int Index)
	{
		TElHIDDeviceInfo result = null;
		// Valid indexes are 0 to getCount()-1; any other index raises EElHIDError 149509 with the
		// index in its message.
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElHIDError(149509, "Index out of bounds (%d).", Index);
		}
		result = (TElHIDDeviceInfo)FInfos.getItem(Index);
		return result;
	}

	public 
	void Destroy()
	{
		clear();
		Object[] infos = {FInfos};
		SBUtils.freeAndNil(infos);
		FInfos = (ArrayList)infos[0];
		super.Destroy();
	}

	public final 
	int add(TElHIDDeviceInfo AInfo)
	{
		int result = 0;
		// A null info is not stored, and -1 is returned instead of an index.
		if (AInfo == null)
		{
			result = -1;
		}
		else
		{
			result = FInfos.add(AInfo);
		}
		return result;
	}

	public final 
	void insert(int Index, TElHIDDeviceInfo AInfo)
	{
		// Unlike add and delete, insert does no null or range check of its own.
		FInfos.insert(Index, AInfo);
	}

	public final 
	void delete(int Index)
	{
		if (Index < 0 || getCount() <= Index)
		{
			throw new EElHIDError(149509, "Index out of bounds (%d).", Index);
		}
		((TElHIDDeviceInfo)FInfos.getItem(Index)).Free();
		FInfos.removeAt(Index);
	}

	public final 
	void clear()
	{
		int LHighIndex;
		int I = 0;
		// Every entry is freed and set to null before the backing list is emptied.
		LHighIndex = FInfos.getCount() - 1;
		if (LHighIndex >= 0)
		{
			I = 0;
			do
			{
				((TElHIDDeviceInfo)FInfos.getItem(I)).Free();
				FInfos.setItem(I, null);
				I++;
			}			while (I <= LHighIndex);  
		}
		((java.util.ArrayList)FInfos).clear();
	}

	public final 
	TElHIDDeviceInfo tElHIDDeviceInfoList$DeviceInfos$public$getter$86(int Index)
	{
		TElHIDDeviceInfo result = null;
		result = getDeviceInfo(Index);
		return result;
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
