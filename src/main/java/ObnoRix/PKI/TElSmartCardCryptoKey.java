/*
 * Holds a key that lives on a smart card, together with cached copies of its public RSA, DSA or EC
 * parameters, and supplies shared helpers that subclasses use to keep those copies consistent.
 * updateECDomainParameters splits the cached EC point into X and Y and sets the point-format
 * flags. recalculatePublicKeyBlob rebuilds the encoded RSA public key from the cached modulus and
 * exponent, and normalizeCurveOID wraps a bare curve OID in a tag and length. equals and matches
 * compare the cached values with properties read from another key through getKeyProp. Instances
 * come from create, which reaches a class's static factory by reflection, and Destroy resets the
 * key and releases the cached arrays before the parent's cleanup.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCryptoKeyError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBECCommon;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoKey;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElECDomainParameters;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElSmartCardCryptoKey extends TElCustomCryptoKey 
{
  /**
   * Algorithm code tested against 29697 (RSA), 29698 (DSA) and 29701 or 29702 (EC) in the branches
   * below; the EC branches of equals and matches read this field directly rather than
   * getAlgorithm().
   */
  protected int FAlgorithm;
  /**
   * Set to 0 by the constructor before reset() runs.
   */
  protected int FHandle;
  protected byte[] FValue;
  
  protected byte[] FPrivateKeyBlob;
  protected byte[] FPublicKeyBlob;
  protected boolean FRawPublicKey;
  
  //RSA-specific params
  protected byte[] FRSAM;
  /**
   * Modulus and exponent, read by recalculatePublicKeyBlob and compared byte for byte with the
   * other key's RSA_M and RSA_E in equals and matches.
   */
  protected byte[] FRSAE;
  
  //DSA-specific params
  protected byte[] FDSAP;
  protected byte[] FDSAQ;
  protected byte[] FDSAG;
  /**
   * P, Q, G and Y are compared with the other key's DSA properties, while the private X is always
   * read through getKeyProp on both sides.
   */
  protected byte[] FDSAY;
  
  //symmetric params
  protected byte[] FIV;
  
  protected boolean FDisposeTokenObject;
  protected boolean FInMemoryPublicKey;
  
  protected byte[] FKeyID;
  protected byte[] FKeySubject;
  
  //EC-specific params
  protected byte[] FCurveOID;
  /**
   * The first byte of this encoded point is the prefix that updateECDomainParameters uses to
   * choose the compression and hybrid flags.
   */
  protected byte[] FECQ;		 				   // EC point
  protected byte[] FECD;
  
  /**
   * Created in the constructor, reset and refilled by updateECDomainParameters, and freed in
   * Destroy.
   */
  protected TElECDomainParameters FECDomainParameters;
  protected boolean FECCompressPoints;
  protected boolean FECHybridPoints;
  protected byte[] FECQX;
  /**
   * Coordinates split out of FECQ by updateECDomainParameters, each cut to the size that split
   * reports.
   */
  protected byte[] FECQY;			
  
  protected TElSmartCardCryptoKeyContainer FKeyContainer;
  
  /**
   * Tag byte that normalizeCurveOID expects at the front of an encoded OID and writes when it has
   * to add one.
   */
  static byte ASN1_OBJECT_TAG = 6;
  
  static {
    // Calls a helper whose body is empty, so this initializer sets nothing.
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Returns a new array in every case, so callers may keep the result without sharing the input's
   * storage.
   */
  protected final byte[] normalizeCurveOID(byte[] OID) {
    byte[] result = new byte[0];
    boolean Normalized = false;
    if ( (OID != null ? OID.length : 0) >= 2 )
    {
      // Counts as already encoded only when the first byte is the tag and the second equals the
      // remaining length; for example, {6,3,a,b,c} passes because 3 = 5 - 2.
      Normalized = (ASN1_OBJECT_TAG & 0xff) == (OID[0] & 0xff) && !((OID[1] & 0xff) != (OID != null ? OID.length : 0) - 2);
    }
    else
    {
      Normalized = false;
    }
    
    if ( !Normalized )
    {
      // Wraps the raw bytes as tag, length, content: a 5-byte OID becomes 7 bytes starting 6, 5. A
      // null input gives {6, 0}, and a length above 255 keeps only its low 8 bits, so 300 is
      // stored as 44.
      result = new byte[(OID != null ? OID.length : 0) + 2];
      result[0] = (byte) (ASN1_OBJECT_TAG & 0xff);
      result[1] = (byte) ((OID != null ? OID.length : 0) & 0xff);
      SBUtils.sbMove(OID, 0, result, 2, OID != null ? OID.length : 0);
    }
    else
    {
      // Already encoded input is copied rather than returned, keeping the caller's array separate
      // from the result.
      result = SBUtils.cloneArray(OID);
    }
    return result;
  }
  
  protected abstract int getECKeyBits();
  
  
  protected final void updateECDomainParameters() {
    int XSize = 0;
    int YSize = 0;
    byte Pref = 0;
    
    // Clears the previous curve so a key with no curve OID is left with reset parameters rather
    // than stale ones.
    FECDomainParameters.reset();
    if ( (FCurveOID != null ? FCurveOID.length : 0) > 0 )
    {
      FECDomainParameters.setCurveOID(FCurveOID);
    }
    
    Pref = 0;
    if ( (FECQ != null ? FECQ.length : 0) > 0 )
    {
      XSize = 0;
      YSize = 0;
      // the first byte of the encoded point tells its form
      Pref = (byte) (FECQ[0] & 0xff);
      // One-element arrays act as by-reference arguments here: bufferToPoint may replace the array
      // or size inside them, and the fields are read back from them after the call.
      byte[][] QXRef = new byte[][] { FECQX };
      int[] XSizeRef = new int[] { XSize };
      byte[][] QYRef = new byte[][] { FECQY };
      int[] YSizeRef = new int[] { YSize };
      // First pass with zero sizes; the X and Y sizes it reports are what the arrays are sized to
      // before the second pass.
      SBECCommon.bufferToPoint(FECQ, FECDomainParameters, QXRef, XSizeRef, QYRef, YSizeRef);
      FECQX = QXRef[0];
      XSize = XSizeRef[0];
      FECQY = QYRef[0];
      YSize = YSizeRef[0];
      
      // When either reported size is zero, the second pass and the flag update are skipped, so the
      // flags keep their earlier values.
      if ( (XSize != 0) && (YSize != 0) )
      {
        FECQX = (byte[]) system.fpc_setlength_dynarr_generic(FECQX, new byte[XSize], false, true);
        FECQY = (byte[]) system.fpc_setlength_dynarr_generic(FECQY, new byte[YSize], false, true);
        
        QXRef = new byte[][] { FECQX };
        XSizeRef = new int[] { XSize };
        QYRef = new byte[][] { FECQY };
        YSizeRef = new int[] { YSize };
        SBECCommon.bufferToPoint(FECQ, FECDomainParameters, QXRef, XSizeRef, QYRef, YSizeRef);
        FECQX = QXRef[0];
        XSize = XSizeRef[0];
        FECQY = QYRef[0];
        YSize = YSizeRef[0];
        // Cuts each coordinate to the size reported by the second pass, which can be smaller than
        // the size allocated for it.
        FECQX = (byte[]) system.fpc_setlength_dynarr_generic(FECQX, new byte[XSize], false, true);
        FECQY = (byte[]) system.fpc_setlength_dynarr_generic(FECQY, new byte[YSize], false, true);
        
        // Prefix 0x06 or 0x07 sets both flags, 0x02 or 0x03 sets only the compression flag, and
        // any other prefix clears both.
        switch ( Pref )
        {
          case 0x06:
          case 0x07:
            FECCompressPoints = true;
            FECHybridPoints = true;
          break;
          case 0x02:
          case 0x03:
            FECCompressPoints = true;
          break;
          default:
            FECCompressPoints = false;
            FECHybridPoints = false;
        }
      }
    }
  }
  
  
  protected final void trimRSAParams() {
    // Each parameter is replaced by the array trimParam returns, so later length checks in equals
    // and matches use the trimmed lengths.
    FRSAM = SBCryptoProvCard.trimParam(FRSAM);
    FRSAE = SBCryptoProvCard.trimParam(FRSAE);
  }
  
  
  protected final void trimDSAParams() {
    FDSAP = SBCryptoProvCard.trimParam(FDSAP);
    FDSAQ = SBCryptoProvCard.trimParam(FDSAQ);
    FDSAG = SBCryptoProvCard.trimParam(FDSAG);
    FDSAY = SBCryptoProvCard.trimParam(FDSAY);
  }
  
  
  /**
   * Acts only for RSA; for any other algorithm the public key blob is left as it is.
   */
  protected final void recalculatePublicKeyBlob(boolean RawPublicKey) {
    int OutSize = 0;
    
    // RSA
    if ( FAlgorithm == 29697 )
    {
      OutSize = 0;
      byte[][] BlobRef = new byte[][] { FPublicKeyBlob };
      int[] OutSizeRef = new int[] { OutSize };
      // First call, always with the raw flag false, is used only for the size it writes into
      // OutSizeRef; its return value is ignored.
      SBRSA.encodePublicKey(FRSAM, FRSAE, TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), BlobRef, OutSizeRef, false);
      FPublicKeyBlob = BlobRef[0];
      OutSize = OutSizeRef[0];
      FPublicKeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(FPublicKeyBlob, new byte[OutSize], false, true);
      BlobRef = new byte[][] { FPublicKeyBlob };
      OutSizeRef = new int[] { OutSize };
      // Second call encodes into a blob sized from the first call, in raw or wrapped form as
      // RawPublicKey asks.
      boolean Encoded = SBRSA.encodePublicKey(FRSAM, FRSAE, TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), BlobRef, OutSizeRef, RawPublicKey);
      FPublicKeyBlob = BlobRef[0];
      OutSize = OutSizeRef[0];
      // A failed encoding throws before the blob is trimmed, so the field keeps whatever the
      // encoder left in it.
      if ( !Encoded )
      	throw new EElCryptoKeyError(88094, "Primitive operation failed");
      // Cuts the blob to the length the second encoding reports.
      FPublicKeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(FPublicKeyBlob, new byte[OutSize], false, true);
    }
  }
  
  
  protected abstract void dropObject();
  protected abstract TElCustomCryptoKey getPublic();
  
  public TElSmartCardCryptoKey(TElCustomCryptoProvider CryptoProvider) 
  {
    // The parent constructor runs first, then the handle is zeroed and the domain parameters
    // object is created before reset(), so any reset that touches FECDomainParameters finds it
    // allocated.
    super(CryptoProvider);
    this.FHandle = 0;
    this.FECDomainParameters = new TElECDomainParameters();
    reset();
  }

  @Override
  public void Destroy() 
  {
    // Reset runs while FECDomainParameters still exists, before it is freed below.
    reset();
    Object[] ECDomainParametersRef = new Object[] { FECDomainParameters };
    // freeAndNil gets the object through a one-element array, and the field is read back from it
    // afterwards.
    SBUtils.freeAndNil(ECDomainParametersRef);
    FECDomainParameters = (TElECDomainParameters) ECDomainParametersRef[0];
    
    byte[][] PrivateKeyBlobRef = new byte[][] { FPrivateKeyBlob };
    byte[][] PublicKeyBlobRef = new byte[][] { FPublicKeyBlob };
    byte[][] RSAMRef = new byte[][] { FRSAM };
    byte[][] RSAERef = new byte[][] { FRSAE };
    byte[][] DSAPRef = new byte[][] { FDSAP };
    byte[][] DSAQRef = new byte[][] { FDSAQ };
    byte[][] DSAGRef = new byte[][] { FDSAG };
    byte[][] DSAYRef = new byte[][] { FDSAY };
    // Releases the key blobs and the RSA and DSA parameters; the IV, identifiers, curve data and
    // value follow in the next call.
    SBUtils.releaseArrays(PrivateKeyBlobRef, PublicKeyBlobRef, RSAMRef, RSAERef, DSAPRef, DSAQRef, DSAGRef, DSAYRef);
    FPrivateKeyBlob = PrivateKeyBlobRef[0];
    FPublicKeyBlob = PublicKeyBlobRef[0];
    FRSAM = RSAMRef[0];
    FRSAE = RSAERef[0];
    FDSAP = DSAPRef[0];
    FDSAQ = DSAQRef[0];
    FDSAG = DSAGRef[0];
    FDSAY = DSAYRef[0];
    
    byte[][] IVRef = new byte[][] { FIV };
    byte[][] KeyIDRef = new byte[][] { FKeyID };
    byte[][] KeySubjectRef = new byte[][] { FKeySubject };
    byte[][] CurveOIDRef = new byte[][] { FCurveOID };
    byte[][] ECQRef = new byte[][] { FECQ };
    byte[][] ECDRef = new byte[][] { FECD };
    byte[][] ValueRef = new byte[][] { FValue };
    SBUtils.releaseArrays(IVRef, KeyIDRef, KeySubjectRef, CurveOIDRef, ECQRef, ECDRef, ValueRef);
    FIV = IVRef[0];
    FKeyID = KeyIDRef[0];
    FKeySubject = KeySubjectRef[0];
    FCurveOID = CurveOIDRef[0];
    FECQ = ECQRef[0];
    FECD = ECDRef[0];
    FValue = ValueRef[0];
    
    // The parent's cleanup comes last, after every field this class releases here.
    super.Destroy();
  }

  
  
  /**
   * Compares algorithm and public parameters and, unless PublicOnly is set, also the private part
   * (RSA D or DSA X) read through getKeyProp; Params is not used.
   */
  public boolean equals(TElCustomCryptoKey Source, boolean PublicOnly, TElCPParameters Params) 
  {
    byte[] FirstIdentity = new byte[0];
    byte[] SecondIdentity = new byte[0];
    FirstIdentity = SBUtils.emptyArray(); SecondIdentity = SBUtils.emptyArray();
    
    boolean Result = false;
    
    Result = false;
    // Keys of different algorithms are never equal, and in that case nothing is read from Source.
    if ( Source.getAlgorithm() == this.getAlgorithm() )
    {
      Result = true;
      // Unless PublicOnly is set, throws when either key is secret and not exportable, before any
      // property is read, so such keys cannot be compared.
      if ( !PublicOnly && (Source.getIsSecret() && !Source.getIsExportable() || getIsSecret() && !getIsExportable()) )
      	throw new EElSmartCardCryptoProviderError(88107, "Failed to export secret key");
      
      if ( this.getAlgorithm() == 29697 )
      {
        // RSA; the MGF algorithm and key format values are compared by reference
        Result = Result
            && Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_MGF_ALGORITHM), null) == getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_MGF_ALGORITHM), null)
            && Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_KEYFORMAT), null) == getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_KEYFORMAT), null);
        
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_RSA_M), null);
        // Length is compared first, so compareMem only runs on equal-length arrays; a null
        // property matches a null or empty field.
        Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (FRSAM != null ? FRSAM.length : 0)
            && SBUtils.compareMem(FRSAM, 0, FirstIdentity, 0, FRSAM != null ? FRSAM.length : 0);
        
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_RSA_E), null);
        Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (FRSAE != null ? FRSAE.length : 0)
            && SBUtils.compareMem(FRSAE, 0, FirstIdentity, 0, FRSAE != null ? FRSAE.length : 0);
        
        if ( !PublicOnly )
        {
          // The private exponent is read through getKeyProp on both keys, and the byte comparison
          // uses the second key's length only after the lengths are found equal.
          FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_RSA_D), null);
          SecondIdentity = getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_RSA_D), null);
          Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (SecondIdentity != null ? SecondIdentity.length : 0)
              && SBUtils.compareMem(SecondIdentity, 0, FirstIdentity, 0, SecondIdentity != null ? SecondIdentity.length : 0);
        }
      }
      else if ( this.getAlgorithm() == 29698 )
      {
        // DSA
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_P), null);
        Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (FDSAP != null ? FDSAP.length : 0)
            && SBUtils.compareMem(FDSAP, 0, FirstIdentity, 0, FDSAP != null ? FDSAP.length : 0);
        
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Q), null);
        Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (FDSAQ != null ? FDSAQ.length : 0)
            && SBUtils.compareMem(FDSAQ, 0, FirstIdentity, 0, FDSAQ != null ? FDSAQ.length : 0);
        
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_G), null);
        Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (FDSAG != null ? FDSAG.length : 0)
            && SBUtils.compareMem(FDSAG, 0, FirstIdentity, 0, FDSAG != null ? FDSAG.length : 0);
        
        if ( !PublicOnly )
        {
          FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_X), null);
          SecondIdentity = getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_X), null);
          Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (SecondIdentity != null ? SecondIdentity.length : 0)
              && SBUtils.compareMem(SecondIdentity, 0, FirstIdentity, 0, SecondIdentity != null ? SecondIdentity.length : 0);
        }
        
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Y), null);
        Result = Result && (FirstIdentity != null ? FirstIdentity.length : 0) == (FDSAY != null ? FDSAY.length : 0)
            && SBUtils.compareMem(FDSAY, 0, FirstIdentity, 0, FDSAY != null ? FDSAY.length : 0);
      }
      else if ( FAlgorithm == 29701 || FAlgorithm == 29702 )
      {
        // EC
        FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE), null);
        // Overwrites Result, so for EC the outcome rests on the curve and the point only.
        Result = SBUtils.compareContent(FCurveOID, FirstIdentity);
        
        if ( Result )
        {
          FirstIdentity = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_Q), null);
          // The point is compared only when both keys have one; if either side is empty, a
          // matching curve alone makes the keys equal.
          if ( (FirstIdentity != null ? FirstIdentity.length : 0) > 0 && (FECQ != null ? FECQ.length : 0) > 0 )
          {
            Result = SBUtils.compareContent(FirstIdentity, FECQ);
          }
        }
      }
      else
      {
        // Algorithms other than RSA, DSA and EC never compare as equal.
        Result = false;
      }
    }
    return Result;
  }

  /**
   * Same checks as equals with PublicOnly set, but with no exportability check, so secret keys
   * that cannot be exported can still be matched; Params is not used.
   */
  public boolean matches(TElCustomCryptoKey Source, TElCPParameters Params) 
  {
    byte[] CompareData = new byte[0];
    boolean Result = false;
    
    Result = false;
    CompareData = SBUtils.emptyArray();
    
    // Different algorithms give false without reading any property from Source.
    if ( Source.getAlgorithm() == this.getAlgorithm() )
    {
      Result = true;
      if ( this.getAlgorithm() == 29697 )
      {
        // RSA; the MGF algorithm and key format values are compared by reference
        Result = Result
            && Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_MGF_ALGORITHM), null) == getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_MGF_ALGORITHM), null)
            && Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_KEYFORMAT), null) == getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_KEYFORMAT), null);
        
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_RSA_M), null);
        // Lengths must match before the bytes are compared; Result is false as soon as any check
        // fails.
        Result = Result && (CompareData != null ? CompareData.length : 0) == (FRSAM != null ? FRSAM.length : 0)
            && SBUtils.compareMem(FRSAM, 0, CompareData, 0, FRSAM != null ? FRSAM.length : 0);
        
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_RSA_E), null);
        Result = Result && (CompareData != null ? CompareData.length : 0) == (FRSAE != null ? FRSAE.length : 0)
            && SBUtils.compareMem(FRSAE, 0, CompareData, 0, FRSAE != null ? FRSAE.length : 0);
      }
      else if ( this.getAlgorithm() == 29698 )
      {
        // DSA
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_P), null);
        Result = Result && (CompareData != null ? CompareData.length : 0) == (FDSAP != null ? FDSAP.length : 0)
            && SBUtils.compareMem(FDSAP, 0, CompareData, 0, FDSAP != null ? FDSAP.length : 0);
        
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Q), null);
        Result = Result && (CompareData != null ? CompareData.length : 0) == (FDSAQ != null ? FDSAQ.length : 0)
            && SBUtils.compareMem(FDSAQ, 0, CompareData, 0, FDSAQ != null ? FDSAQ.length : 0);
        
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_G), null);
        Result = Result && (CompareData != null ? CompareData.length : 0) == (FDSAG != null ? FDSAG.length : 0)
            && SBUtils.compareMem(FDSAG, 0, CompareData, 0, FDSAG != null ? FDSAG.length : 0);
        
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_DSA_Y), null);
        Result = Result && (CompareData != null ? CompareData.length : 0) == (FDSAY != null ? FDSAY.length : 0)
            && SBUtils.compareMem(FDSAY, 0, CompareData, 0, FDSAY != null ? FDSAY.length : 0);
      }
      else if ( FAlgorithm == 29701 || FAlgorithm == 29702 )
      {
        // EC
        CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_CURVE), null);
        // As in equals, this assignment discards the earlier true and leaves the result to the
        // curve and point checks.
        Result = SBUtils.compareContent(FCurveOID, CompareData);
        
        if ( Result )
        {
          CompareData = Source.getKeyProp(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_EC_Q), null);
          // With no point on either side, a matching curve is enough for a match.
          if ( (CompareData != null ? CompareData.length : 0) > 0 && (FECQ != null ? FECQ.length : 0) > 0 )
          {
            Result = SBUtils.compareContent(CompareData, FECQ);
          }
        }
      }
      else
      {
        Result = false;
      }
    }
    return Result;
  }

  public TElSmartCardCryptoKey() {}

  /**
   * This base version always returns null; create looks up the method by this name on the class it
   * is given.
   */
  public static TElSmartCardCryptoKey create__fpcvirtualclassmethod__(Class<? extends TElSmartCardCryptoKey> c,
      TElCustomCryptoProvider CryptoProvider) 
  {
    TElSmartCardCryptoKey result = null;
    return result;
  }

  // dispatches to the create__fpcvirtualclassmethod__ of the given class
  public static TElSmartCardCryptoKey create(Class<? extends TElSmartCardCryptoKey> c,
      TElCustomCryptoProvider CryptoProvider) 
  {
    // The empty proc var receives a deep copy of one bound to class c and the factory's name with
    // the argument types Class and TElCustomCryptoProvider.
    CreateClassMethodProcVar pv = new CreateClassMethodProcVar();
    Class[] ArgTypes = new Class[2];
    ArgTypes[0] = Class.class;
    ArgTypes[1] = TElCustomCryptoProvider.class;
    new CreateClassMethodProcVar(c, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(pv);
    // Only the provider is passed to invoke, and the result is cast to TElSmartCardCryptoKey
    // inside it.
    TElSmartCardCryptoKey result = pv.invoke(CryptoProvider);
    return result;
  }

  /**
   * Has an empty body.
   */
  public static void fpc_init_typed_consts_helper() {}

  /**
   * Wraps a method reference so that create can call the factory with one provider argument and
   * get a typed result back.
   */
  private static final class CreateClassMethodProcVar extends FpcBaseProcVarType 
  {
    public CreateClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public CreateClassMethodProcVar(TMethod meth) {
      super(meth);
    }

    public CreateClassMethodProcVar() {}

    public final TElSmartCardCryptoKey invoke(TElCustomCryptoProvider CryptoProvider) {
      TElSmartCardCryptoKey result = null;
      Object[] Args = new Object[1];
      Args[0] = CryptoProvider;
      // Passes the provider as the single argument and casts what the invoked factory returns to
      // TElSmartCardCryptoKey.
      result = (TElSmartCardCryptoKey) invokeObjectFunc(Args);
      return result;
    }
  }
}
