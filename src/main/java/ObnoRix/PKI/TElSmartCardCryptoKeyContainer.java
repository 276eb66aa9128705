/*
 * Abstract base for a smart-card key container that holds key and data objects and hands their
 * lifecycle to the owning crypto provider. `open` sets `FOpened` and `FReadOnly`, and
 * `checkOpened` guards most operations, so `open` must succeed first and `close` turns those
 * operations off again. Adding and generating keys or objects checks the algorithm or object type
 * and then passes the work to abstract or overridable hooks that subclasses supply. Release and
 * delete requests go to `FCryptoProvider`. Listing goes to `conditionallyListObjects` with a
 * callback bound by name to one of two condition functions. Creating, deleting and cloning
 * containers are unsupported, and property and attribute accessors only return defaults.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoKeyContainer;
import ObnoRix.Base.TElCustomCryptoObject;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBKeyContainerAccessMode;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElSmartCardCryptoKeyContainer extends TElCustomCryptoKeyContainer 
{

	/**
	 * Reports the container as persistent whatever its state.
	 */
	public boolean getIsPersistent()
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	
	/**
	 * False until `open` stores the caller's `ReadOnly` argument.
	 */
	public boolean getIsReadOnly()
	{
		boolean result = false;
		result = FReadOnly;
		return result;
	}
	
	
	/**
	 * Always reports instant access, whichever mode was passed to `open`.
	 */
	public TSBKeyContainerAccessMode getAccessMode()
	{
		TSBKeyContainerAccessMode result = TSBKeyContainerAccessMode.kcamDefault;
		result = TSBKeyContainerAccessMode.kcamInstant;
		return result;
	}
	
	
	/**
	 * Always throws, so a container of this kind can only be opened, never created.
	 */
	protected void createNew(boolean Persistent, String ID, TSBKeyContainerAccessMode AccessMode, TElCPParameters Params)
	{
		throw new EElSmartCardCryptoProviderError(88066, "Feature not available");
	}
	
	
	/**
	 * Only a null or empty ID is accepted; any other ID throws "not found". Access mode ordinals 0
	 * and 2 are let through, the same set `supportsAccessMode` approves. Any other ordinal throws
	 * before a flag changes. Example: an ID of "" with ordinal 2 sets `FOpened` to true and copies
	 * `ReadOnly`. Calling `open` again on an open container just sets the flags again.
	 */
	protected void open(String ID, TSBKeyContainerAccessMode AccessMode, boolean ReadOnly, TElCPParameters Params)
	{
		if ((ID == null ? 0 : ID.length()) == 0)
        {
            switch (AccessMode.fpcOrdinal())
            {
                case 0:
                case 2:
                {
                    break;
                }
                default:
                {
                    throw new EElSmartCardCryptoProviderError(88115, "Unsupported key container access mode");
                }
            }
            FOpened = true;
            FReadOnly = ReadOnly;
        }
        else
            throw new EElSmartCardCryptoProviderError(88114, "Key container not found");
	}
	
	
	/**
	 * Throws if the container is not open; afterwards every call that runs `checkOpened` throws
	 * until the container is reopened.
	 */
	protected void close(TElCPParameters Params)
	{
		checkOpened();
        FOpened = false;
	}
	
	
	/**
	 * Always throws; the container itself cannot be removed.
	 */
	protected void delete(TElCPParameters Params)
	{
		throw new EElSmartCardCryptoProviderError(88066, "Feature not available");		
	}
	
	
	/**
	 * `listKeys` calls this with an empty object type, and `listObjects` with the caller's object
	 * type. The short overloads of both pass a start of 0 and a count of -1. The callback built
	 * there is bound to one of the two condition functions below.
	 */
	protected abstract int  conditionallyListObjects(TElStringList HandleList, byte[] ObjectType, String AssociatedWithHandle, int StartIndex, int MaxCount, TSBSmartCardConditionalListFunc Func, TElCPParameters Params);
	
	/**
	 * Bound by name from `listKeys`; the `Class` array built there must match this parameter list
	 * exactly.
	 */
	protected abstract boolean keyObjectConditionFunc(TObject Sender, TObject Key, byte[] ObjectType, TObject Data, TSBObject Obj, TElCPParameters Params);
	
	/**
	 * Bound by name from `listObjects`; the `Class` array built there must match this parameter
	 * list exactly.
	 */
	protected abstract boolean nonKeyObjectConditionFunc(TObject Sender, TObject Key, byte[] ObjectType, TObject Data, TSBObject Obj, TElCPParameters Params);
	
	
	/**
	 * `Key` is a one-element in/out reference. The key must be a `TElSmartCardCryptoKey` whose
	 * `FKeyContainer` is this container, otherwise the method throws. The link is cleared before
	 * the provider releases the key, and whatever the provider leaves in the slot is copied back
	 * to the caller.
	 */
	public void releaseKey(TElCustomCryptoKey[] Key)
	{
		checkOpened();
        if ((!(Key[0] instanceof TElSmartCardCryptoKey)) || (((TElSmartCardCryptoKey)Key[0]).FKeyContainer != this))
            throw new EElSmartCardCryptoProviderError(88118, "Key does not originate from this key container object");
        ((TElSmartCardCryptoKey)Key[0]).FKeyContainer = null;
        // A fresh array lets the provider replace the reference; the next lines copy the result
        // back into the caller's array.
        TElCustomCryptoKey[] keys = new TElCustomCryptoKey[] { Key[0] };
        super.FCryptoProvider.releaseKey(keys); 
        Key[0] = keys[0];	
	}
	
	
	/**
	 * Called first by most operations; throws while `FOpened` is false.
	 */
	protected final void checkOpened()
	{
		if (!FOpened)
            throw new EElSmartCardCryptoProviderError(88116, "Container not opened");
	}
	
	
	/**
	 * `addKey` sends keys with symmetric algorithms here and returns the handle string it
	 * produces.
	 */
	protected abstract String addSymmetricKey(TElCustomCryptoKey Key, TElCPParameters Params);
	
	
	/**
	 * `addKeyPair` calls this directly once the container is open; the handles pass through the
	 * `TSBString` arguments.
	 */
	protected abstract void addPublicKeyPair(TElCustomCryptoKey PubKey, TElCustomCryptoKey PrivKey, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params);
	
	
	/**
	 * `addKey` sends keys with public-key algorithms here and returns the handle string it
	 * produces.
	 */
	protected abstract String addPublicKey(TElCustomCryptoKey Key, TElCPParameters Params);
	
	
	/**
	 * Reached only from `generateKey`, after the algorithm has been confirmed as symmetric.
	 */
	protected abstract String generateSymmetricKey(int Algorithm, int Bits, TElCPParameters Params);
	
	
	/**
	 * Reached only from `generateKeyPair`, after the algorithm has been confirmed as public-key.
	 */
	protected abstract void generatePublicKeyPair(int Algorithm, int Bits, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params);
	
	
	/**
	 * Default throws; certificate objects passed to `addObject` fail unless a subclass overrides
	 * this.
	 */
	protected String createCertificateObject(byte[] Data, int StartIndex, int Size, TElCPParameters Params)
	{
		String result = "";
		throw new EElSmartCardCryptoProviderError(88067, "Unsupported operation");
	}
	
	
	/**
	 * Default throws; data objects passed to `addObject` fail unless a subclass overrides this.
	 */
	protected String createDataObject(byte[] Data, int StartIndex, int Size, TElCPParameters Params)
	{
		String result = "";
		throw new EElSmartCardCryptoProviderError(88067, "Unsupported operation");
	}
	
	
	/**
	 * Keep this set of ordinals in step with the switch in `open`, which accepts the same two.
	 */
	public boolean supportsAccessMode(TSBKeyContainerAccessMode Mode)
	{
		boolean result = false;
		switch (Mode.fpcOrdinal())
        {
            case 0:
            case 2:
            {
                result = true;
                break;
            }
            default:
            {
                result = false;
                break;
            }
        }
		return result;
	}
	
	
	/**
	 * The symmetric test comes first, then the public-key test; an algorithm that is neither
	 * throws "Wrong key type".
	 */
	public String addKey(TElCustomCryptoKey Key, TElCPParameters Params)
	{
		String result = "";
		checkOpened();
        if (SBConstants.isSymmetricKeyAlgorithm(Key.getAlgorithm()))
            result = addSymmetricKey(Key, Params);
        else
            if (SBConstants.isPublicKeyAlgorithm(Key.getAlgorithm()))
                result = addPublicKey(Key, Params);
            else
                throw new EElSmartCardCryptoProviderError(88103, "Wrong key type");
		return result;
	}
	
	
	public void addKeyPair(TElCustomCryptoKey PubKey, TElCustomCryptoKey PrivKey, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params)
	{
		checkOpened();
        addPublicKeyPair(PubKey, PrivKey, PubKeyHandle, PrivKeyHandle, Params);
	}
	
	
	/**
	 * Only symmetric algorithms are accepted; public-key algorithms must go through
	 * `generateKeyPair`.
	 */
	public String generateKey(int Algorithm, int Bits, TElCPParameters Params)
	{
		String result = "";
		checkOpened();
		if (SBConstants.isSymmetricKeyAlgorithm(Algorithm))
			result = generateSymmetricKey(Algorithm, Bits, Params);
		else
            throw new EElSmartCardCryptoProviderError(88103, "Wrong key type");
		return result;
	}
	
	
	/**
	 * Only public-key algorithms are accepted; symmetric ones must go through `generateKey`.
	 */
	public void generateKeyPair(int Algorithm, int Bits, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params)
	{
		checkOpened();
		if (SBConstants.isPublicKeyAlgorithm(Algorithm))
            generatePublicKeyPair(Algorithm, Bits, PubKeyHandle, PrivKeyHandle, Params);	
		else
            throw new EElSmartCardCryptoProviderError(88103, "Wrong key type");
	}
	
	
	/**
	 * Unlike `releaseKey`, this does not check which container the key came from before the
	 * provider's `deleteKey` runs.
	 */
	public void removeKey(TElCustomCryptoKey Key, TElCPParameters Params)
	{
		checkOpened();
		TElCustomCryptoKey[] keys = new TElCustomCryptoKey[] { Key };
		super.FCryptoProvider.deleteKey(keys); 
        Key = keys[0];		
	}
	
	
	/**
	 * Resolves the handle with `acquireKey`, then deletes the resulting key through the provider.
	 */
	public void removeKey(String Handle, TElCPParameters Params)
	{
		TElCustomCryptoKey Key = null;
		checkOpened();
        Key = this.acquireKey(Handle, null);
        TElCustomCryptoKey[] keys = new TElCustomCryptoKey[] { Key };
        super.FCryptoProvider.deleteKey(keys); 
        Key = keys[0];
	}
	
	
	/**
	 * Convenience form that lists from index 0 with a count of -1.
	 */
	public int  listKeys(TElStringList HandleList, String AssociatedWithHandle, TElCPParameters Params)
	{
		int result = 0;
		result = listKeys(HandleList, AssociatedWithHandle, 0, -1, Params);
		return result;
	}
	
	
	public int  listKeys(TElStringList HandleList, String AssociatedWithHandle, int StartIndex, int MaxCount, TElCPParameters Params)
	{
		int result = 0;
		// An empty object type is passed, and the callback is bound to `keyObjectConditionFunc` by
		// its name and parameter types.
		result = conditionallyListObjects(HandleList, SBUtils.emptyArray(), AssociatedWithHandle, StartIndex, MaxCount, new TSBSmartCardConditionalListFunc(this, "keyObjectConditionFunc", new Class[] { TObject.class, TObject.class, byte[].class, TObject.class, TSBObject.class, TElCPParameters.class }), Params);
		return result;
	}
	
	
	/**
	 * Lists every key with an empty association filter, then acquires and removes each key by
	 * handle. The list is freed in the `finally` block even when listing throws.
	 */
	public void clearKeys()
	{
		TElStringList Lst = null;
		TElCustomCryptoKey Key = null;
		int I;
		checkOpened();
        Lst = new TElStringList();
        try
        {
            this.listKeys(Lst, "", null);
            for (I = 0; I <= Lst.getCount() - 1; I ++)
            {
                // failures on single keys are ignored so the rest still gets removed
                try
                {
                    Key = this.acquireKey(Lst.getString(I), null);
                    if (Key != null)
                        this.removeKey(Key, null);
                }
                catch (Throwable e)
                {
                    ;
                }
            }
        }
        finally
        {
            // `freeAndNil` takes a one-element array so it can null the reference, which is then
            // copied back.
            Object[] os = new Object[] { Lst };
            SBUtils.freeAndNil(os);
            Lst = (TElStringList) os[0];
        }
	}
	
	
	/**
	 * Same checks as `releaseKey`: the object must be a `TElSmartCardCryptoObject` whose container
	 * is this one. Its container link is cleared before the provider releases it.
	 */
	public void releaseObject(TElCustomCryptoObject[] Obj)
	{
		checkOpened();
        if ((!(Obj[0] instanceof TElSmartCardCryptoObject)) || (((TElSmartCardCryptoObject)Obj[0]).getKeyContainer() != this))
            throw new EElSmartCardCryptoProviderError(88121, "Object was not acquired from this container");
        ((TElSmartCardCryptoObject)Obj[0]).setKeyContainer(null);
        TElCustomCryptoObject[] objects = new TElCustomCryptoObject[] { Obj[0] };
        super.FCryptoProvider.releaseObject(objects); 
        Obj[0] = objects[0];		
	}
	
	
	/**
	 * Serialises the object into a memory stream, then passes the whole stream to the stream
	 * overload. The stream is freed in `finally`.
	 */
	public String addObject(TElCustomCryptoObject Obj, TElCPParameters Params)
	{
		String result = "";
		TElMemoryStream MS = null;
		checkOpened();
        MS = new TElMemoryStream();
        try
        {
            Obj.getData(MS);
            // Rewinding is required. Left at the end, a stream of size 40 would give the stream
            // overload min(40 - 40, 40) = 0 bytes to read.
            MS.setPosition(0L);
            result = addObject(Obj.getObjectType(), MS,  MS.getSize(),Params);
        }
        finally
        {
            Object[] os = new Object[] { MS };
            SBUtils.freeAndNil(os);
            MS = (TElMemoryStream) os[0];
        }
		return result;
	}
	
	
	/**
	 * Adds an object of the given type with no content: an empty array, offset 0, size 0.
	 */
	public String addObject(byte[] ObjectType, TElCPParameters Params)
	{
		String result = "";
		checkOpened();
        result = addObject(ObjectType, SBUtils.emptyArray(), 0, 0, Params);
		return result;
	}
	
	
	/**
	 * Compares the type bytes by content against the certificate and data types and sends each to
	 * its hook; any other type throws.
	 */
	@Override
	public String addObject(byte[] ObjectType, byte[] Data, int StartIndex, int Size, TElCPParameters Params)
	{
		String result = "";
		checkOpened();
        if (SBUtils.compareContent(ObjectType, TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_X509CERTIFICATE)))
            result = createCertificateObject(Data, StartIndex, Size, Params);
        else
            if (SBUtils.compareContent(ObjectType, TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_DATA)))
                result = createDataObject(Data, StartIndex, Size, Params);
            else
                throw new EElSmartCardCryptoProviderError(88123, "Unsupported object type");
		return result;
	}
	
	
	/**
	 * Does not call `checkOpened` itself; the byte-array overload it calls does. A negative
	 * `Count` means everything left in the stream, and a non-negative one is capped at what is
	 * left. Example: length 100, position 30, `Count` 200 gives 70, and `Count` -1 also gives 70.
	 */
	public String addObject(byte[] ObjectType, TElStream Stream, long Count, TElCPParameters Params)
	{
		String result = "";
		byte[] Buf = new byte[0];
        if (Count >= 0)
            Count = SBUtils.min(Stream.getLength() - Stream.getPosition(), Count);
        else
            Count = Stream.getLength() - Stream.getPosition();
        Buf = new byte[(int)Count]; 
        try
        {
            // The size passed on is the byte count `streamRead` reports, which may be less than
            // `Buf.length`.
            result = addObject(ObjectType, Buf, 0, SBStreams.streamRead(Stream, new byte[][] {Buf}, 0, Buf.length), Params);
        }
        finally
        {
            byte[][] bufRef = new byte[][] { Buf };
            // The buffer is released even if adding the object throws.
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
		return result;
	}
	
	
	/**
	 * Resolves the handle with `acquireObject`, then deletes the resulting object through the
	 * provider.
	 */
	public void removeObject(String Handle, TElCPParameters Params)
	{
		TElCustomCryptoObject Obj = null;
		checkOpened();
        Obj = this.acquireObject(Handle, null);
        TElCustomCryptoObject[] objects = new TElCustomCryptoObject[] { Obj };
        super.FCryptoProvider.deleteObject(objects); 
        Obj = objects[0];
	}
	
	
	/**
	 * Unlike `releaseObject`, this does not check which container the object came from.
	 */
	public void removeObject(TElCustomCryptoObject Obj, TElCPParameters Params)
	{
		checkOpened();
		TElCustomCryptoObject[] objects = new TElCustomCryptoObject[] { Obj };
        super.FCryptoProvider.deleteObject(objects); 
        Obj = objects[0];
	}
	
	
	/**
	 * Convenience form that lists from index 0 with a count of -1.
	 */
	public int  listObjects(TElStringList HandleList, byte[] ObjectType, String AssociatedWithHandle, TElCPParameters Params)
	{
		int result = 0;
		result = listObjects(HandleList, ObjectType, AssociatedWithHandle, 0, -1, Params);
		return result;
	}
	
	
	public int  listObjects(TElStringList HandleList, byte[] ObjectType, String AssociatedWithHandle, int StartIndex, int MaxCount, TElCPParameters Params)
	{
		int result = 0;
		// The callback is bound to `nonKeyObjectConditionFunc` by its name and parameter types, so
		// keys are filtered out here.
		result = conditionallyListObjects(HandleList, ObjectType, AssociatedWithHandle, StartIndex, MaxCount, new TSBSmartCardConditionalListFunc(this, "nonKeyObjectConditionFunc", new Class[] { TObject.class, TObject.class, byte[].class, TObject.class, TSBObject.class, TElCPParameters.class }), Params);
		return result;
	}
	
	
	/**
	 * Lists every object of any type with an empty association filter, then acquires and removes
	 * each object by handle. The list is freed even if listing throws.
	 */
	public void clearObjects()
	{
		TElStringList Lst = null;
		TElCustomCryptoObject Obj = null;
		int I;
		checkOpened();
        Lst = new TElStringList();
        try
        {
            this.listObjects(Lst, SBUtils.emptyArray(), "", null);
            for (I = 0; I <= Lst.getCount() - 1; I ++)
            {
                // failures on single objects are ignored so the rest still gets removed
                try
                {
                    Obj = this.acquireObject(Lst.getString(I), null);
                    if (Obj != null)
                        this.removeObject(Obj, null);
                }
                catch (Throwable e)
                {
                    ;
                }
            }
        }
        finally
        {
            Object[] os = new Object[] { Lst };
            SBUtils.freeAndNil(os);
            Lst = (TElStringList) os[0];
        }		
	}
	
	
	/**
	 * Always throws; cloning is unsupported.
	 */
	public TElCustomCryptoKeyContainer clone(TElCPParameters Params)
	{
		TElCustomCryptoKeyContainer result = null;
		throw new EElSmartCardCryptoProviderError(88122, "Cannot clone this container");
	}
	
	
	/**
	 * Takes write (exclusive) access on `FLock`. Both this and `unlock` require the container to
	 * be open, so pair them while it stays open.
	 */
	public void lock()
	{
		checkOpened();
        FLock.waitToWrite();
	}
	
	
	/**
	 * Gives back the access taken by `lock`.
	 */
	public void unlock()
	{
		checkOpened();
        FLock.done();
	}
	
	
	/**
	 * No effect; the call succeeds without doing anything.
	 */
	public void update(TElCPParameters Params)
	{
		
	}
	
	
	/**
	 * No effect; the call succeeds without doing anything.
	 */
	public void commit(TElCPParameters Params)
	{
		
	}
	
	
	/**
	 * No effect; the call succeeds without doing anything.
	 */
	public void persistentiate(TElCPParameters Params)
	{
		
	}
	
	
	/**
	 * `PropID` is ignored and `Default` is returned unchanged.
	 */
	public byte[] getContainerProp(byte[] PropID, byte[] Default)
	{
		byte[] result = new byte[0];
		result = Default;
		return result;
	}
	
	
	/**
	 * The value is discarded.
	 */
	public void setContainerProp(byte[] PropID, byte[] Value)
	{
		;
	}
	
	
	/**
	 * Writes false into the caller's `Protected` holder via `fpcDeepCopy`, then returns `Default`
	 * unchanged.
	 */
	public byte[] getContainerAttribute(byte[] AttrID, TSBBoolean Protected, byte[] Default)
	{
		byte[] result = new byte[0];
		TSBBoolean.assign(false).fpcDeepCopy(Protected); 
		result = Default;
		return result;
	}
	
	
	/**
	 * The attribute is discarded.
	 */
	public void setContainerAttribute(byte[] AttrID, byte[] AttrValue, boolean Protected)
	{
		
	}
	
	
	/**
	 * Unlike the provider constructor, this sets up none of the fields below, including `FLock`.
	 */
	public TElSmartCardCryptoKeyContainer()
	{
		super();
	}
	
	
	
	/**
	 * Set by `open`, cleared by `close`, and tested by `checkOpened`.
	 */
	protected boolean FOpened;
	protected boolean FReadOnly;
	
	/**
	 * Guards exclusive access through `lock` and `unlock`; created in the provider constructor and
	 * freed in `Destroy`.
	 */
	protected TElSharedResource FLock;

	
	public TElSmartCardCryptoKeyContainer(TElCustomCryptoProvider CryptoProvider)
	{
		super(CryptoProvider);
		FOpened = false;
        FReadOnly = false;
        // `FLock` is created here only, so `lock` relies on this constructor having run.
        FLock = new TElSharedResource();
	}
	
	
	@Override
	public void Destroy()
	{
		// Frees `FLock` and nulls it before the base class tears down.
		Object[] os = new Object[] { FLock };
		SBUtils.freeAndNil(os);
		FLock = (TElSharedResource) os[0];
		super.Destroy();
	}
	
	/**
	 * Wraps a static method looked up by name and parameter types, so `create` can call it and
	 * cast the result to this class.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class<?>... argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProcVar()
		{
			super();
		}
		
		public final TElSmartCardCryptoKeyContainer invoke(TElCustomCryptoProvider CryptoProvider)
		{
			TElSmartCardCryptoKeyContainer result = null;
			result = (TElSmartCardCryptoKeyContainer)invokeObjectFunc(new Object[] { CryptoProvider });
			return result;
		}
		
	}
	
	
	/**
	 * Binds `c`'s `create__fpcvirtualclassmethod__` by name, copies the binding into `proc`, then
	 * invokes it with the provider.
	 */
	public static TElSmartCardCryptoKeyContainer create(Class<? extends TElSmartCardCryptoKeyContainer> c, TElCustomCryptoProvider CryptoProvider)
	{
		CreateProcVar proc = new CreateProcVar();
		TElSmartCardCryptoKeyContainer result = null;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", Class.class, TElCustomCryptoProvider.class).fpcDeepCopy(proc);
		result = proc.invoke(CryptoProvider);
		return result;
	}
	
	
	/**
	 * Returns null in this class.
	 */
	public static TElSmartCardCryptoKeyContainer create__fpcvirtualclassmethod__(Class<? extends TElSmartCardCryptoKeyContainer> c, TElCustomCryptoProvider CryptoProvider)
	{
		TElSmartCardCryptoKeyContainer result = null;
		return result;
	}
	
	
	public static void fpc_init_typed_consts_helper()
	{
		
	}
	
	
	/**
	 * Runs the empty constant helper once, when the class loads.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
}
