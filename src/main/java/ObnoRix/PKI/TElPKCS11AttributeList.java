/*
 * Keeps an ordered collection of attribute entries, each an attribute type number paired with a
 * byte value, and can write them into native memory as an array of fixed-size attribute structures
 * followed by their values. The type numbers and the values live in two parallel lists that every
 * mutator grows, shrinks or shifts together, so one index names one entry in both. Typed add and
 * insert helpers turn numbers and booleans into little-endian byte values, sized by the platform
 * long size given to the constructor. serialize can be called with a size of zero to learn the
 * needed buffer size, then again with a buffer of that size to fill it.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11AttributeList extends TObject 
{
  /**
   * Attribute types stored as boxed Integer, one per entry; -1 marks a slot created by add() or
   * insert(int) whose type has not been set yet.
   */
  protected ArrayList FAttributes;
  protected TElByteArrayList FValues;
  /**
   * Passed on to TPKCS11Attribute so the structure size and layout match the target platform;
   * FPlatformLongIntSize is also the value alignment unit in serialize and picks 4-byte or 8-byte
   * integer encoding.
   */
  protected int FPlatformAlignment;
  protected int FPlatformPointerSize;
  protected int FPlatformLongIntSize;
  public final long getAttribute(int Index) {
    long result = 0;
    // intValue sign-extends into the long result, so a type stored as 0x80000000 comes back as
    // -2147483648.
    result = ((Integer) FAttributes.getItem(Index)).intValue();
    return result;
  }
  
  public final void setAttribute(int Index, long Value) {
    // Only the low 32 bits of the type are kept.
    FAttributes.setItem(Index, (int) Value);
  }
  
  public final byte[] getValue(int Index) {
    byte[] result = new byte[0];
    result = FValues.getItem(Index);
    return result;
  }
  
  public final void setValue(int Index, byte[] Value) {
    FValues.setItem(Index, Value);
  }
  
  public final int getCount() {
    int i = 0;
    int result = FAttributes.getCount();
    return result;
  }
  
  /**
   * Both loops test only FValues, relying on the two lists having equal length; shrinking drops
   * entries from the end, growing appends placeholders, e.g. going from 3 to 5 adds two entries of
   * type -1 with empty values.
   */
  public final void setCount(int Value) {
    while (FValues.getCount() > (int) Value) {
      FValues.delete((int) (FValues.getCount() - 1));
      FAttributes.removeAt((int) (FAttributes.getCount() - 1));
    }
    while (FValues.getCount() < (int) Value) {
      FAttributes.add(Integer.valueOf(-1));
      FValues.add(SBUtils.emptyArray());
    }
  }
  
  public TElPKCS11AttributeList(int PlatformAlignment, int PlatformPointerSize, int PlatformLongIntSize) {
    FAttributes = new ArrayList();
    FValues = new TElByteArrayList();
    FPlatformAlignment = (int) PlatformAlignment;
    FPlatformPointerSize = (int) PlatformPointerSize;
    FPlatformLongIntSize = (int) PlatformLongIntSize;
  }
  
  @Override
  public void Destroy() {
    // freeAndNil takes a one-element array as a by-reference slot, and the field is reloaded from
    // that slot afterwards.
    Object[] attributesRef = new Object[1];
    attributesRef[0] = FAttributes;
    SBUtils.freeAndNil(attributesRef);
    FAttributes = (ArrayList) attributesRef[0];
    
    Object[] valuesRef = new Object[1];
    valuesRef[0] = FValues;
    SBUtils.freeAndNil(valuesRef);
    FValues = (TElByteArrayList) valuesRef[0];
    
    super.Destroy();
  }
  
  public final void assign(TElPKCS11AttributeList Source) {
    int I = 0;
    int Index = 0;
    clear();
    {
      final int len = Source.getCount() - 1;
      I = 0;
      if (len >= I) {
        I--;
        do {
          {
            I++;
            Index = (int) add();
            setAttribute((int) Index, Source.getAttribute((int) I));
            setValue((int) Index, SBUtils.cloneArray(Source.getValue((int) I)));
          }
        } while (!(len <= I));
      }
    }
    
  }
  
  /**
   * Appends a placeholder to both lists and returns the index from FValues, which is the new last
   * position because the lists stay the same length.
   */
  public final int add() {
    int i = 0;
    FAttributes.add(Integer.valueOf(-1));
    int result = FValues.add(SBUtils.emptyArray());
    return result;
  }
  
  public final int add(long Attribute, byte[] Value) {
    int i = 0;
    int result = add();
    setAttribute((int) result, Attribute);
    // The value is cloned, so the caller may reuse or release its array after the call.
    setValue((int) result, SBUtils.cloneArray(Value));
    return result;
  }
  
  /**
   * Encodes Value little-endian: 4 bytes when the platform long size is 4, otherwise 8. For
   * example 0x01020304 with size 4 gives {04, 03, 02, 01}; with size 8, a negative value fills the
   * upper four bytes with 0xFF.
   */
  public final int add(long Attribute, long Value) {
    byte[] S = new byte[0];
    int i = 0;
    long T = 0;
    if ((int) FPlatformLongIntSize != 4) {
      S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[8], false, true);
      T = Value; 
      S[0] = (byte) ((((int) T & 0xFF) & 0xFF));
      S[1] = (byte) (((((int) (T >>> 8) & 0xFF)) & 0xFF));
      S[2] = (byte) (((((int) (T >>> 16) & 0xFF)) & 0xFF));
      S[3] = (byte) (((((int) (T >>> 24) & 0xFF)) & 0xFF));
      S[4] = (byte) (((((int) (T >>> 32) & 0xFF)) & 0xFF));
      S[5] = (byte) (((((int) (T >>> 40) & 0xFF)) & 0xFF));
      S[6] = (byte) (((((int) (T >>> 48) & 0xFF)) & 0xFF));
      S[7] = (byte) (((((int) (T >>> 56) & 0xFF)) & 0xFF));
    }
    else {
      S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[4], false, true);
      
      S[0] = (byte) (((((int) Value) & 0xFF) & 0xFF));
      S[1] = (byte) (((((int) (Value >>> 8) & 0xFF)) & 0xFF));
      S[2] = (byte) (((((int) (Value >>> 16) & 0xFF)) & 0xFF));
      S[3] = (byte) (((((int) (Value >>> 24) & 0xFF)) & 0xFF));
    }
    
    // add(long, byte[]) stores a clone, which is why the local S can be released right after.
    int result = add(Attribute, S);
    
    {
      // releaseArray needs a by-reference slot, so S is passed through a one-element holder and
      // read back.
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
    return result;
  }
  
  /**
   * Stores the flag as a single byte, 1 for true and 0 for false.
   */
  public final int add(long Attribute, boolean Value) {
    byte[] S = new byte[0];
    int i = 0;
    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[1], false, true);
    if (Value) {
      S[0] = 1;
    }
    else {
      S[0] = 0;
    }
    
    int result = add(Attribute, S);
    
    {
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
    return result;
  }
  
  public final int addByte(long Attribute, byte b) {
    // Widening with the mask keeps the byte's bit pattern, so -1 is stored as 0xFF.
    short Value = (short) (b & 0xff);
    byte[] S = new byte[0];
    int i = 0;
    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[1], false, true);
    
    S[0] = (byte) Value;
    
    int result = add(Attribute, S);
    
    {
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
    return result;
  }
  
  /**
   * Two bytes, low byte first: 0x1234 becomes {34, 12}.
   */
  public final int addWord(long Attribute, short s) {
    int Value = (s & 0xffff);
    byte[] S = new byte[0];
    int i = 0;
    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[2], false, true);
    S[0] = (byte) (((Value & 0xFF) & 0xFF));
    S[1] = (byte) (((((Value >>> 8) & 0xFF)) & 0xFF));
    
    int result = add(Attribute, S);
    
    {
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
    return result;
  }
  
  /**
   * Keeps only the low three bytes, low first: 0x01020304 becomes {04, 03, 02}.
   */
  public final int addThreeByteInteger(long Attribute, long Value) {
    byte[] S = new byte[0];
    int i = 0;
    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[3], false, true);
    
    S[0] = (byte) ((((int) Value & 0xFF) & 0xFF));
    S[1] = (byte) (((((int) (Value >>> 8) & 0xFF)) & 0xFF));
    S[2] = (byte) (((((int) (Value >>> 16) & 0xFF)) & 0xFF));
    
    int result = add(Attribute, S);
    
    {
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
    return result;
  }
  
  /**
   * Chooses the shortest encoding by range: below 256 one byte, below 65536 two, below 16777216
   * three, otherwise the platform-size form of add(long, long). For example 300 (0x12C) goes to
   * addWord and becomes {2C, 01}; a negative value takes the one-byte branch, so -1 becomes {FF}.
   */
  public final int addIntegerOptEnc(long Attribute, long Value) {
    int result = 0;
    if (Value >= 256) {
      long l = Value;
      if (l < 256 || l >= 65536) {
        long l1 = Value;
        if (l1 < 65536 || l1 >= 16777216) {
          result = (int) add(Attribute, Value);
        }
        else {
          result = (int) addThreeByteInteger(Attribute, Value);
        }
      }
      else {
        result = (int) addWord(Attribute, (short) ((int) Value & 0xffff));
      }
    }
    else {
      result = (int) addByte(Attribute, (byte) ((int) Value & 0xff));
    }

    return result;
  }
  
  /**
   * Inserts a placeholder at Index in both lists, moving the entry that was there and all later
   * ones up by one.
   */
  public final void insert(int Index) {
    FAttributes.insert((int) Index, -1);
    FValues.insert((int) Index, SBUtils.emptyArray());
  }
  
  /**
   * The value is cloned, as in add(long, byte[]).
   */
  public final void insert(int Index, long Attribute, byte[] Value) {
    insert((int) Index);
    FAttributes.setItem(Index, (int) Attribute);
    FValues.setItem(Index, SBUtils.cloneArray(Value));
  }
  
  /**
   * Uses the same 4-byte or 8-byte little-endian encoding as add(long, long).
   */
  public final void insert(int Index, long Attribute, long Value) {
    byte[] S = new byte[0];
    long T = 0;
    if ((int) FPlatformLongIntSize != 4) {
      S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[8], false, true);
      T = Value; 
      S[0] = (byte) ((((int) T & 0xFF) & 0xFF));
      S[1] = (byte) (((((int) (T >>> 8) & 0xFF)) & 0xFF));
      S[2] = (byte) (((((int) (T >>> 16) & 0xFF)) & 0xFF));
      S[3] = (byte) (((((int) (T >>> 24) & 0xFF)) & 0xFF));
      S[4] = (byte) (((((int) (T >>> 32) & 0xFF)) & 0xFF));
      S[5] = (byte) (((((int) (T >>> 40) & 0xFF)) & 0xFF));
      S[6] = (byte) (((((int) (T >>> 48) & 0xFF)) & 0xFF));
      S[7] = (byte) (((((int) (T >>> 56) & 0xFF)) & 0xFF));
    }
    else {
      S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[4], false, true);
      
      S[0] = (byte) (((((int) Value) & 0xFF) & 0xFF));
      S[1] = (byte) (((((int) (Value >>> 8) & 0xFF)) & 0xFF));
      S[2] = (byte) (((((int) (Value >>> 16) & 0xFF)) & 0xFF));
      S[3] = (byte) (((((int) (Value >>> 24) & 0xFF)) & 0xFF));
    }
    
    insert(Index, Attribute, S);
    
    {
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
  }
  
  public final void insert(int Index, long Attribute, boolean Value) {
    byte[] S = new byte[0];
    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[1], false, true);
    if (Value) {
      S[0] = 1;
    }
    else {
      S[0] = 0;
    }
    
    insert(Index, Attribute, S);
    
    {
      final byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      final byte[][] ref = holder; 
      ref[0] = S;
      SBUtils.releaseArray(ref);
      S = ref[0];
    }
  }
  
  /**
   * Linear scan returning the first entry whose stored type equals the low 32 bits of Attribute,
   * or -1 when none matches or the list is empty.
   */
  public final int indexOf(long Attribute) {
    int result = 0;
    int I = 0;
    result = -1;
    {
      final int len = FAttributes.getCount() - 1;
      I = 0;
      if (len >= I) {
        I--;
doLoop:
        do {
          {
            I++;
            if ((int) Attribute == ((Integer) FAttributes.getItem(I)).intValue()) {
              result = (int) I;
              break doLoop;
            }
          }
        } while (!(len <= I));
      }
    }
    
    return result;
  }
  
  /**
   * Removes the entry from both lists so they stay aligned.
   */
  public final void remove(int Index) {
    FValues.delete((int) Index);
    FAttributes.removeAt((int) Index);
  }
  
  public final void clear() {
    ((java.util.ArrayList) FAttributes).clear();
    FValues.clear();
  }
  
  // Writes the attribute structures first, followed by their values, each value aligned to the long int size
  public final void serialize(JNI$Pointer Buffer, int[] Size) {
    // Size[0] is both input and output: zero asks only for the estimated byte count, while a
    // nonzero value gives the capacity of Buffer and on return holds the bytes actually written.
    byte[] S = new byte[0];
    byte[] TmpBuf = new byte[0];
    int I1 = 0, EstSize = 0;
    TPKCS11Attribute CurrAttrib = null;
    int CurrAttrSize = 0;
    JNI$Pointer CurrPtr = null, DataPtr = null;
    byte[] v = null;
    int Len = 0;
    long Delta = 0;
    int CurrOffset = 0, DataOffset = 0;
    
    try {
      S = SBUtils.emptyArray();
      
      // A throwaway structure built with the platform settings supplies the fixed size of one
      // attribute structure.
      CurrAttrib = new TPKCS11Attribute(FPlatformAlignment, FPlatformPointerSize, FPlatformLongIntSize);
      CurrAttrSize = ((TElDynStruct) CurrAttrib).getSize();
      EstSize = 0;
      {
        final int len = getCount() - 1;
        I1 = 0;
        if (len >= I1) {
          I1--;
          do {
            {
              I1++;
              EstSize += CurrAttrSize;
              v = (byte[]) getValue((int) I1);
              // A null value counts as zero bytes.
              EstSize += (v != null ? v.length : 0);
            }
          } while (!(len <= I1));
        }
      }
      
      // room for the alignment padding of each value
      EstSize += (int) getCount() << 3;
      // The estimate includes up to 8 padding bytes per entry, so a buffer sized to the bytes
      // finally used but smaller than this worst case is still rejected.
      if (Size[0] != 0 && Size[0] < EstSize) {
        throw new Exception("Buffer is too small");
      }
      if ((int) Size[0] != 0) {
        CurrOffset = 0;
        DataOffset = 0;
        CurrPtr = (JNI$Pointer) Buffer;
        // Values start right after the structure array; for example, 3 entries with a 24-byte
        // structure put the first value at Buffer + 72.
        DataPtr = JNI$Pointer.getInstance(CurrPtr.getValue() + CurrAttrSize * getCount());
        {
          final int len = getCount() - 1;
          I1 = 0;
          if (len >= I1) {
            I1--;
            do {
              {
                I1++;
                S = (byte[]) getValue((int) I1);
                Len = (S != null ? S.length : 0);
                // Padding to the next multiple of the long size, computed from the low 32 bits of
                // the absolute address: with size 8 and an address ending in 0x1C, the remainder
                // is 4, so Delta is 4.
                Delta = (FPlatformLongIntSize - (((DataOffset + DataPtr.getValue()) & 0xffffffffL) % FPlatformLongIntSize));
                // An already aligned address gives Delta equal to the long size, which the upper
                // bound excludes, so no padding is added.
                if (Delta > 0 && Delta < FPlatformLongIntSize) {
                  DataOffset += (int) Delta;
                }
                
                CurrAttrib = new TPKCS11Attribute(FPlatformAlignment, FPlatformPointerSize, FPlatformLongIntSize);
                try {
                  CurrAttrib._type = getAttribute((int) I1);
                  // pValue holds the absolute address of the value, so the written structures are
                  // valid only at this Buffer's location.
                  CurrAttrib.pValue = JNI$Pointer.getInstance(DataOffset + DataPtr.getValue());
                  CurrAttrib.ulValueLen = Len;
                  TmpBuf = ((TElDynStruct) CurrAttrib).serialize();
                  JNI$Pointer.copy(SBUtils.byteArrayToJByteArray(TmpBuf), 0, CurrPtr, CurrOffset, TmpBuf != null ? TmpBuf.length : 0);
                  JNI$Pointer.copy(S, 0, DataPtr, DataOffset, (int) Len);
                  
                  {
                    final byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    final byte[][] ref = holder; 
                    ref[0] = TmpBuf;
                    SBUtils.releaseArray(ref);
                    TmpBuf = ref[0];
                  }
                  
                  {
                    CurrOffset += CurrAttrSize;
                    DataOffset += (int) Len;
                  }
                }
                finally {
                  // The per-entry structure is freed even if a copy throws.
                  Object[] attribRef;
                  attribRef = new Object[1];
                  attribRef[0] = CurrAttrib;
                  SBUtils.freeAndNil(attribRef);
                  CurrAttrib = (TPKCS11Attribute) attribRef[0];
                }
              }
            } while (!(len <= I1));
          }
        }
        
        long value = Buffer.getValue();
        // The result counts from Buffer to the end of the last value, padding included; with no
        // entries DataPtr equals Buffer and the size is 0.
        value = DataOffset + DataPtr.getValue() - value;
        Size[0] = (int) value;
      }
      else {
        Size[0] = (int) EstSize;
      }
    }
    catch (Throwable e) {
      // Passes any failure on unchanged, including the checked Exception for a small buffer,
      // without declaring it.
      throw rethrow(e);
    }
  }
  
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    byte[] V = new byte[0];
    int I = 0;
    result.setLength(0);
    {
      final int len = getCount() - 1;
      I = 0;
      if (len >= I) {
        I--;
        do {
          {
            I++;
            V = getValue(I);
            // Writes one line per entry as NAME=value, with the value rendered by binaryToString
            // and lines ended by CR LF.
            result.append(getAttributeNameByID(getAttribute(I)) + "=" + SBUtils.binaryToString(V) + "\r\n");
          }
        } while (!(len <= I));
      }
    }
    
    return result.toString();
  }
  
  /**
   * Each test first subtracts the gap from the previous known ID, so a name's ID is the sum of the
   * gaps before it. For example, ID 17 drops to 16, 15 and 14, misses 13, then 14 - 13 = 1 matches
   * CKA_VALUE. An ID between known ones is passed over, and every later comparison then sees a
   * smaller or negative remainder, so it ends as UNKNOWN.
   */
  public static final String getAttributeNameByID(long ID) {
    long index = ID;
    // Negative IDs skip every test and return UNKNOWN.
    if (index >= 0) {
      if (index == 0) {
        return "CKA_CLASS";
      }
      if (index == 1) {
        return "CKA_TOKEN";
      }
      if ((index -= 1) == 1) {
        return "CKA_PRIVATE";
      }
      if ((index -= 1) == 1) {
        return "CKA_LABEL";
      }
      if ((index -= 1) == 13) {
        return "CKA_APPLICATION";
      }
      if ((index -= 13) == 1) {
        return "CKA_VALUE";
      }
      if ((index -= 1) == 1) {
        return "CKA_OBJECT_ID";
      }
      if ((index -= 1) == 110) {
        return "CKA_CERTIFICATE_TYPE";
      }
      if ((index -= 110) == 1) {
        return "CKA_ISSUER";
      }
      if ((index -= 1) == 1) {
        return "CKA_SERIAL_NUMBER";
      }
      if ((index -= 1) == 1) {
        return "CKA_AC_ISSUER";
      }
      if ((index -= 1) == 1) {
        return "CKA_OWNER";
      }
      if ((index -= 1) == 1) {
        return "CKA_ATTR_TYPES";
      }
      if ((index -= 1) == 1) {
        return "CKA_TRUSTED";
      }
      if ((index -= 1) == 1) {
        return "CKA_CERTIFICATE_CATEGORY";
      }
      if ((index -= 1) == 2) {
        return "CKA_URL";
      }
      if ((index -= 2) == 1) {
        return "CKA_HASH_OF_SUBJECT_PUBLIC_KEY";
      }
      if ((index -= 1) == 1) {
        return "CKA_HASH_OF_ISSUER_PUBLIC_KEY";
      }
      if ((index -= 1) == 5) {
        return "CKA_CHECK_VALUE";
      }
      if ((index -= 5) == 112) {
        return "CKA_KEY_TYPE";
      }
      if ((index -= 112) == 1) {
        return "CKA_SUBJECT";
      }
      if ((index -= 1) == 1) {
        return "CKA_ID";
      }
      if ((index -= 1) == 1) {
        return "CKA_SENSITIVE";
      }
      if ((index -= 1) == 1) {
        return "CKA_ENCRYPT";
      }
      if ((index -= 1) == 1) {
        return "CKA_DECRYPT";
      }
      if ((index -= 1) == 1) {
        return "CKA_WRAP";
      }
      if ((index -= 1) == 1) {
        return "CKA_UNWRAP";
      }
      if ((index -= 1) == 1) {
        return "CKA_SIGN";
      }
      if ((index -= 1) == 1) {
        return "CKA_SIGN_RECOVER";
      }
      if ((index -= 1) == 1) {
        return "CKA_VERIFY";
      }
      if ((index -= 1) == 1) {
        return "CKA_VERIFY_RECOVER";
      }
      if ((index -= 1) == 1) {
        return "CKA_DERIVE";
      }
      if ((index -= 1) == 4) {
        return "CKA_START_DATE";
      }
      if ((index -= 4) == 1) {
        return "CKA_END_DATE";
      }
      if ((index -= 1) == 15) {
        return "CKA_MODULUS";
      }
      if ((index -= 15) == 1) {
        return "CKA_MODULUS_BITS";
      }
      if ((index -= 1) == 1) {
        return "CKA_PUBLIC_EXPONENT";
      }
      if ((index -= 1) == 1) {
        return "CKA_PRIVATE_EXPONENT";
      }
      if ((index -= 1) == 1) {
        return "CKA_PRIME_1";
      }
      if ((index -= 1) == 1) {
        return "CKA_PRIME_2";
      }
      if ((index -= 1) == 1) {
        return "CKA_EXPONENT_1";
      }
      if ((index -= 1) == 1) {
        return "CKA_EXPONENT_2";
      }
      if ((index -= 1) == 1) {
        return "CKA_COEFFICIENT";
      }
      if ((index -= 1) == 8) {
        return "CKA_PRIME";
      }
      if ((index -= 8) == 1) {
        return "CKA_SUBPRIME";
      }
      if ((index -= 1) == 1) {
        return "CKA_BASE";
      }
      if ((index -= 1) == 1) {
        return "CKA_PRIME_BITS";
      }
      if ((index -= 1) == 1) {
        return "CKA_SUBPRIME_BITS";
      }
      if ((index -= 1) == 45) {
        return "CKA_VALUE_LEN";
      }
      if ((index -= 45) == 1) {
        return "CKA_EXTRACTABLE";
      }
      if ((index -= 1) == 1) {
        return "CKA_LOCAL";
      }
      if ((index -= 1) == 1) {
        return "CKA_NEVER_EXTRACTABLE";
      }
      if ((index -= 1) == 1) {
        return "CKA_ALWAYS_SENSITIVE";
      }
      if ((index -= 1) == 11) {
        return "CKA_MODIFIABLE";
      }
      if ((index -= 11) == 146) {
        return "CKA_ALWAYS_AUTHENTICATE";
      }
      if ((index -= 146) == 14) {
        return "CKA_WRAP_WITH_TRUSTED";
      }
    }
    
    return "UNKNOWN";
  }
  
  /**
   * Creates neither list; FAttributes and FValues stay null and the platform sizes stay 0.
   */
  public TElPKCS11AttributeList() {
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {
  }
  
  
  /**
   * Casting to the unchecked type parameter lets a checked Throwable be thrown without a throws
   * clause; the RuntimeException return type only allows callers to write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
