/*
 * Holds one ASN.1 directory string as a text value plus the string type to write it as, and
 * converts between that pair and DER bytes. encode picks the universal tag from the encoding
 * (Teletex 20, Printable 19, Universal 28, UTF8 12, BMP 30) and turns the text into bytes of the
 * width that type uses. decode reads a single primitive element and sets both fields back from its
 * tag. The tag-taking decode serializes the tag and goes through the byte decode, so both paths
 * share one mapping.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

import java.nio.charset.Charset;

public class TElASN1DirectoryString extends org.freepascal.rtl.TObject
{
  protected String FValue;
  protected TSBASN1DirectoryStringEncoding FEncoding;
  
  /**
   * Switches on the enum ordinal, with each ordinal 0 to 4 picking one tag; an ordinal outside
   * that range returns the empty array.
   */
  protected final byte[] encode()
  {
    byte[] result = new byte[0];
    switch (FEncoding.fpcOrdinal()) {
      case 0 : {
        result =
          SBASN1.writePrimitive(
            (byte) 20,
            SBUtils.bytesOfString(
              ObnoRix.PKI.TElASN1DirectoryString.this.FValue));
        break;
      }
      case 1 : {
        result =
          SBASN1.writePrimitive(
            (byte) 19,
            SBUtils.bytesOfString(
              ObnoRix.PKI.TElASN1DirectoryString.this.FValue));
        break;
      }
      // Universal strings take the four-byte big-endian form of the value and BMP strings the
      // UTF-16 form, so the output matches the width decode reads for each tag.
      case 2 : {
        result =
          SBASN1.writePrimitive(
            (byte) 28,
            FValue != null ? FValue.getBytes(Charset.forName("UTF-32BE")) : new byte[0]);
        break;
      }
      // Of the non-byte cases, only the Universal case checks for a null FValue itself, writing
      // empty content in that case.
      case 3 : {
        result =
          SBASN1.writePrimitive(
            (byte) 12,
            SBStrUtils.strToUTF8(
              ObnoRix.PKI.TElASN1DirectoryString.this.FValue));
        break;
      }
      case 4 : {
        result =
          SBASN1.writePrimitive(
            (byte) 30,
            SBUtils.getBytesUTF16Str(
              ObnoRix.PKI.TElASN1DirectoryString.this.FValue));
        break;
      }
    }
    return result;
  }
  
  /**
   * Value must hold one complete encoded element; asn1ReadSimpleValue returns its content and
   * reports the tag through the one-element OfTypeRef array, which is copied back after the call.
   */
  protected final void decode(byte[] Value)
  {
    byte[] DecValue = new byte[0];
    int OfType = 0;
    try {
      OfType = 0;
      int[] OfTypeRef = new int[]{OfType};
      DecValue = 
        SBASN1Tree.asn1ReadSimpleValue(
          Value, 
          OfTypeRef);
      OfType = OfTypeRef[0];
      // Tag 28 is read as four bytes per character and 30 as UTF-16, matching the widths encode
      // writes; Teletex, Printable and any unrecognized tag fall to stringOfBytes.
      switch (OfType) {
        case 28 : {
          this.FValue =
            DecValue != null ? new String(DecValue, Charset.forName("UTF-32BE")) : "";
          break;
        }
        case 30 : {
          this.FValue = 
            SBUtils.getStringUTF16(
              DecValue, 
              0, 
              DecValue != null ? DecValue.length : 0);
          break;
        }
        case 12 : {
          this.FValue = SBStrUtils.utf8ToStr(DecValue);
          break;
        }
        default : {
          this.FValue = SBUtils.stringOfBytes(DecValue);
        }
      }
      // Kept separate from the text switch: tag 19 and any unknown tag both become
      // dsePrintableString, so re-encoding such a value writes tag 19. Example: content read under
      // tag 22 is stored as Printable and encode later writes it under tag 19.
      switch (OfType) {
        case 12 : {
          FEncoding = TSBASN1DirectoryStringEncoding.dseUTF8String;
          break;
        }
        case 20 : {
          FEncoding = TSBASN1DirectoryStringEncoding.dseTeletexString;
          break;
        }
        case 28 : {
          FEncoding = TSBASN1DirectoryStringEncoding.dseUniversalString;
          break;
        }
        case 30 : {
          FEncoding = TSBASN1DirectoryStringEncoding.dseBMPString;
          break;
        }
        default : {
          FEncoding = TSBASN1DirectoryStringEncoding.dsePrintableString;
        }
      }
    }
    finally {
      // The buffer is released even when reading throws, and in that case FValue and FEncoding
      // keep their earlier values.
      byte[][] DecValueRef = new byte[][]{DecValue};
      SBUtils.releaseArray(DecValueRef);
      DecValue = DecValueRef[0];
    }
  }
  
  protected final void decode(TElASN1SimpleTag Tag)
  {
    byte[] Buf = new byte[0];
    int Size = 0;
    Size = 0;
    TElASN1CustomTag CustomTag = 
      ((TElASN1CustomTag)(Tag));
    {
      // The first call only reports the required buffer size
      byte[][] BufRef = new byte[][]{Buf};
      int[] SizeRef = new int[]{Size};
      CustomTag.saveToBuffer(BufRef, SizeRef);
      Buf = BufRef[0];
      Size = SizeRef[0];
      Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
      BufRef = new byte[][]{Buf};
      SizeRef = new int[]{Size};
      CustomTag.saveToBuffer(BufRef, SizeRef);
      Buf = BufRef[0];
      Size = SizeRef[0];
      // Trims Buf to the size the second save reported, so decode sees only the bytes actually
      // written.
      Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
    }
    decode(Buf);
    byte[][] ReleaseRef = new byte[][]{Buf};
    SBUtils.releaseArray(ReleaseRef);
    Buf = ReleaseRef[0];
  }
  
  public String getValue()
  {
    String result = "";
    result = this.FValue;
    return result;
  }
  
  public void setValue(String __fpc_newval__)
  {
    this.FValue = __fpc_newval__;
  }
  
  /**
   * The preset Teletex value is overwritten at once; the result is always FEncoding.
   */
  public TSBASN1DirectoryStringEncoding getEncoding()
  {
    TSBASN1DirectoryStringEncoding result = TSBASN1DirectoryStringEncoding.dseTeletexString;
    result = this.FEncoding;
    return result;
  }
  
  public void setEncoding(TSBASN1DirectoryStringEncoding __fpc_newval__)
  {
    this.FEncoding = __fpc_newval__;
  }
  
  static 
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  /**
   * FValue starts null until setValue or decode assigns it.
   */
  public TElASN1DirectoryString()
  {
    super();
    FEncoding = TSBASN1DirectoryStringEncoding.dsePrintableString;
  }
}
