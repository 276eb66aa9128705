/*
 * Reads and writes attributes of PKCS#11 objects through a loaded module, and maps PKCS#11 key
 * type numbers to library algorithm codes. Every read goes through getObjectAttribute, which makes
 * two C_GetAttributeValue calls: the first only asks for the value length, the second fills a
 * buffer of that length. The typed getters decode those bytes and return a caller-given default
 * when decoding fails and defaultExceptionHandler does not ask for a rethrow. Every write goes
 * through setObjectAttribute, and the typed setters encode values in the same layouts that the
 * getters read.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11Utils extends TObject {
  public static byte[] getObjectAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute) {
    byte[] result = new byte[0];
    long CKRes = 0;
    Object Result = null;
    JNI$Pointer pAttribs = null;
    JNI$Pointer ResultPin = null;
    int Len = 0;
    // The attribute struct is sized from the module's platform alignment, pointer size and long
    // size, so each call builds it from the same Module it passes to the library.
    TPKCS11Attribute Attribs = new TPKCS11Attribute(Module.getPlatformAlignment(), Module.getPlatformPointerSize(), Module.getPlatformLongIntSize());
    try {
      Attribs._type = Attribute;
      Attribs.ulValueLen = 0;
      // A null value pointer with zero length makes this first call a length query only; no value
      // bytes are requested.
      Attribs.pValue = SBDynStruct.nullPtr();
      pAttribs = (JNI$Pointer) ((TElDynStruct) Attribs).getPointer();
      CKRes = SBPKCS11Base.c_GetAttributeValue(Module.getHLib(), hSession, hObject, pAttribs, 1);
      ((TElDynStruct) Attribs).deserialize();
      // deserialize runs before this read so that ulValueLen holds the length set by the call
      // rather than the 0 set above.
      Len = (int) (Attribs.ulValueLen);
    } finally {
      Object[] Ref = new Object[1];
      Ref[0] = Attribs;
      // The struct is freed before CKRes is checked, so it is released even when the error check
      // below ends the method.
      SBUtils.freeAndNil(Ref);
      Attribs = (TPKCS11Attribute) Ref[0];
    }
    if (CKRes != 0L) {
      SBPKCS11Base.pkcs11CheckError(Module.getHLib(), 24, CKRes);
    } else {
      // Len sizes the result array; when the module reports zero length, the empty array is
      // returned without a second call.
      result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Len], false, true);
      if ((result != null ? result.length : 0) > 0) {
        // A fresh struct is built because the first one was freed in the finally block above.
        Attribs = new TPKCS11Attribute(Module.getPlatformAlignment(), Module.getPlatformPointerSize(), Module.getPlatformLongIntSize());
        try {
          Attribs._type = Attribute;
          Attribs.ulValueLen = Len;
          // The result array, wrapped in ResultPin, is passed as the value buffer for the second
          // call, whose length is the Len reported by the first.
          ResultPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(result));
          try {
            Attribs.pValue = ResultPin;
            pAttribs = (JNI$Pointer) ((TElDynStruct) Attribs).getPointer();
            // Unlike the first call, this result goes straight to pkcs11CheckError while the
            // struct and pin are still held; the finally blocks free both either way.
            SBPKCS11Base.pkcs11CheckError(Module.getHLib(), 24, SBPKCS11Base.c_GetAttributeValue(Module.getHLib(), hSession, hObject, pAttribs, 1));
            ((TElDynStruct) Attribs).deserialize();
          } finally {
            ResultPin.free();
          }
        } finally {
          Object[] Ref = new Object[1];
          Ref[0] = Attribs;
          SBUtils.freeAndNil(Ref);
          Attribs = (TPKCS11Attribute) Ref[0];
        }
      }
    }

    return result;
  }

  /**
   * Any failure in the read is passed to defaultExceptionHandler; it is rethrown when the handler
   * returns true, otherwise Def is returned.
   */
  public static byte[] getBufferTypeAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, byte[] Def) {
    byte[] result = new byte[0];
    try {
      result = TElPKCS11Utils.getObjectAttribute(c, Module, hSession, hObject, Attribute);
    } catch (Exception e) {
      if (SBUtils.defaultExceptionHandler(e)) {
        throw e;
      } else {
        result = Def;
      }
    }
    return result;
  }

  public static boolean getBooleanAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, boolean Def) {
    byte[] Val = new byte[0];
    boolean result = false;
    try {
      try {
        Val = TElPKCS11Utils.getObjectAttribute(c, Module, hSession, hObject, Attribute);
        // Only the first byte is tested, and only the value 1 counts as true. An empty value
        // throws on Val[0] and is handled like any other failure.
        if ((((int) ((int) (Val[0])) & 0x00FF)) != 1) {
          result = false;
        } else {
          result = true;
        }
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        } else {
          result = Def;
        }
      }
    } finally {
      {
        // Val is released in the finally block, so this runs both after a decode and after a
        // fallback to Def.
        byte[][] T = new byte[1][];
        system.fpc_initialize_array_dynarr(T, 0);
        byte[][] TMP_T = T;
        TMP_T[0] = (byte[]) Val;
        SBUtils.releaseArray(TMP_T);
        Val = (byte[]) TMP_T[0];
      }
    }
    return result;
  }

  /**
   * Falls back to Def under the same handler rule as getBufferTypeAttribute.
   */
  public static long getULongAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, long Def) {
    byte[] Val = new byte[0];
    long result = 0;
    try {
      try {
        Val = TElPKCS11Utils.getObjectAttribute(c, Module, hSession, hObject, Attribute);
        if ((Val != null ? Val.length : 0) != 4) {
          // int shifts wrap modulo 32, so the upper four bytes are OR-ed onto the lower ones and only 32 bits are kept
          result = ((Val[0] & 0xFF) | ((Val[1] & 0xFF) << 8) | ((Val[2] & 0xFF) << 16) | ((Val[3] & 0xFF) << 24)
              | (Val[4] & 0xFF) | ((Val[5] & 0xFF) << 40) | ((Val[6] & 0xFF) << 48) | ((Val[7] & 0xFF) << 56)) & 0xffffffffL;
        } else {
          // A four-byte value is read little-endian, for example bytes 01 02 00 00 give 1 + 2*256
          // = 513; the mask keeps the result non-negative in the long.
          result = ((Val[0] & 0xFF) | ((Val[1] & 0xFF) << 8) | ((Val[2] & 0xFF) << 16) | ((Val[3] & 0xFF) << 24)) & 0xffffffffL;
        }
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        } else {
          result = Def;
        }
      }
    } finally {
      {
        byte[][] T = new byte[1][];
        system.fpc_initialize_array_dynarr(T, 0);
        byte[][] TMP_T = T;
        TMP_T[0] = (byte[]) Val;
        SBUtils.releaseArray(TMP_T);
        Val = (byte[]) TMP_T[0];
      }
    }
    return result;
  }

  public static Date getDateAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, Date Def) {
    byte[] Val = new byte[0];
    Date result = null;
    int Y = 0;
    int M = 0;
    int D = 0;
    try {
      // result starts as Def, so any failure that the handlers swallow, or any length other than
      // 8, returns Def unchanged.
      result = Def;
      try {
        Val = TElPKCS11Utils.getObjectAttribute(c, Module, hSession, hObject, Attribute);
        // The value is eight ASCII digits: four for the year, two for the month and two for the
        // day, each parsed by strToInt.
        if ((Val != null ? Val.length : 0) == 8) {
          try {
            Y = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBUtils.cloneArray(Val, 0, 4)));
            M = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBUtils.cloneArray(Val, 4, 2)));
            D = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBUtils.cloneArray(Val, 6, 2)));
            // java.util.Date's constructor counts years from 1900 and months from zero, hence the
            // two offsets.
            result = new Date(Y - 1900, M - 1, D);
          } catch (Exception e) {
            // A parse error here leaves result at Def unless the handler asks for a rethrow.
            if (SBUtils.defaultExceptionHandler(e)) {
              throw e;
            }
          }
        }
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e)) {
          throw e;
        }
      }
    } finally {
      {
        byte[][] T = new byte[1][];
        system.fpc_initialize_array_dynarr(T, 0);
        byte[][] TMP_T = T;
        TMP_T[0] = (byte[]) Val;
        SBUtils.releaseArray(TMP_T);
        Val = (byte[]) TMP_T[0];
      }
    }
    return result;
  }

  public static void setObjectAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, byte[] Value) {
    long CKRes = 0;
    Object Result = null;
    JNI$Pointer Pin = null;
    JNI$Pointer pAttribs = null;
    TPKCS11Attribute Attribs = new TPKCS11Attribute(Module.getPlatformAlignment(), Module.getPlatformPointerSize(), Module.getPlatformLongIntSize());
    try {
      Attribs._type = Attribute;
      // The caller's bytes are wrapped as the native value pointer; ulValueLen below is 0 when
      // Value is null.
      Pin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Value));
      Attribs.pValue = Pin;
      Attribs.ulValueLen = (Value != null ? Value.length : 0);
      pAttribs = (JNI$Pointer) ((TElDynStruct) Attribs).getPointer();
      CKRes = SBPKCS11Base.c_SetAttributeValue(Module.getHLib(), hSession, hObject, pAttribs, 1);
    } finally {
      // Pin and struct are both released before the error check, so they are freed whether or not
      // the check below throws.
      Pin.free();
      Object[] Ref = new Object[1];
      Ref[0] = Attribs;
      SBUtils.freeAndNil(Ref);
      Attribs = (TPKCS11Attribute) Ref[0];
    }
    // Any nonzero CKRes from C_SetAttributeValue is handed to pkcs11CheckError only after cleanup.
    SBPKCS11Base.pkcs11CheckError(Module.getHLib(), 25, CKRes);
  }

  public static void setBufferTypeAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, byte[] Value) {
    TElPKCS11Utils.setObjectAttribute(c, Module, hSession, hObject, Attribute, Value);
  }

  public static void setBooleanAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, boolean Value) {
    byte[] Ch = new byte[0];
    // Booleans are sent as one byte, 0 or 1, which matches the first-byte test in
    // getBooleanAttribute.
    Ch = (byte[]) system.fpc_setlength_dynarr_generic(Ch, new byte[1], false, true);
    if (!Value) {
      Ch[0] = 0;
    } else {
      Ch[0] = 1;
    }
    TElPKCS11Utils.setObjectAttribute(c, Module, hSession, hObject, Attribute, Ch);
    Ch = (byte[]) new byte[0];
  }

  public static void setULongAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, long Value) {
    byte[] S = new byte[0];
    // Always four bytes, little-endian, so only the low 32 bits of Value are stored. For example,
    // 513 becomes 01 02 00 00, which is the layout getULongAttribute decodes.
    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[4], false, true);
    S[0] = (byte) (((int) (((int) (Value)) & 0x00FF)) & 0xFF);
    S[1] = (byte) ((((int) (((int) (Value >>> 8)) & 0x00FF)) & 0xFF));
    S[2] = (byte) (((int) (((int) (Value >>> 16)) & 0x00FF)) & 0xFF);
    S[3] = (byte) (((int) (((int) (Value >>> 24)) & 0x00FF)) & 0xFF);
    TElPKCS11Utils.setObjectAttribute(c, Module, hSession, hObject, Attribute, S);
    {
      byte[][] T = new byte[1][];
      system.fpc_initialize_array_dynarr(T, 0);
      byte[][] TMP_T = T;
      TMP_T[0] = (byte[]) S;
      SBUtils.releaseArray(TMP_T);
      S = (byte[]) TMP_T[0];
    }
  }

  public static void setDateAttribute(Class<? extends TElPKCS11Utils> c, TElPKCS11Module Module, long hSession, long hObject, long Attribute, Date Value) {
  }

  /**
   * Each listed key type returns its code at once; key types 2 and 4 both map to 29703, and any
   * unlisted type falls through to 32767.
   */
  public static int convertPKCS11KeyTypeToSBBKeyType(Class<? extends TElPKCS11Utils> c, int KeyType) {
    int result = 0;
    // PKCS#11 key type (CKK_*) to ObnoRix algorithm identifier
    switch (KeyType) {
      case 0:
        result = 29697;
        return result;
      case 1:
        result = 29698;
        return result;
      case 2:
        result = 29703;
        return result;
      case 3:
        result = 29702;
        return result;
      case 4:
        result = 29703;
        return result;
      case 16:
        result = 28706;
        return result;
      case 17:
        result = 28676;
        return result;
      case 18:
        result = 28673;
        return result;
      case 19:
        result = 28674;
        return result;
      case 21:
        result = 28675;
        return result;
      case 24:
        result = 28691;
        return result;
      case 26:
        result = 28692;
        return result;
      case 31:
        result = 28677;
        return result;
      case 32:
        result = 28688;
        return result;
      case 33:
        result = 28689;
        return result;
      default:
        break;
    }
    // Reached only for key types with no case above.
    result = 32767;
    return result;
  }

  static {
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
