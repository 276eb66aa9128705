/*
 * Keeps an ordered list of registration requests and owns them: delete and clear free each request
 * they remove, and Destroy clears the list before freeing the list itself. Lookup and delete check
 * the index against the current count and raise a U2F error with code 141313 when it is out of
 * range.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElU2FJSRegisterRequests extends TObject {
	public static void fpc_init_typed_consts_helper() {
	}
	public TElU2FJSRegisterRequests () {
		super();
		FRequests = new ArrayList();
	}
	protected ArrayList FRequests;

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * Returns the number of register requests.
	 */
    public final int getCount () 
	{
		int result = 0;
		int i = 0;
		result = this.FRequests.getCount();
		return result;
	}

    protected final TElU2FJSRegisterRequest getRegisterRequest (int Index) 
	{
		TElU2FJSRegisterRequest result = null;
		// Valid indexes run from 0 to count minus one, so with two entries index 2 fails because 2
		// <= 2.
		if (Index < 0 || this.getCount() <= Index)
		{
			throw new EElU2FError(141313, "Index out of bounds (%d).", Index);
		}
					result = (TElU2FJSRegisterRequest) this.FRequests.getItem(Index);
		return result;
	}

    @Override
	public void Destroy () 
	{
		this.clear();
		Object[] TempDynArray_1 = new Object[1];
		TempDynArray_1[0] = this.FRequests;
		SBUtils.freeAndNil(TempDynArray_1);
this.FRequests = (ArrayList)TempDynArray_1[0];
		super.Destroy();
	}

	public final int add (TElU2FJSRegisterRequest ARequest) 
	{
		int result = 0;
		// A null request is not stored and yields -1 instead of the list's result.
		if (ARequest == null)
		{
			result = -1;
		}
		else
		{
			result = this.FRequests.add(ARequest);
		}
		return result;
	}

	public final void insert (int Index, TElU2FJSRegisterRequest ARequest) 
	{
		// Unlike add and delete, this does no null or range check.
		this.FRequests.insert(Index, ARequest);
	}

	public final void delete (int Index) 
	{
		if (Index < 0 || this.getCount() <= Index)
		{
			throw new EElU2FError(141313, "Index out of bounds (%d).", Index);
		}
		((TElU2FJSRegisterRequest)this.FRequests.getItem(Index)).Free();
		this.FRequests.removeAt(Index);
	}

	public final void clear () 
	{
		// On an empty list Num is -1, so the loop is skipped. With three entries, i visits 0, 1
		// and 2, and the loop stops when 2 > 2 fails.
		int Num = this.FRequests.getCount() - 1;
		int i = 0;
		if (Num >= i)
		{
			do
			{
				((TElU2FJSRegisterRequest)this.FRequests.getItem(i)).Free();
							this.FRequests.setItem(i, null);
			} while (Num > i++);
		}
					((java.util.ArrayList)this.FRequests).clear();
	}

	/**
	 * Provides indexed access to the register requests.
	 */
	public final TElU2FJSRegisterRequest getRegisterRequestAt (int Index) 
	{
		TElU2FJSRegisterRequest result = null;
		result = this.getRegisterRequest(Index);
		return result;
	}
}
