/*
 * Keeps an ordered list of TElU2FUserKey objects that it frees on clear and Destroy. When an
 * owning TElU2FUsers is set, getKey and lookup call FAccess.waitToRead and add and clear call
 * waitToWrite, each paired with done in a finally block; getCount calls neither. A collection made
 * with a null owner, as TElU2FUser does, skips FAccess everywhere.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElU2FUserKeys extends TObject 
{

  protected ArrayList FKeys;	
  /**
   * Source of the FAccess object; when null, no method calls it.
   */
  protected TElU2FUsers FOwner;

  static {
    fpc_init_typed_consts_helper();
  }

  /**
   * Used by getKeyItem, the public way to read an entry by position.
   */
  protected final TElU2FUserKey getKey(int index) 
  {
    TElU2FUserKey result = null;
        
    if (null != FOwner)
      FOwner.FAccess.waitToRead();
        
    try
    {
      result = (TElU2FUserKey)(FKeys.getItem(index));
    }
    finally
    {
      if (null != FOwner)
        FOwner.FAccess.done();
    }
    return result;
  }

  public final int getCount() 
  {
    int result = 0;
    result = FKeys.getCount();
    return result;
  }

  public TElU2FUserKeys(TElU2FUsers Owner) 
  {
    FOwner = Owner;
    FKeys = new ArrayList();
  }

  /**
   * Keys are freed through clear before the list itself is released.
   */
  public void Destroy() 
  {
    clear();
    Object[] keysRef = new Object[]{ FKeys };
    SBUtils.freeAndNil(keysRef);
    FKeys = (ArrayList)keysRef[0];
    FOwner = null;
    super.Destroy();
  }

  /**
   * Frees every key object, then empties the list, all while holding write access.
   */
  public final void clear() 
  {
    TElU2FUserKey KeyEntry = null;
    int i, iOutBound;
        
    if (null != FOwner)
      FOwner.FAccess.waitToWrite();
        
    try 
    {
      iOutBound = FKeys.getCount() - 1;
      for (i = 0; i <= iOutBound; i++) 
      {
        KeyEntry = (TElU2FUserKey)FKeys.getItem(i);
        Object[] entryRef = new Object[]{ KeyEntry };
        SBUtils.freeAndNil(entryRef);
        KeyEntry = (TElU2FUserKey)entryRef[0];
      }
      FKeys.clear();
    }        
    finally 
    {
      if (null != FOwner)
        FOwner.FAccess.done();
    }
  }

  /**
   * Creates the key before taking write access, so only the list insertion happens under it.
   */
  public final TElU2FUserKey add() 
  {
    TElU2FUserKey result = null;
    result = new TElU2FUserKey();
    
    if (null != FOwner)
      FOwner.FAccess.waitToWrite();
    
    try
    {
      FKeys.add(result);
    }
    finally
    {
      if (null != FOwner)
        FOwner.FAccess.done();
    }
    return result;
  }

  public final TElU2FUserKey add(byte[] KeyHandle, byte[] PublicKey, int Counter) 
  {
    TElU2FUserKey result = null;
    // Defaults the version to U2F_V2.
    result = add(KeyHandle, PublicKey, Counter, "U2F_V2");
    return result;
  }
        
  public final TElU2FUserKey add(byte[] KeyHandle, byte[] PublicKey, int Counter, String Version) 
  {
    TElU2FUserKey result = null;
    result = new TElU2FUserKey();
    
    if (null != FOwner)
      FOwner.FAccess.waitToWrite();
    
    try
    {
      FKeys.add(result);
      // Null or empty arrays are skipped, so the key keeps its empty defaults; non-empty ones are
      // cloned, so later changes to the caller's arrays do not reach the stored key.
      if (((KeyHandle == null) ? 0 : KeyHandle.length) > 0)
        result.setKeyHandle(SBUtils.cloneArray(KeyHandle));
        
      if (((PublicKey == null) ? 0 : PublicKey.length) > 0)
        result.setPublicKey(SBUtils.cloneArray(PublicKey));
      result.setCounter(Counter);
      // Version is stored as passed, null included.
      result.setVersion(Version);
    }
    finally
    {
      if (null != FOwner)
        FOwner.FAccess.done();
    }
    return result;
  }

  /**
   * Returns the first key matching every non-empty criterion, or null. A null or empty argument
   * matches any key, so lookup(h, null) finds the first key whose handle compares equal to h, and
   * lookup(null, null) returns the first key, or null on an empty list.
   */
  public final TElU2FUserKey lookup(byte[] KeyHandle, byte[] PublicKey) 
  {
    TElU2FUserKey result = null;
    TElU2FUserKey AKey = null;
    boolean PartialMatch;
    int i, iOutBound;
    
    result = null;
    
    if (null != FOwner)
      FOwner.FAccess.waitToRead();
        
    try 
    {
      iOutBound = FKeys.getCount() - 1;
      for (i = 0; i <= iOutBound; i++) 
      {
        AKey = (TElU2FUserKey)FKeys.getItem(i);
        PartialMatch = true;
        if (((KeyHandle == null) ? 0 : KeyHandle.length) > 0)
          if (SBUtils.compareArrays(KeyHandle, AKey.getKeyHandle()) != 0)
            PartialMatch = false;
        if ((((PublicKey == null) ? 0 : PublicKey.length) > 0))
          if (SBUtils.compareArrays(PublicKey, AKey.getPublicKey()) != 0)
            PartialMatch = false;
        if (PartialMatch) 
        {
          result = AKey;
          break;
        }
      }
    }        
    finally 
    {
      if (null != FOwner)
        FOwner.FAccess.done();
    }
 
    return result;
  }

  public final TElU2FUserKey getKeyItem(int index) 
  {
    TElU2FUserKey result = null;
    result = getKey(index);
    return result;
  }

  public TElU2FUserKeys() {}

  public static void fpc_init_typed_consts_helper() {}
}
