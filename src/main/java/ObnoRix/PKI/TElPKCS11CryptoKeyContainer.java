/*
 * Exposes one unnamed, always-persistent key container over the PKCS#11 session held by its
 * provider. Keys, certificates and data objects on the token are addressed by their object
 * handles, formatted as strings. Most operations first call checkOpened, so open must succeed
 * before they can run, and close ends that state. Adding or generating material resolves an ID, a
 * label and a subject from the caller's Params, then either fills a PKCS#11 attribute list or has
 * the provider import or generate a key, and returns the new handle. Listing refreshes the
 * session's object list and filters it through one of two condition functions, keys or non-keys,
 * with paging. Acquired keys and objects are bound to this container and must be released through
 * it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBCryptoProvUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoKeyContainer;
import ObnoRix.Base.TElCustomCryptoObject;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBKeyContainerAccessMode;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBProgressFunc;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The only state held here is the opened and read-only flags plus a shared lock; keys and objects
 * are always reached through the provider's module and session handle.
 */
public class TElPKCS11CryptoKeyContainer extends TElCustomCryptoKeyContainer
{
  /**
   * Set by open and cleared by close; checkOpened throws error 88116 while it is false.
   */
  protected boolean FOpened;

  /**
   * Recorded by open and returned by getIsReadOnly; no other method in this class reads it.
   */
  protected boolean FReadOnly;

  /**
   * Created in the provider constructor and freed in Destroy; lock and unlock take and release its
   * write side.
   */
  protected TElSharedResource FLock;

  public TElPKCS11CryptoKeyContainer(TElCustomCryptoProvider CryptoProvider)
  {
    super(CryptoProvider);
    // The container starts closed, so open has to run before any key or object call passes
    // checkOpened.
    FOpened = false;
    FReadOnly = false;
    FLock = new TElSharedResource();
  }

  @Override
  public void Destroy()
  {
    // freeAndNil takes a one-element array so that it can clear the reference; copying the slot
    // back leaves FLock null after destruction.
    Object[] LockRef = new Object[1];
    LockRef[0] = FLock;
    SBUtils.freeAndNil(LockRef);
    FLock = (TElSharedResource) LockRef[0];
    super.Destroy();
  }

  /**
   * Reports true whatever mode or flags open was given.
   */
  public boolean getIsPersistent()
  {
    boolean result = false;
    result = true;
    return result;
  }

  public boolean getIsReadOnly()
  {
    boolean result = false;
    result = FReadOnly;
    return result;
  }

  public TSBKeyContainerAccessMode getAccessMode()
  {
    TSBKeyContainerAccessMode result = TSBKeyContainerAccessMode.kcamDefault;
    // The reported mode is kcamInstant, whatever mode was passed to open.
    result = TSBKeyContainerAccessMode.kcamInstant;
    return result;
  }

  public boolean supportsAccessMode(TSBKeyContainerAccessMode Mode)
  {
    boolean result = false;
    int fpcOrdinal = Mode.fpcOrdinal();
    // Accepts exactly ordinals 0 and 2, the same set open allows; the two checks must be kept in
    // step or a supported mode could still fail to open.
    if ( (fpcOrdinal == 0 || fpcOrdinal == 2) )
    {
      result = true;
    }
    else
    {
      result = false;
    }
    return result;
  }

  public String getID()
  {
    // The ID is empty because open rejects every non-empty ID.
    String result = "";
    result = "";
    return result;
  }

  protected void createNew(boolean Persistent, String ID, TSBKeyContainerAccessMode AccessMode, TElCPParameters Params)
  {
    // The container cannot be created, only opened, so this always throws error 88066.
    throw new EElPKCS11CryptoProviderError(88066,"Feature not available");
  }

  protected void open(String ID, TSBKeyContainerAccessMode AccessMode, boolean ReadOnly, TElCPParameters Params)
  {
    // A null ID counts as empty; any ID of one or more characters throws 88114, so only the single
    // anonymous container can be opened.
    if ( ((ID != null ? ID.length() : 0) != 0) )
    {
      throw new EElPKCS11CryptoProviderError(88114,"Key container not found");
    }
    int fpcOrdinal = AccessMode.fpcOrdinal();
    // The mode is validated before any field changes, so a failed open leaves the previous state.
    // Calling open again while open succeeds and only overwrites the read-only flag.
    if ( (fpcOrdinal != 0 && fpcOrdinal != 2) )
    {
      throw new EElPKCS11CryptoProviderError(88115,"Unsupported key container access mode");
    }
    FOpened = true;
    FReadOnly = ReadOnly;
  }

  protected void close(TElCPParameters Params)
  {
    // A second close throws 88116, because the first one already cleared FOpened.
    checkOpened();
    FOpened = false;
  }

  protected void delete(TElCPParameters Params)
  {
    throw new EElPKCS11CryptoProviderError(88066,"Feature not available");
  }

  protected final void checkOpened()
  {
    // Called at the top of most key, object and lock methods, so they fail with 88116 before they
    // touch the module or session.
    if ( !FOpened )
    {
      throw new EElPKCS11CryptoProviderError(88116,"Container not opened");
    }
  }

  @Override
  public TElCustomCryptoKey acquireKey(String Handle, TElCPParameters Params)
  {
    byte[] AttrValue = new byte[0];
    TElCustomCryptoKey result = null;
    long Cls = 0L;
    int KeyType = 0;
    long KeyHandle = 0L;
    checkOpened();
    // The handle text is parsed as a 64-bit integer, with 0 as the default value passed to the
    // parser.
    KeyHandle = SBCryptoProvUtils.getInt64PropFromString(Handle,0L);
    // attribute 0 is CKA_CLASS
    AttrValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,((TElPKCS11CryptoProvider) super.FCryptoProvider).FModule,((TElPKCS11CryptoProvider) super.FCryptoProvider).FSessionHandle,KeyHandle,0L,SBUtils.emptyArray());
    // An empty class attribute means the session found no object under this handle, so the call
    // fails with 88117 before any key is created.
    if ( ((AttrValue != null ? AttrValue.length : 0) == 0) )
    {
      throw new EElPKCS11CryptoProviderError(88117,"No key with the provided handle found");
    }
    else if ( ((AttrValue != null ? AttrValue.length : 0) == 4) )
    {
      Cls = (long) (((AttrValue[0] & 0xFF) | (((AttrValue[1] & 0xFF) << 8) | (((AttrValue[2] & 0xFF) << 16) | (((AttrValue[3] & 0xFF) << 24))))) & 0xFFFFFFFFL);
    }
    else
    {
      Cls = (long) ((((AttrValue[0] & 0xFF) | (((AttrValue[1] & 0xFF) << 8) | (((AttrValue[2] & 0xFF) << 16) | (((AttrValue[3] & 0xFF) << 24) | ((AttrValue[4] & 0xFF) | (((AttrValue[5] & 0xFF) << 8) << 32) | (((AttrValue[6] & 0xFF) << 16) << 32) | (((AttrValue[7] & 0xFF) << 24) << 32))))))) & 0xFFFFFFFFL);
    }
    // only the object classes 2, 3, 4 and 6 are treated as keys
    if ( (Cls != 2L) && (Cls != 3L) && (Cls != 4L) && (Cls != 6L) )
    {
      throw new EElPKCS11CryptoProviderError(88117,"No key with the provided handle found");
    }
    // attribute 256 is CKA_KEY_TYPE
    KeyType = TElPKCS11Utils.convertPKCS11KeyTypeToSBBKeyType(TElPKCS11Utils.class,(int) TElPKCS11Utils.getULongAttribute(TElPKCS11Utils.class,((TElPKCS11CryptoProvider) super.FCryptoProvider).FModule,((TElPKCS11CryptoProvider) super.FCryptoProvider).FSessionHandle,KeyHandle,256L,0L));
    // The new key carries only the token handle; no key material is read here.
    result = super.FCryptoProvider.createKey(KeyType,0,null);
    try
    {
      result.setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE),SBCryptoProvUtils.getBufferFromInt64(KeyHandle));
      // For class 2 the same handle is stored again as the public-key handle, so for Cls = 2 the
      // key has both handle properties equal.
      if ( (Cls == 2) )
      {
        result.setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE),SBCryptoProvUtils.getBufferFromInt64(KeyHandle));
      }
      ((TElPKCS11CryptoKey)result).FKeyContainer = this;
      return result;
    }
    catch (Throwable e)
    {
      // If setting the properties fails, the key is handed back to the provider before the
      // exception is rethrown, so the caller never receives a partly built key.
      final TElCustomCryptoProvider provider = super.FCryptoProvider;
      final TElCustomCryptoKey[] keys = new TElCustomCryptoKey[1];
      keys[0] = result;
      provider.releaseKey(keys);
      result = keys[0];
      throw e;
    }
  }

  public void releaseKey(final TElCustomCryptoKey[] Key)
  {
    checkOpened();
    // Keys of another class, or keys acquired from a different container, are rejected with 88118
    // before anything is released.
    if ( (!(Key[0] instanceof TElPKCS11CryptoKey) || ((TElPKCS11CryptoKey)Key[0]).FKeyContainer != this) )
    {
      throw new EElPKCS11CryptoProviderError(88118,"Key does not originate from this key container object");
    }
    ((TElPKCS11CryptoKey)Key[0]).FKeyContainer = null;
    final TElCustomCryptoProvider provider = super.FCryptoProvider;
    final TElCustomCryptoKey[] keys = new TElCustomCryptoKey[1];
    keys[0] = Key[0];
    provider.releaseKey(keys);
    Key[0] = keys[0];
  }

  public String addKey(TElCustomCryptoKey Key, TElCPParameters Params)
  {
    String result = "";
    checkOpened();
    // Symmetric algorithms are tested first; an algorithm that is neither symmetric nor public-key
    // fails with 88103.
    if ( !SBConstants.isSymmetricKeyAlgorithm(Key.getAlgorithm()) )
    {
      if ( !SBConstants.isPublicKeyAlgorithm(Key.getAlgorithm()) )
      {
        throw new EElPKCS11CryptoProviderError(88103,"Wrong key type");
      }
      else
      {
        result = addPublicKey(Key, Params);
      }
    }
    else
    {
      result = addSymmetricKey(Key, Params);
    }
    return result;
  }

  /**
   * Builds the secret-key attribute list directly rather than going through a provider key. The
   * list is sized from the module's alignment, pointer size and long-integer size, and is freed in
   * the outer finally. The returned string is the new object's handle, or empty if the session
   * returned no object.
   */
  protected final String addSymmetricKey(TElCustomCryptoKey Key, TElCPParameters Params)
  {
    String result = "";
    byte[] Buf = new byte[0];
    byte[] OthBuf = new byte[0];
    Object[] AttrsRef = new Object[1];
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    TElPKCS11CryptoProvider Prov = null;
    final TElPKCS11AttributeList Attrs;
    TElPKCS11Object NewObj = null;
    checkOpened();
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      // The module and session are looked up first; a missing module throws 88105 and a missing
      // session throws 88104, in that order.
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        Buf = SBUtils.cloneArray(Key.getValue());
        Attrs = new TElPKCS11AttributeList(Mdl.getPlatformAlignment(),Mdl.getPlatformPointerSize(),Mdl.getPlatformLongIntSize());
        try
        {
          // CKA_KEY_TYPE = CKK_GENERIC_SECRET
          Attrs.add(256L,16L);
          // CKA_VALUE
          Attrs.add(17L,Buf);
          if ( (Params != null) )
          {
            // The PKCS#11-specific label takes priority, and the generic label is used only when
            // that one is empty; an empty result adds no label attribute at all.
            OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_LABEL));
            if ( ((OthBuf != null ? OthBuf.length : 0) == 0) )
            {
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL));
            }
            if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
            {
              // CKA_LABEL
              Attrs.add(3L,OthBuf);
            }
            // Subject follows the same rule as the label: the PKCS#11 name first, then the generic
            // one, and nothing is added if both are empty.
            OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SUBJECT));
            if ( ((OthBuf != null ? OthBuf.length : 0) == 0) )
            {
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT));
            }
            if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
            {
              // CKA_SUBJECT
              Attrs.add(257L,OthBuf);
            }
          }
          // The handler runs only when one is assigned, and it receives the complete list after
          // the defaults and Params values are in, so it can change or extend the attributes
          // before the object is created.
          if ( (Prov.FOnAttributesPrepared.method.code != null) )
          {
            Prov.FOnAttributesPrepared.invoke(this, Key, TSBPKCS11CryptoObjectOperation.pcooCreateSecretKey, Attrs, null);
          }
          // Object creation runs inside the provider's critical section; the finally block
          // guarantees leaveCS even if addObject or getHandle throws.
          Prov.enterCS();
          try
          {
            final TElPKCS11Object[] NewObjRef = new TElPKCS11Object[1];
            NewObjRef[0] = NewObj;
            Sess.addObject(TSBPKCS11ObjectType.otSecretKey,true,true,true,Attrs,NewObjRef);
            NewObj = NewObjRef[0];
            // If the session returns no object, the result stays an empty string and no exception
            // is raised.
            if ( (NewObj != null) )
            {
              try
              {
                // The handle is read before the finally releases the session's wrapper, so the
                // string stays valid after that wrapper is gone.
                result = SBCryptoProvUtils.getStringFromInt64(NewObj.getHandle());
              }
              finally
              {
                final TElPKCS11Object[] ReleasedObjRef = new TElPKCS11Object[1];
                ReleasedObjRef[0] = NewObj;
                Sess.releaseObject(ReleasedObjRef);
                NewObj = ReleasedObjRef[0];
              }
            }
          }
          finally
          {
            Prov.leaveCS();
          }
        }
        finally
        {
          AttrsRef[0] = Attrs;
          SBUtils.freeAndNil(AttrsRef);
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
    return result;
  }

  /**
   * Creates the public key on the token by exporting it and importing the bytes into a fresh
   * provider key, with a parameter set that carries the persistent flag, ID, label, subject and
   * algorithm parameters. The handle that the import stores on the temporary key becomes the
   * result, and an empty string is returned if none is set.
   */
  protected final String addPublicKey(TElCustomCryptoKey Key, TElCPParameters Params)
  {
    String result = "";
    byte[] P1 = new byte[0];
    byte[] P2 = new byte[0];
    byte[] P3 = new byte[0];
    byte[] KeyBuf = new byte[0];
    byte[] H = new byte[0];
    byte[] OthBuf = new byte[0];
    Object[] ParsRef = new Object[1];
    TElCustomCryptoKey CryptoKey = null;
    int KeySize = 0;
    long Handle = 0L;
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    TElPKCS11CryptoProvider Prov = null;
    TElCPParameters Pars = null;
    checkOpened();
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        Pars = new TElCPParameters();
        try
        {
          ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT),SBCryptoProvUtils.getBufferFromBool(true),(byte) 0);
          if ( (Params != null) )
          {
            // ID resolution: the PKCS#11 ID is tried first, then the generic ID, then a generated
            // ID if the provider option allows it; the ID found is stored under the generic ID
            // name.
            OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_ID));
            if ( ((OthBuf != null ? OthBuf.length : 0) == 0) )
            {
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID));
            }
            if ( ((OthBuf != null ? OthBuf.length : 0) == 0) && ((TElCustomCryptoProvider)Prov).getOptions().getAutoGenerateKeyIDs() )
            {
              OthBuf = Prov.generateKeyID();
            }
            if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
            {
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),OthBuf,(byte) 0);
            }
            // Unlike the symmetric path, label and subject are read only under their generic names
            // here.
            OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL));
            if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
            {
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL),OthBuf,(byte) 0);
            }
            OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT));
            if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
            {
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT),OthBuf,(byte) 0);
            }
          }
          // Algorithm 29703 copies the DH_P and DH_G properties, 29698 copies DSA_P, DSA_Q and
          // DSA_G, and 29701, 29702 or 29705 copy the EC curve; any other algorithm adds no domain
          // parameters.
          if ( (Key.getAlgorithm() != 29703) )
          {
            if ( (Key.getAlgorithm() != 29698) )
            {
              if ( (Key.getAlgorithm() == 29701) || (Key.getAlgorithm() == 29702) || (Key.getAlgorithm() == 29705) )
              {
                P1 = SBUtils.cloneArray(Key.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE),null));
                ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE),P1,(byte) 0);
              }
            }
            else
            {
              P1 = SBUtils.cloneArray(Key.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_P),null));
              P2 = SBUtils.cloneArray(Key.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Q),null));
              P3 = SBUtils.cloneArray(Key.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_G),null));
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_P),P1,(byte) 0);
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Q),P2,(byte) 0);
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_G),P3,(byte) 0);
            }
          }
          else
          {
            P1 = SBUtils.cloneArray(Key.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_P),null));
            P2 = SBUtils.cloneArray(Key.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_G),null));
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_P),P1,(byte) 0);
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_G),P2,(byte) 0);
          }
          // first call obtains the size, second call exports the key
          KeySize = 0;
          final byte[][] KeyBufRef = new byte[1][];
          system.fpc_initialize_array_dynarr(KeyBufRef,0);
          KeyBufRef[0] = KeyBuf;
          final int[] RefKeySize = new int[1];
          RefKeySize[0] = KeySize;
          Key.exportPublic(KeyBufRef,0,RefKeySize,null);
          KeyBuf = KeyBufRef[0];
          KeySize = RefKeySize[0];
          KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[KeySize], false, true);
          final byte[][] KeyBufRef2 = new byte[1][];
          system.fpc_initialize_array_dynarr(KeyBufRef2,0);
          KeyBufRef2[0] = KeyBuf;
          final int[] RefKeySize2 = new int[1];
          RefKeySize2[0] = KeySize;
          Key.exportPublic(KeyBufRef2,0,RefKeySize2,null);
          KeyBuf = KeyBufRef2[0];
          KeySize = RefKeySize2[0];
          KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[KeySize], false, true);
          // The temporary key uses the source key's algorithm so that importPublic can interpret
          // the exported bytes.
          CryptoKey = Prov.createKey(Key.getAlgorithm(),0,null);
          try
          {
            CryptoKey.importPublic(KeyBuf,0,KeySize,Pars);
            H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE),SBUtils.emptyArray());
            Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H,0);
            // The import may record the handle under the public-key name instead of the key-handle
            // name, so both are checked before the result is left empty.
            if ( (Handle == 0) )
            {
              H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE),SBUtils.emptyArray());
              Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H,0);
            }
            if ( (Handle == 0) )
            {
              result = "";
            }
            else
            {
              result = SBCryptoProvUtils.getStringFromInt64(Handle);
            }
          }
          finally
          {
            // The temporary key is released whether the import succeeds or fails; the handle
            // string has already been copied into result by then.
            final TElCustomCryptoKey[] CryptoKeyRef = new TElCustomCryptoKey[1];
            CryptoKeyRef[0] = CryptoKey;
            Prov.releaseKey(CryptoKeyRef);
            CryptoKey = CryptoKeyRef[0];
          }
        }
        finally
        {
          // The parameter set is freed, and the exported bytes, the handle buffer and the
          // parameter copies are passed to releaseArrays, which gets one-element arrays so it can
          // write back cleared references.
          ParsRef[0] = Pars;
          SBUtils.freeAndNil(ParsRef);
          final byte[][] KeyBufRef = new byte[1][];
          system.fpc_initialize_array_dynarr(KeyBufRef,0);
          KeyBufRef[0] = KeyBuf;
          final byte[][] KeyBufRef2 = new byte[1][];
          system.fpc_initialize_array_dynarr(KeyBufRef2,0);
          KeyBufRef2[0] = H;
          final byte[][] KeyBufRef3 = new byte[1][];
          system.fpc_initialize_array_dynarr(KeyBufRef3,0);
          KeyBufRef3[0] = P1;
          final byte[][] KeyBufRef4 = new byte[1][];
          system.fpc_initialize_array_dynarr(KeyBufRef4,0);
          KeyBufRef4[0] = P2;
          SBUtils.releaseArrays(KeyBufRef,KeyBufRef2,KeyBufRef3,KeyBufRef4);
          KeyBuf = KeyBufRef[0];
          H = KeyBufRef2[0];
          P1 = KeyBufRef3[0];
          P2 = KeyBufRef4[0];
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
    return result;
  }

  public String generateKey(int Algorithm, int Bits, TElCPParameters Params)
  {
    String result = "";
    checkOpened();
    // Only symmetric algorithms are generated as single keys; public-key algorithms must use
    // generateKeyPair, and anything else throws 88103.
    if ( !SBConstants.isSymmetricKeyAlgorithm(Algorithm) )
    {
      throw new EElPKCS11CryptoProviderError(88103,"Wrong key type");
    }
    else
    {
      result = generateSymmetricKey(Algorithm, Bits, Params);
    }
    return result;
  }

  /**
   * Generates a secret key through a provider key object. The ID is resolved as for imported keys
   * and set on the key before generate, the caller's Params are copied so they can be extended,
   * and a create-free-object flag is added. The result is the generated key's handle, read before
   * the key is released in the finally.
   */
  protected final String generateSymmetricKey(int Algorithm, int Bits, TElCPParameters Params)
  {
    String result = "";
    byte[] Val = new byte[0];
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    Object[] ParsRef = new Object[1];
    TElPKCS11CryptoProvider Prov = null;
    TElCPParameters Pars = null;
    checkOpened();
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        // The key is created before the ID lookup so that the outer finally always has a key to
        // release, even if a later step throws.
        TElCustomCryptoKey Key = Prov.createKey(Algorithm,0,null);
        try
        {
          Val = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_ID),SBUtils.emptyArray());
          if ( ((Val != null ? Val.length : 0) == 0) )
          {
            Val = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),SBUtils.emptyArray());
          }
          if ( ((Val != null ? Val.length : 0) == 0) && ((TElCustomCryptoProvider)Prov).getOptions().getAutoGenerateKeyIDs() )
          {
            Val = Prov.generateKeyID();
          }
          if ( ((Val != null ? Val.length : 0) > 0) )
          {
            Key.setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),Val);
          }
          Pars = new TElCPParameters();
          try
          {
            // Params are copied, not changed, so the added flag never reaches the caller's
            // parameter object.
            if ( (Params != null) )
            {
              ((TElRelativeDistinguishedName)Params).copyTo(Pars);
            }
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT),SBCryptoProvUtils.getBufferFromBool(true),(byte) 0);
            // Bits is passed through unchecked; checking it is left to the key's generate.
            Key.generate(Bits,Pars, (TSBProgressFunc) new TSBProgressFunc(), null);
            result = SBCryptoProvUtils.getStringFromInt64(((TElPKCS11CryptoKey)Key).FHandle);
          }
          finally
          {
            ParsRef[0] = Pars;
            SBUtils.freeAndNil(ParsRef);
          }
        }
        finally
        {
          final TElCustomCryptoKey[] KeyRef = new TElCustomCryptoKey[1];
          KeyRef[0] = Key;
          Prov.releaseKey(KeyRef);
          Key = KeyRef[0];
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
    return result;
  }

  public void addKeyPair(TElCustomCryptoKey PubKey, TElCustomCryptoKey PrivKey, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params)
  {
    checkOpened();
    // Only the open check is done here; the private key's presence is checked in addPublicKeyPair.
    addPublicKeyPair(PubKey, PrivKey, PubKeyHandle, PrivKeyHandle, Params);
  }

  /**
   * Imports a key pair by exporting the private key's secret bytes and importing them into a
   * temporary provider key, with flags for persistent, private and, per the provider option,
   * public-object creation. PubKey only supplies domain parameters when PrivKey lacks them. Each
   * output handle is written only when the import left a non-zero handle for it.
   */
  protected final void addPublicKeyPair(TElCustomCryptoKey PubKey, TElCustomCryptoKey PrivKey, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params)
  {
    SBCryptoProvPKCS11_fpcNestedvarsClosure218 NestedVars = new SBCryptoProvPKCS11_fpcNestedvarsClosure218();
    byte[] P1 = new byte[0];
    byte[] P2 = new byte[0];
    byte[] KeyBuf = new byte[0];
    byte[] H = new byte[0];
    byte[] OthBuf = new byte[0];
    Object[] ParsRef = new Object[1];
    TElCustomCryptoKey CryptoKey = null;
    int KeySize = 0;
    long Handle = 0L;
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    TElPKCS11CryptoProvider Prov = null;
    checkOpened();
    // Both output handles are cleared first, so on any failure the caller sees empty strings and
    // never old values.
    TSBString.assign("").fpcDeepCopy(PubKeyHandle);
    TSBString.assign("").fpcDeepCopy(PrivKeyHandle);
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        // A missing private key throws 88070, because the secret export has no other source.
        if ( (PrivKey != null) )
        {
          final TElCPParameters Pars = new TElCPParameters();
          try
          {
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PERSISTENT),SBCryptoProvUtils.getBufferFromBool(true),(byte) 0);
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PRIVATE),SBCryptoProvUtils.getBufferFromBool(true),(byte) 0);
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_PUBLIC),SBCryptoProvUtils.getBufferFromBool(((TElPKCS11CryptoProviderOptions)((TElCustomCryptoProvider)Prov).getOptions()).getCreatePublicKeyObjects()),(byte) 0);
            if ( (Params != null) )
            {
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_ID));
              if ( ((OthBuf != null ? OthBuf.length : 0) == 0) )
              {
                OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID));
              }
              if ( ((OthBuf != null ? OthBuf.length : 0) == 0) && ((TElCustomCryptoProvider)Prov).getOptions().getAutoGenerateKeyIDs() )
              {
                OthBuf = Prov.generateKeyID();
              }
              if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
              {
                ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),OthBuf,(byte) 0);
              }
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL));
              if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
              {
                ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL),OthBuf,(byte) 0);
              }
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT));
              if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
              {
                ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT),OthBuf,(byte) 0);
              }
              // The sensitive flag is forwarded only when the caller supplies a non-empty value;
              // otherwise no such entry is added.
              OthBuf = ((TElRelativeDistinguishedName)Params).getFirstValueByOID(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SENSITIVE));
              if ( ((OthBuf != null ? OthBuf.length : 0) > 0) )
              {
                ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_SENSITIVE),OthBuf,(byte) 0);
              }
            }
            // Only algorithm 29703, with DH_P and DH_G, and 29701, 29702 and 29705, with the EC
            // curve, get domain parameters on this path; each value is taken from whichever of the
            // two keys has it.
            if ( (PrivKey.getAlgorithm() != 29703) )
            {
              if ( (PrivKey.getAlgorithm() == 29701) || (PrivKey.getAlgorithm() == 29702) || (PrivKey.getAlgorithm() == 29705) )
              {
                P1 = SBUtils.cloneArray(getKeypairProp(NestedVars,PubKey,PrivKey,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE)));
                ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE),P1,(byte) 0);
              }
            }
            else
            {
              P1 = SBUtils.cloneArray(getKeypairProp(NestedVars,PubKey,PrivKey,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_P)));
              P2 = SBUtils.cloneArray(getKeypairProp(NestedVars,PubKey,PrivKey,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_G)));
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_P),P1,(byte) 0);
              ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DH_G),P2,(byte) 0);
            }
            // first call obtains the size, second call exports the key
            KeySize = 0;
            final byte[][] KeyBufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBufRef,0);
            KeyBufRef[0] = KeyBuf;
            final int[] RefKeySize = new int[1];
            RefKeySize[0] = KeySize;
            PrivKey.exportSecret(KeyBufRef,0,RefKeySize,null);
            KeyBuf = KeyBufRef[0];
            KeySize = RefKeySize[0];
            KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[KeySize], false, true);
            final byte[][] KeyBufRef2 = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBufRef2,0);
            KeyBufRef2[0] = KeyBuf;
            final int[] RefKeySize2 = new int[1];
            RefKeySize2[0] = KeySize;
            PrivKey.exportSecret(KeyBufRef2,0,RefKeySize2,null);
            KeyBuf = KeyBufRef2[0];
            KeySize = RefKeySize2[0];
            KeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(KeyBuf, new byte[KeySize], false, true);
            CryptoKey = Prov.createKey(PrivKey.getAlgorithm(),0,null);
            try
            {
              CryptoKey.importSecret(KeyBuf,0,KeySize,Pars);
              H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_KEY_HANDLE),SBUtils.emptyArray());
              Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H,0);
              // The private handle is read from the key-handle property and the public handle from
              // the public-key-handle property; a zero handle leaves its output string empty.
              if ( (Handle != 0) )
              {
                TSBString.assign(SBCryptoProvUtils.getStringFromInt64(Handle)).fpcDeepCopy(PrivKeyHandle);
              }
              H = CryptoKey.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_PUBKEY_HANDLE),SBUtils.emptyArray());
              Handle = SBCryptoProvUtils.getInt64PropFromBuffer(H,0);
              if ( (Handle != 0) )
              {
                TSBString.assign(SBCryptoProvUtils.getStringFromInt64(Handle)).fpcDeepCopy(PubKeyHandle);
              }
            }
            finally
            {
              // The temporary key is always released; the output strings were filled before this
              // point.
              final TElCustomCryptoKey[] CryptoKeyRef = new TElCustomCryptoKey[1];
              CryptoKeyRef[0] = CryptoKey;
              Prov.releaseKey(CryptoKeyRef);
              CryptoKey = CryptoKeyRef[0];
            }
          }
          finally
          {
            // The finally frees the parameter set and passes the handle buffer, the secret bytes
            // and both parameter copies to releaseArrays.
            ParsRef[0] = Pars;
            SBUtils.freeAndNil(ParsRef);
            final byte[][] KeyBufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBufRef,0);
            KeyBufRef[0] = H;
            final byte[][] KeyBufRef2 = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBufRef2,0);
            KeyBufRef2[0] = KeyBuf;
            final byte[][] KeyBufRef3 = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBufRef3,0);
            KeyBufRef3[0] = P1;
            final byte[][] KeyBufRef4 = new byte[1][];
            system.fpc_initialize_array_dynarr(KeyBufRef4,0);
            KeyBufRef4[0] = P2;
            SBUtils.releaseArrays(KeyBufRef,KeyBufRef2,KeyBufRef3,KeyBufRef4);
            H = KeyBufRef[0];
            KeyBuf = KeyBufRef2[0];
            P1 = KeyBufRef3[0];
            P2 = KeyBufRef4[0];
          }
        }
        else
        {
          throw new EElPKCS11CryptoProviderError(88070,"Invalid key material");
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
  }

  // Returns the property of the first key that has a non-empty value for it
  public static final byte[] getKeypairProp(SBCryptoProvPKCS11_fpcNestedvarsClosure218 ParentFrame, TElCustomCryptoKey Key1, TElCustomCryptoKey Key2, byte[] PropID)
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    if ( (Key1 != null) )
    {
      result = Key1.getKeyProp(PropID,null);
    }
    // Key2 is consulted only when Key1 is null or has no value; for example, PubKey null and
    // PrivKey holding a curve returns PrivKey's curve.
    if ( ((result != null ? result.length : 0) == 0) && (Key2 != null) )
    {
      result = Key2.getKeyProp(PropID,null);
    }
    return result;
  }

  public void generateKeyPair(int Algorithm, int Bits, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params)
  {
    checkOpened();
    // Only public-key algorithms are accepted here; anything else throws 88103.
    if ( !SBConstants.isPublicKeyAlgorithm(Algorithm) )
    {
      throw new EElPKCS11CryptoProviderError(88103,"Wrong key type");
    }
    else
    {
      generatePublicKeyPair(Algorithm, Bits, PubKeyHandle, PrivKeyHandle, Params);
    }
  }

  /**
   * Generates a pair through one provider key with the same ID resolution and create-free-object
   * flag as single-key generation. After generate, the key's primary handle becomes the private
   * handle, and its separate public handle becomes the public one.
   */
  protected final void generatePublicKeyPair(int Algorithm, int Bits, TSBString PubKeyHandle, TSBString PrivKeyHandle, TElCPParameters Params)
  {
    byte[] Val = new byte[0];
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    Object[] ParsRef = new Object[1];
    TElPKCS11CryptoProvider Prov = null;
    TElCPParameters Pars = null;
    checkOpened();
    // Both outputs are reset first so that a failure never leaves stale handles.
    TSBString.assign("").fpcDeepCopy(PubKeyHandle);
    TSBString.assign("").fpcDeepCopy(PrivKeyHandle);
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        TElCustomCryptoKey Key = Prov.createKey(Algorithm,0,null);
        try
        {
          Val = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_ID),SBUtils.emptyArray());
          if ( ((Val != null ? Val.length : 0) == 0) )
          {
            Val = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),SBUtils.emptyArray());
          }
          if ( ((Val != null ? Val.length : 0) == 0) && ((TElCustomCryptoProvider)Prov).getOptions().getAutoGenerateKeyIDs() )
          {
            Val = Prov.generateKeyID();
          }
          if ( ((Val != null ? Val.length : 0) > 0) )
          {
            Key.setKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),Val);
          }
          Pars = new TElCPParameters();
          try
          {
            if ( (Params != null) )
            {
              ((TElRelativeDistinguishedName)Params).copyTo(Pars);
            }
            ((TElRelativeDistinguishedName)Pars).add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_PKCS11_CREATE_FREE_OBJECT),SBCryptoProvUtils.getBufferFromBool(true),(byte) 0);
            Key.generate(Bits,Pars, (TSBProgressFunc) new TSBProgressFunc(), null);
            TSBString.assign(SBCryptoProvUtils.getStringFromInt64(((TElPKCS11CryptoKey)Key).FHandle)).fpcDeepCopy(PrivKeyHandle);
            // The public handle is reported only when it is non-zero and differs from the private
            // one; for example, FHandle 5 with FPubHandle 5 or 0 leaves PubKeyHandle empty.
            if ( ((((TElPKCS11CryptoKey)Key).FPubHandle != 0) && (((TElPKCS11CryptoKey)Key).FHandle != ((TElPKCS11CryptoKey)Key).FPubHandle)) )
            {
              TSBString.assign(SBCryptoProvUtils.getStringFromInt64(((TElPKCS11CryptoKey)Key).FPubHandle)).fpcDeepCopy(PubKeyHandle);
            }
          }
          finally
          {
            ParsRef[0] = Pars;
            SBUtils.freeAndNil(ParsRef);
          }
        }
        finally
        {
          // The generating key is released in every case; the handle strings are already copied
          // out.
          final TElCustomCryptoKey[] KeyRef = new TElCustomCryptoKey[1];
          KeyRef[0] = Key;
          Prov.releaseKey(KeyRef);
          Key = KeyRef[0];
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
  }

  public void removeKey(TElCustomCryptoKey Key, TElCPParameters Params)
  {
    // The key is deleted by the provider directly; unlike releaseKey, there is no check that the
    // key came from this container.
    checkOpened();
    final TElCustomCryptoProvider provider = super.FCryptoProvider;
    final TElCustomCryptoKey[] keys = new TElCustomCryptoKey[1];
    keys[0] = Key;
    provider.deleteKey(keys);
    Key = keys[0];
  }

  public void removeKey(String Handle, TElCPParameters Params)
  {
    TElCustomCryptoKey Key = null;
    checkOpened();
    // The handle goes through acquireKey first, so a missing handle or a non-key class throws
    // 88117 before anything is deleted.
    Key = acquireKey(Handle,null);
    final TElCustomCryptoProvider provider = super.FCryptoProvider;
    final TElCustomCryptoKey[] keys = new TElCustomCryptoKey[1];
    keys[0] = Key;
    provider.deleteKey(keys);
    Key = keys[0];
  }

  public int listKeys(TElStringList HandleList, String AssociatedWithHandle, TElCPParameters Params)
  {
    int result = 0;
    // StartIndex 0 and MaxCount -1 mean every match is returned, since a negative MaxCount removes
    // the limit.
    result = listKeys(HandleList, AssociatedWithHandle,0,-1,Params);
    return result;
  }

  public int listKeys(final TElStringList HandleList, String AssociatedWithHandle, int StartIndex, int MaxCount, TElCPParameters Params)
  {
    try
    {
      int result = 0;
      byte[] ObjectType = new byte[0];
      result = 0;
      // An empty type is passed because keyObjectConditionFunc accepts objects only when the type
      // filter is empty.
      ObjectType = SBUtils.emptyArray();
      // The condition method is found by name and parameter types at run time, so renaming
      // keyObjectConditionFunc or changing its signature fails only when this runs. A checked
      // exception from Class.forName is rethrown unchanged through sneakyThrow.
      result = conditionallyListObjects(HandleList, ObjectType, AssociatedWithHandle, StartIndex, MaxCount, new TSBPKCS11ConditionalListFunc(this, "keyObjectConditionFunc", new Class[] {
        TObject.class, TElPKCS11Object.class, Class.forName("[B"), TElPKCS11Object.class, TSBObject.class, TElCPParameters.class}), Params);
      return result;
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  public void clearKeys()
  {
    TElStringList Lst;
    Object[] LstRef = new Object[1];
    int I = 0;
    TElCustomCryptoKey Key = null;
    checkOpened();
    Lst = new TElStringList();
    try
    {
      // The list is taken with no ID, subject or association filter, so every key object in the
      // session is a candidate.
      listKeys(Lst, "",null);
      for (I = 0; I <= Lst.getCount() - 1; I++)
      {
        // Each key is handled on its own: any failure, from acquiring or deleting, is swallowed
        // and the loop moves on, so the call ends without reporting partial failure.
        try
        {
          // The key acquired here is passed to removeKey, which deletes it through the provider.
          Key = acquireKey(Lst.getString(I),null);
          if ( (Key != null) )
          {
            removeKey(Key,null);
          }
        }
        catch (Throwable e)
        {
          // keys that cannot be removed are skipped
        }
      }
    }
    finally
    {
      // The handle list is freed even if listing throws.
      LstRef[0] = Lst;
      SBUtils.freeAndNil(LstRef);
      Lst = (TElStringList) LstRef[0];
    }
  }

  @Override
  public TElCustomCryptoObject acquireObject(String Handle, TElCPParameters Params)
  {
    byte[] AttrValue = new byte[0];
    TElCustomCryptoObject result = null;
    long Cls = 0L;
    long ObjHandle = 0L;
    checkOpened();
    // The handle is parsed the same way as in acquireKey, with 0 as the default.
    ObjHandle = SBCryptoProvUtils.getInt64PropFromString(Handle,0L);
    // attribute 0 is CKA_CLASS
    AttrValue = TElPKCS11Utils.getBufferTypeAttribute(TElPKCS11Utils.class,((TElPKCS11CryptoProvider) super.FCryptoProvider).FModule,((TElPKCS11CryptoProvider) super.FCryptoProvider).FSessionHandle,ObjHandle,0L,SBUtils.emptyArray());
    // No class attribute means no object under this handle, so the call fails with 88119.
    if ( ((AttrValue != null ? AttrValue.length : 0) == 0) )
    {
      throw new EElPKCS11CryptoProviderError(88119,"Object with the provided handle was not found");
    }
    else if ( ((AttrValue != null ? AttrValue.length : 0) == 4) )
    {
      // Same little-endian decoding as acquireKey; bytes 01 00 00 00 give Cls = 1.
      Cls = (long) (((AttrValue[0] & 0xFF) | (((AttrValue[1] & 0xFF) << 8) | (((AttrValue[2] & 0xFF) << 16) | (((AttrValue[3] & 0xFF) << 24))))) & 0xFFFFFFFFL);
    }
    else
    {
      Cls = (long) ((((AttrValue[0] & 0xFF) | (((AttrValue[1] & 0xFF) << 8) | (((AttrValue[2] & 0xFF) << 16) | (((AttrValue[3] & 0xFF) << 24) | ((AttrValue[4] & 0xFF) | (((AttrValue[5] & 0xFF) << 8) << 32) | (((AttrValue[6] & 0xFF) << 16) << 32) | (((AttrValue[7] & 0xFF) << 24) << 32))))))) & 0xFFFFFFFFL);
    }
    // the object classes handled as keys (2, 3, 4 and 6) are rejected here
    if ( (Cls == 2L) || (Cls == 3L) || (Cls == 4L) || (Cls == 6L) )
    {
      throw new EElPKCS11CryptoProviderError(88119,"Object with the provided handle was not found");
    }
    // createObject is given no parameters; the handle, container link and class are set right
    // after.
    result = super.FCryptoProvider.createObject(null);
    try
    {
      result.setObjectProp(TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_PKCS11_OBJ_HANDLE),SBCryptoProvUtils.getBufferFromInt64(ObjHandle));
      ((TElPKCS11CryptoObject)result).setKeyContainer(this);
      ((TElPKCS11CryptoObject)result).FObjectClass = Cls;
      return result;
    }
    catch (Throwable e)
    {
      // If any setup step fails, the object is returned to the provider before rethrowing.
      final TElCustomCryptoProvider provider = super.FCryptoProvider;
      final TElCustomCryptoObject[] objects = new TElCustomCryptoObject[1];
      objects[0] = result;
      provider.releaseObject(objects);
      result = objects[0];
      throw e;
    }
  }

  public void releaseObject(TElCustomCryptoObject[] Obj)
  {
    checkOpened();
    // Objects of another class, or bound to another container, are rejected with 88121 before
    // anything changes.
    if ( (!(Obj[0] instanceof TElPKCS11CryptoObject) || ((TElPKCS11CryptoObject)Obj[0]).getKeyContainer() != this) )
    {
      throw new EElPKCS11CryptoProviderError(88121,"Object was not acquired from this container");
    }
    ((TElPKCS11CryptoObject)Obj[0]).setKeyContainer(null);
    final TElCustomCryptoProvider provider = super.FCryptoProvider;
    final TElCustomCryptoObject[] objects = new TElCustomCryptoObject[1];
    objects[0] = Obj[0];
    provider.releaseObject(objects);
    Obj[0] = objects[0];
  }

  public String addObject(TElCustomCryptoObject Obj, TElCPParameters Params)
  {
    String result = "";
    Object[] MSRef = new Object[1];
    TElMemoryStream MS = null;
    checkOpened();
    MS = new TElMemoryStream();
    try
    {
      // The object writes its content into the stream, which is then rewound so that the stream
      // overload reads from the first byte and the full size is passed.
      Obj.getData(MS);
      ((TElStream)MS).setPosition(0);
      result = addObject(Obj.getObjectType(),MS,((TElStream)MS).getSize(),Params);
    }
    finally
    {
      MSRef[0] = MS;
      SBUtils.freeAndNil(MSRef);
      MS = (TElMemoryStream) MSRef[0];
    }
    return result;
  }

  public String addObject(byte[] ObjectType, TElCPParameters Params)
  {
    String result = "";
    checkOpened();
    // Adds an object with an empty value: no data, start 0, size 0.
    result = addObject(ObjectType,SBUtils.emptyArray(),0,0,Params);
    return result;
  }

  @Override
  public String addObject(byte[] ObjectType, byte[] Data, int StartIndex, int Size, TElCPParameters Params)
  {
    String result = "";
    checkOpened();
    // The type bytes are compared by content: certificate and data types are the only ones
    // accepted, and any other type throws 88123.
    if ( SBUtils.compareContent(ObjectType,TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_X509CERTIFICATE)) )
    {
      result = createCertificateObject(Data, StartIndex, Size, Params);
    }
    else if ( SBUtils.compareContent(ObjectType,TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_DATA)) )
    {
      result = createDataObject(Data, StartIndex, Size, Params);
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88123,"Unsupported object type");
    }
    return result;
  }

  /**
   * Builds a certificate object from generic parameter names only: label, subject, issuer, serial
   * number and ID, each added only when non-empty. The ID may be generated if the option allows.
   * The value is the slice of Data from StartIndex of length Size, and the result is the new
   * object's handle.
   */
  protected final String createCertificateObject(byte[] Data, int StartIndex, int Size, TElCPParameters Params)
  {
    String result = "";
    byte[] Buf = new byte[0];
    Object[] AttrsRef = new Object[1];
    TElPKCS11CryptoProvider Prov = null;
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    final TElPKCS11AttributeList Attrs;
    TElPKCS11Object NewObj = null;
    long ObjHandle = 0L;
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        Attrs = new TElPKCS11AttributeList(Mdl.getPlatformAlignment(),Mdl.getPlatformPointerSize(),Mdl.getPlatformLongIntSize());
        try
        {
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            // CKA_LABEL
            Attrs.add(3L,Buf);
          }
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            // CKA_SUBJECT
            Attrs.add(257L,Buf);
          }
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ISSUER),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            // CKA_ISSUER
            Attrs.add(129L,Buf);
          }
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SERIAL_NUMBER),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            // CKA_SERIAL_NUMBER
            Attrs.add(130L,Buf);
          }
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) == 0) && ((TElCustomCryptoProvider)Prov).getOptions().getAutoGenerateKeyIDs() )
          {
            Buf = Prov.generateKeyID();
          }
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            // CKA_ID
            Attrs.add(258L,Buf);
          }
          // CKA_VALUE
          Attrs.add(17L,SBUtils.cloneArray(Data, StartIndex, Size));
          // The handler receives a null key because there is no source key for a certificate, and
          // the operation code tells it which kind of object is being built.
          if ( (Prov.FOnAttributesPrepared.method.code != null) )
          {
            Prov.FOnAttributesPrepared.invoke(this, null, TSBPKCS11CryptoObjectOperation.pcooCreateCertificate, Attrs, null);
          }
          final TElPKCS11Object[] NewObjRef = new TElPKCS11Object[1];
          NewObjRef[0] = NewObj;
          // The object is created with a different flag pattern from secret keys, whose second
          // flag is true.
          Sess.addObject(TSBPKCS11ObjectType.otX509Certificate,true,false,true,Attrs,NewObjRef);
          NewObj = NewObjRef[0];
          try
          {
            ObjHandle = NewObj.getHandle();
            result = SBCryptoProvUtils.getStringFromInt64(ObjHandle);
          }
          finally
          {
            // The session's wrapper is released once the handle string has been taken.
            final TElPKCS11Object[] ReleasedObjRef = new TElPKCS11Object[1];
            ReleasedObjRef[0] = NewObj;
            Sess.releaseObject(ReleasedObjRef);
            NewObj = ReleasedObjRef[0];
          }
        }
        finally
        {
          AttrsRef[0] = Attrs;
          SBUtils.freeAndNil(AttrsRef);
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
    return result;
  }

  /**
   * Builds a data object whose only optional attribute is the object ID, read from the
   * object-property parameter or generated. The value is the given slice of Data, and the result
   * is the new object's handle.
   */
  protected final String createDataObject(byte[] Data, int StartIndex, int Size, TElCPParameters Params)
  {
    String result = "";
    byte[] Buf = new byte[0];
    Object[] AttrsRef = new Object[1];
    TElPKCS11CryptoProvider Prov = null;
    TElPKCS11Module Mdl = null;
    final TElPKCS11SessionInfo Sess;
    final TElPKCS11AttributeList Attrs;
    TElPKCS11Object NewObj = null;
    long ObjHandle = 0L;
    Prov = (TElPKCS11CryptoProvider) super.FCryptoProvider;
    Mdl = Prov.FModule;
    if ( (Mdl != null) )
    {
      Sess = Mdl.getSessionByHandle(Prov.FSessionHandle);
      if ( (Sess != null) )
      {
        Attrs = new TElPKCS11AttributeList(Mdl.getPlatformAlignment(),Mdl.getPlatformPointerSize(),Mdl.getPlatformLongIntSize());
        try
        {
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Params,TByteArrayConst.assign(SBCryptoProv.SB_OBJPROP_ID),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) == 0) && ((TElCustomCryptoProvider)Prov).getOptions().getAutoGenerateKeyIDs() )
          {
            Buf = Prov.generateKeyID();
          }
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            // CKA_OBJECT_ID
            Attrs.add(18L,Buf);
          }
          // CKA_VALUE
          Attrs.add(17L,SBUtils.cloneArray(Data, StartIndex, Size));
          if ( (Prov.FOnAttributesPrepared.method.code != null) )
          {
            // The handler sees the data-object operation code and a null key, and may add
            // attributes such as a label before creation.
            Prov.FOnAttributesPrepared.invoke(this, null, TSBPKCS11CryptoObjectOperation.pcooCreateData, Attrs, null);
          }
          final TElPKCS11Object[] NewObjRef = new TElPKCS11Object[1];
          NewObjRef[0] = NewObj;
          Sess.addObject(TSBPKCS11ObjectType.otData,true,false,true,Attrs,NewObjRef);
          NewObj = NewObjRef[0];
          try
          {
            ObjHandle = NewObj.getHandle();
            result = SBCryptoProvUtils.getStringFromInt64(ObjHandle);
          }
          finally
          {
            final TElPKCS11Object[] ReleasedObjRef = new TElPKCS11Object[1];
            ReleasedObjRef[0] = NewObj;
            Sess.releaseObject(ReleasedObjRef);
            NewObj = ReleasedObjRef[0];
          }
        }
        finally
        {
          AttrsRef[0] = Attrs;
          SBUtils.freeAndNil(AttrsRef);
        }
      }
      else
      {
        throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88105,"PKCS#11 module not found");
    }
    return result;
  }

  public String addObject(byte[] ObjectType, TElStream Stream, long Count, TElCPParameters Params)
  {
    String result = "";
    byte[] Buf = new byte[0];
    // A non-negative Count is clamped to the bytes left in the stream, and a negative Count takes
    // all of them; for example, length 100 at position 40 gives 60 for Count 80 or Count -1.
    if ( (Count >= 0) )
    {
      Count = SBUtils.min(Stream.getLength() - Stream.getPosition(), Count);
    }
    else
    {
      Count = Stream.getLength() - Stream.getPosition();
    }
    Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[(int)Count], false, true);
    try
    {
      // The number of bytes streamRead actually reads becomes the size, so a short read stores
      // only the bytes received.
      result = addObject(ObjectType,Buf,0,SBStreams.streamRead(Stream,new byte[][]{Buf},0,Buf.length),Params);
    }
    finally
    {
      final byte[][] KeyBufRef = new byte[1][];
      system.fpc_initialize_array_dynarr(KeyBufRef,0);
      KeyBufRef[0] = Buf;
      // The buffer is released after the object has been added, whether or not that succeeded.
      SBUtils.releaseArray(KeyBufRef);
      Buf = KeyBufRef[0];
    }
    return result;
  }

  public void removeObject(String Handle, TElCPParameters Params)
  {
    TElCustomCryptoObject Obj = null;
    checkOpened();
    // Acquiring first makes key handles fail with 88119, so this overload can delete only non-key
    // objects.
    Obj = acquireObject(Handle,null);
    final TElCustomCryptoProvider provider = super.FCryptoProvider;
    final TElCustomCryptoObject[] objects = new TElCustomCryptoObject[1];
    objects[0] = Obj;
    provider.deleteObject(objects);
    Obj = objects[0];
  }

  public void removeObject(TElCustomCryptoObject Obj, TElCPParameters Params)
  {
    checkOpened();
    final TElCustomCryptoProvider provider = super.FCryptoProvider;
    final TElCustomCryptoObject[] objects = new TElCustomCryptoObject[1];
    objects[0] = Obj;
    // The object is deleted by the provider with no check that it came from this container.
    provider.deleteObject(objects);
    Obj = objects[0];
  }

  public int listObjects(TElStringList HandleList, byte[] ObjectType, String AssociatedWithHandle, TElCPParameters Params)
  {
    int result = 0;
    // StartIndex 0 and MaxCount -1 list every matching object.
    result = listObjects(HandleList, ObjectType, AssociatedWithHandle,0,-1,Params);
    return result;
  }

  public int listObjects(final TElStringList HandleList, byte[] ObjectType, String AssociatedWithHandle, int StartIndex, int MaxCount, TElCPParameters Params)
  {
    try
    {
      int result = 0;
      result = 0;
      // The type filter is passed through to nonKeyObjectConditionFunc, which is bound by name and
      // signature like the key filter.
      result = conditionallyListObjects(HandleList, ObjectType, AssociatedWithHandle, StartIndex, MaxCount, new TSBPKCS11ConditionalListFunc(this, "nonKeyObjectConditionFunc", new Class[] {
        TObject.class, TElPKCS11Object.class, Class.forName("[B"), TElPKCS11Object.class, TSBObject.class, TElCPParameters.class}), Params);
      return result;
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Filters the session's freshly refreshed object list through the given condition and pages the
   * matches. Every match advances a counter, but a handle is added only once the counter has
   * reached StartIndex and while the returned count is below MaxCount; a negative MaxCount removes
   * the limit. For example, with five matches, StartIndex 1 and MaxCount 2, the second and third
   * matches are added and 2 is returned. A null HandleList still counts the matches.
   */
  protected final int conditionallyListObjects(final TElStringList HandleList, byte[] ObjectType, String AssociatedWithHandle, int StartIndex, int MaxCount, final TSBPKCS11ConditionalListFunc func, final TElCPParameters Params)
  {
    final TSBPKCS11ConditionalListFunc ConditionFunc = new TSBPKCS11ConditionalListFunc();
    // The callback is copied into a local before use.
    func.fpcDeepCopy(ConditionFunc);
    int result = 0;
    int i = 0;
    int CurrObjIndex = 0;
    TElPKCS11Object AssObj = null;
    long AssHandle = 0L;
    final TElPKCS11SessionInfo Sess;
    checkOpened();
    Sess = ((TElPKCS11CryptoProvider) super.FCryptoProvider).FModule.getSessionByHandle(((TElPKCS11CryptoProvider) super.FCryptoProvider).FSessionHandle);
    if ( (Sess != null) )
    {
      final ArrayList List = new ArrayList();
      try
      {
        Sess.refreshObjectList(List);
        result = 0;
        CurrObjIndex = 0;
        // An empty association handle means no association filter; otherwise the handle is parsed
        // and the object is acquired from the session for the condition to compare against.
        if ( ((AssociatedWithHandle != null ? AssociatedWithHandle.length() : 0) <= 0) )
        {
          AssObj = null;
        }
        else
        {
          AssHandle = SBCryptoProvUtils.getInt64PropFromString(AssociatedWithHandle,0L);
          AssObj = Sess.acquireObject(AssHandle);
        }
        try
        {
          for (i = 0; i <= List.getCount() - 1; i++)
          {
            // If the callback is unassigned, nothing matches and 0 is returned. The extra data
            // argument is always a null wrapper.
            if ( ((ConditionFunc.method.code != null) && (ConditionFunc.invoke(this, (TElPKCS11Object)List.getItem(i), ObjectType, AssObj, TSBObject.assign(null), Params))) )
            {
              if ( (StartIndex <= CurrObjIndex) )
              {
                if ( (MaxCount > result) || (MaxCount < 0) )
                {
                  if ( (HandleList != null) )
                  {
                    HandleList.add(SBCryptoProvUtils.getStringFromInt64(((TElPKCS11Object)List.getItem(i)).getHandle()));
                  }
                  result++;
                }
              }
              CurrObjIndex++;
            }
          }
        }
        finally
        {
          // The associated object is released on every path, including when no handle was given
          // and it is null.
          final TElPKCS11Object[] AssObjRef = new TElPKCS11Object[1];
          AssObjRef[0] = AssObj;
          Sess.releaseObject(AssObjRef);
          AssObj = AssObjRef[0];
        }
      }
      finally
      {
        // Every wrapper from the refreshed list is freed and the list is cleared, even if the
        // filtering throws; only the handle strings survive.
        for (i = 0; i <= List.getCount() - 1; i++)
        {
          ((TElPKCS11Object)List.getItem(i)).Free();
        }
        ((java.util.ArrayList) (List)).clear();
      }
    }
    else
    {
      throw new EElPKCS11CryptoProviderError(88104,"PKCS#11 session not found");
    }
    return result;
  }

  /**
   * Accepts key objects only when the type filter is empty. With Pars, a non-empty ID must equal
   * the key's ID, and for public and private keys a non-empty subject must match too. With an
   * associated object, the same handle always matches; public or private keys match an associated
   * public key, private key or certificate by key ID; all other pairings fail. For example, a
   * secret key with an associated certificate is rejected.
   */
  protected final boolean keyObjectConditionFunc(TObject Sender, TElPKCS11Object Obj, byte[] ObjType, TElPKCS11Object AssociatedWithObj, TSBObject Data, TElCPParameters Pars)
  {
    TSBObject DataCopy = new TSBObject();
    Data.fpcDeepCopy(DataCopy);
    boolean result = false;
    byte[] Buf = new byte[0];
    result = false;
    // Any non-empty type filter rejects every object, so keys are listed only through the
    // empty-type call.
    if ( ((ObjType != null ? ObjType.length : 0) <= 0) )
    {
      result = Obj instanceof TElPKCS11KeyObject;
      if ( (result && (Pars != null)) )
      {
        Buf = SBCryptoProvUtils.getBufferTypeParameter(Pars,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),SBUtils.emptyArray());
        if ( ((Buf != null ? Buf.length : 0) > 0) )
        {
          result = SBUtils.compareContent(((TElPKCS11KeyObject)Obj).getKeyID(),Buf);
        }
        // Secret keys skip the subject check and are filtered by ID alone.
        if ( (result && ((Obj instanceof TElPKCS11PublicKeyObject) || (Obj instanceof TElPKCS11PrivateKeyObject))) )
        {
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Pars,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            if ( (Obj instanceof TElPKCS11PublicKeyObject) )
            {
              result = SBUtils.compareContent(((TElPKCS11PublicKeyObject)Obj).getSubject(),Buf);
            }
            else if ( (Obj instanceof TElPKCS11PrivateKeyObject) )
            {
              result = SBUtils.compareContent(((TElPKCS11PrivateKeyObject)Obj).getSubject(),Buf);
            }
          }
        }
      }
      if ( (result && (AssociatedWithObj != null)) )
      {
        // Equal handles short-circuit to a match, so the associated key itself is always included.
        if ( (AssociatedWithObj.getHandle() != Obj.getHandle()) )
        {
          if ( ((Obj instanceof TElPKCS11PublicKeyObject) || (Obj instanceof TElPKCS11PrivateKeyObject)) )
          {
            if ( ((AssociatedWithObj instanceof TElPKCS11PublicKeyObject) || (AssociatedWithObj instanceof TElPKCS11PrivateKeyObject)) )
            {
              result = SBUtils.compareContent(((TElPKCS11KeyObject)Obj).getKeyID(),((TElPKCS11KeyObject)AssociatedWithObj).getKeyID());
            }
            else if ( (AssociatedWithObj instanceof TElPKCS11X509CertificateObject) )
            {
              result = SBUtils.compareContent(((TElPKCS11KeyObject)Obj).getKeyID(),((TElPKCS11X509CertificateObject)AssociatedWithObj).getKeyID());
            }
            else
            {
              result = false;
            }
          }
          else
          {
            result = false;
          }
        }
        else
        {
          result = true;
        }
      }
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Accepts only objects that are not keys. A non-empty type narrows the result to certificates or
   * data objects, and an unknown type rejects everything. For certificates, Pars can filter by ID,
   * then subject, then issuer, stopping at the first mismatch. With an associated object, the same
   * handle matches; certificates match associated keys or certificates by key ID; certificates
   * match every other kind of associated object; data objects match nothing.
   */
  protected final boolean nonKeyObjectConditionFunc(TObject Sender, TElPKCS11Object Obj, byte[] ObjType, TElPKCS11Object AssociatedWithObj, TSBObject Data, TElCPParameters Pars)
  {
    TSBObject DataCopy = new TSBObject();
    Data.fpcDeepCopy(DataCopy);
    boolean result = false;
    byte[] Buf = new byte[0];
    result = false;
    if ( !(Obj instanceof TElPKCS11KeyObject) )
    {
      result = true;
    }
    else
    {
      result = false;
    }
    // The type filter runs after the non-key test, so a certificate type can never bring a key
    // back in.
    if ( (result && ((ObjType != null ? ObjType.length : 0) > 0)) )
    {
      if ( SBUtils.compareContent(ObjType,TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_X509CERTIFICATE)) )
      {
        result = Obj instanceof TElPKCS11X509CertificateObject;
      }
      else if ( SBUtils.compareContent(ObjType,TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_DATA)) )
      {
        result = Obj instanceof TElPKCS11DataObject;
      }
      else
      {
        result = false;
      }
    }
    // Only certificates are filtered by Pars; data objects pass however the ID, subject or issuer
    // parameters are set.
    if ( (result && (Obj instanceof TElPKCS11X509CertificateObject) && (Pars != null)) )
    {
      Buf = SBCryptoProvUtils.getBufferTypeParameter(Pars,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),SBUtils.emptyArray());
      if ( ((Buf != null ? Buf.length : 0) > 0) )
      {
        result = SBUtils.compareContent(((TElPKCS11X509CertificateObject)Obj).getKeyID(),Buf);
      }
      if ( (result) )
      {
        Buf = SBCryptoProvUtils.getBufferTypeParameter(Pars,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT),SBUtils.emptyArray());
        if ( ((Buf != null ? Buf.length : 0) > 0) )
        {
          result = SBUtils.compareContent(((TElPKCS11X509CertificateObject)Obj).getSubject(),Buf);
        }
        if ( (result) )
        {
          Buf = SBCryptoProvUtils.getBufferTypeParameter(Pars,TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ISSUER),SBUtils.emptyArray());
          if ( ((Buf != null ? Buf.length : 0) > 0) )
          {
            result = SBUtils.compareContent(((TElPKCS11X509CertificateObject)Obj).getIssuer(),Buf);
          }
        }
      }
    }
    if ( (result && (AssociatedWithObj != null)) )
    {
      if ( (AssociatedWithObj.getHandle() != Obj.getHandle()) )
      {
        if ( (Obj instanceof TElPKCS11X509CertificateObject) )
        {
          if ( ((AssociatedWithObj instanceof TElPKCS11PublicKeyObject) || (AssociatedWithObj instanceof TElPKCS11PrivateKeyObject)) )
          {
            result = SBUtils.compareContent(((TElPKCS11X509CertificateObject)Obj).getKeyID(),((TElPKCS11KeyObject)AssociatedWithObj).getKeyID());
          }
          else if ( (AssociatedWithObj instanceof TElPKCS11X509CertificateObject) )
          {
            result = SBUtils.compareContent(((TElPKCS11X509CertificateObject)Obj).getKeyID(),((TElPKCS11X509CertificateObject)AssociatedWithObj).getKeyID());
          }
          else
          {
            // A certificate paired with any other kind of associated object, such as a data
            // object, is accepted.
            result = true;
          }
        }
        else
        {
          // Data objects never match a different associated object, so an association filter lists
          // at most the associated data object itself.
          result = false;
        }
      }
      else
      {
        result = true;
      }
    }
    return result;
  }

  public void clearObjects()
  {
    TElStringList Lst;
    Object[] LstRef = new Object[1];
    int I = 0;
    TElCustomCryptoObject Obj = null;
    checkOpened();
    Lst = new TElStringList();
    try
    {
      // An empty type and empty association list every non-key object, certificates and data
      // objects alike.
      listObjects(Lst, SBUtils.emptyArray(),"",null);
      for (I = 0; I <= Lst.getCount() - 1; I++)
      {
        // Each object is removed on its own; failures are swallowed so one bad object does not
        // stop the rest.
        try
        {
          Obj = acquireObject(Lst.getString(I),null);
          if ( (Obj != null) )
          {
            removeObject(Obj,null);
          }
        }
        catch (Throwable e)
        {
          // objects that cannot be removed are skipped
        }
      }
    }
    finally
    {
      // The list is freed in every case.
      LstRef[0] = Lst;
      SBUtils.freeAndNil(LstRef);
      Lst = (TElStringList) LstRef[0];
    }
  }

  public TElCustomCryptoKeyContainer clone(TElCPParameters Params)
  {
    TElCustomCryptoKeyContainer result = null;
    // Cloning always fails with 88122; nothing is returned.
    throw new EElPKCS11CryptoProviderError(88122,"Cannot clone this container");
  }

  public void lock()
  {
    // Requires an open container and blocks until the write side of the shared lock is free. Each
    // lock needs a matching unlock, which must run before close because unlock also checks that
    // the container is open.
    checkOpened();
    FLock.waitToWrite();
  }

  public void unlock()
  {
    checkOpened();
    // Releases what lock took; calling it without a prior lock is passed straight to the shared
    // resource.
    FLock.done();
  }

  /**
   * Update, commit and persistentiate have no effect in this container.
   */
  public void update(TElCPParameters Params)
  {
  }

  public void commit(TElCPParameters Params)
  {
  }

  public void persistentiate(TElCPParameters Params)
  {
  }

  public byte[] getContainerProp(byte[] PropID, byte[] Default)
  {
    byte[] result = new byte[0];
    // Every property ID returns the caller's default; the container stores no properties, and
    // setContainerProp discards its input.
    result = Default;
    return result;
  }

  public void setContainerProp(byte[] PropID, byte[] Value)
  {
  }

  public byte[] getContainerAttribute(byte[] AttrID, TSBBoolean Protected, byte[] Default)
  {
    byte[] result = new byte[0];
    // The protected flag is always reported as false, and the default value is returned for any
    // attribute ID.
    TSBBoolean.assign(false).fpcDeepCopy(Protected);
    result = Default;
    return result;
  }

  public void setContainerAttribute(byte[] AttrID, byte[] AttrValue, boolean Protected)
  {
  }

  /**
   * Procedure-variable wrapper through which create calls the static factory method by reflection;
   * invoke packs the provider into the argument array and casts the returned object.
   */
  private static final class VirtualClassMethodPv extends FpcBaseProcVarType
  {
    public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public VirtualClassMethodPv(TMethod meth)
    {
      super(meth);
    }
    
    public VirtualClassMethodPv()
    {
    }
    
    public final TElPKCS11CryptoKeyContainer invoke(TElCustomCryptoProvider CryptoProvider)
    {
      TElPKCS11CryptoKeyContainer result = null;
      Object[] Args = new Object[1];
      Args[0] = CryptoProvider;
      // The cast assumes that the bound factory returns this class or a subclass.
      result = (TElPKCS11CryptoKeyContainer)invokeObjectFunc(Args);
      return result;
    }
  }

  /**
   * With this constructor, FLock stays null and the flags stay false; only the provider
   * constructor creates the lock.
   */
  public TElPKCS11CryptoKeyContainer()
  {
  }

  // looked up by name from create
  public static TElPKCS11CryptoKeyContainer create__fpcvirtualclassmethod__(Class<? extends TElPKCS11CryptoKeyContainer> _cls, TElCustomCryptoProvider CryptoProvider)
  {
    TElPKCS11CryptoKeyContainer result = null;
    // The factory builds this exact class whatever _cls is given.
    result = new TElPKCS11CryptoKeyContainer(CryptoProvider);
    return result;
  }

  public static TElPKCS11CryptoKeyContainer create(Class<? extends TElPKCS11CryptoKeyContainer> _cls, TElCustomCryptoProvider CryptoProvider)
  {
    TElPKCS11CryptoKeyContainer result = null;
    // The factory is bound by the name string to _cls with parameter types Class and provider, so
    // the string must match the static method's name and signature.
    final VirtualClassMethodPv vcm = new TElPKCS11CryptoKeyContainer.VirtualClassMethodPv();
    new TElPKCS11CryptoKeyContainer.VirtualClassMethodPv(_cls, "create__fpcvirtualclassmethod__", new Class[] {
      Class.class, TElCustomCryptoProvider.class}).fpcDeepCopy(vcm);
    result = vcm.invoke(CryptoProvider);
    return result;
  }

  static
  {
    // The helper called here is empty, so class loading does no extra setup.
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  // rethrows any exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // Generic erasure makes the cast to T unchecked, so any Throwable, checked or not, leaves
    // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e) so the
    // compiler sees the branch end.
    throw (T) thrown;
  }

}
