/*
 * Parses an encoded hash index attribute into three lists of hash values (certificate hashes,
 * revocation-data hashes and attribute hashes) and answers whether a given certificate, CRL or
 * OCSP response is listed. load fixes the hash algorithm, from an algorithm identifier when one is
 * present or a built-in default otherwise, and fills the lists through readHashes. The presence
 * checks serialize the object, hash it with that algorithm and scan the matching list; CRLs and
 * OCSP responses share the revocation list. The lists own their TElCMSHash entries: clear frees
 * them, and Destroy clears before freeing the lists. Checks made before load run with
 * FHashAlgorithm at its initial 32767 and return false, since the lists are empty.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.system;

public class TElATSHashIndexProcessor extends org.freepascal.rtl.TObject
{
  /**
   * Algorithm code used by every presence check; only load and the constructor assign it.
   */
  protected int FHashAlgorithm;
  /**
   * Each of the three lists holds TElCMSHash objects that this instance frees in clear.
   */
  protected ObnoRix.Base.ArrayList FCertHashes;
  protected ObnoRix.Base.ArrayList FRevInfoHashes;
  protected ObnoRix.Base.ArrayList FAttrHashes;
  
  /**
   * Returns the stored array itself, so a caller that changes it changes the entry.
   */
  protected final byte[] getCertHash(int Index)
  {
    byte[] result = new byte[0];
    result = 
      ((TElCMSHash)(FCertHashes.getItem(Index))).FHashValue;
    return result;
  }
  
  public final int getCertHashesCount()
  {
    int result = 0;
    result = FCertHashes.getCount();
    return result;
  }
  
  protected final byte[] getRevInfoHash(int Index)
  {
    byte[] result = new byte[0];
    result = 
      ((TElCMSHash)(FRevInfoHashes.getItem(Index))).FHashValue;
    return result;
  }
  
  public final int getRevInfoHashesCount()
  {
    int result = 0;
    result = FRevInfoHashes.getCount();
    return result;
  }
  
  protected final byte[] getAttributeHash(int Index)
  {
    byte[] result = new byte[0];
    result = 
      ((TElCMSHash)(FAttrHashes.getItem(Index))).FHashValue;
    return result;
  }
  
  public final int getAttributeHashesCount()
  {
    int result = 0;
    result = FAttrHashes.getCount();
    return result;
  }
  
  @Override
  public void Destroy()
  {
    clear();
    {
      Object[] TMP = new Object[]{FCertHashes};
      SBUtils.freeAndNil(TMP);
      FCertHashes = (ObnoRix.Base.ArrayList)TMP[0];
    }
    {
      Object[] TMP = new Object[]{FRevInfoHashes};
      SBUtils.freeAndNil(TMP);
      FRevInfoHashes = (ObnoRix.Base.ArrayList)TMP[0];
    }
    {
      Object[] TMP = new Object[]{FAttrHashes};
      SBUtils.freeAndNil(TMP);
      FAttrHashes = (ObnoRix.Base.ArrayList)TMP[0];
    }
    super.Destroy();
  }
  
  /**
   * Frees every TElCMSHash before emptying each list, because the list holds only references;
   * emptying alone would leave the entries unfreed.
   */
  public final void clear()
  {
    {
      int Last = (this.FCertHashes.getCount()-1);
      int I = 0;
      // Last is Count-1, so an empty list gives -1 and the body is skipped; the post-increment
      // test stops after index Last.
      if (Last >= I) do {
        ((TElCMSHash)(this.FCertHashes.getItem(I))).Free();
      } while (I++ != Last);
    }
    ((java.util.ArrayList) this.FCertHashes).clear();
    {
      int Last = (this.FRevInfoHashes.getCount()-1);
      int I = 0;
      if (Last >= I) do {
        ((TElCMSHash)(this.FRevInfoHashes.getItem(I))).Free();
      } while (I++ != Last);
    }
    ((java.util.ArrayList) this.FRevInfoHashes).clear();
    {
      int Last = (this.FAttrHashes.getCount()-1);
      int I = 0;
      if (Last >= I) do {
        ((TElCMSHash)(this.FAttrHashes.getItem(I))).Free();
      } while (I++ != Last);
    }
    ((java.util.ArrayList) this.FAttrHashes).clear();
  }
  
  /**
   * Reads Count bytes of Buffer from StartIndex; the data must decode to exactly one constructed
   * SEQUENCE, else EElCMSError 9241 is thrown.
   */
  public final void load(byte[] Buffer, int StartIndex, int Count)
  {
    SBCMS_fpcNestedvarsClosure718 __ctx__ = new SBCMS_fpcNestedvarsClosure718();
    byte[] HashAlgOID = new byte[0];
    byte[] HashAlgParams = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    TElASN1ConstrainedTag Root = null;
    int CurrIndex = 0;
    {
      
      Tag = new TElASN1ConstrainedTag();
      try {
        if (!(Tag.loadFromBuffer(Buffer, StartIndex, Count)) || ((Tag.getCount() != 1) || (!Tag.getField(0).checkType((byte) 48, true)))) {
          throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
        }
        Root = ((TElASN1ConstrainedTag)(Tag.getField(0)));
        // Four SEQUENCE children mean an algorithm identifier comes first and the hash sequences
        // start at index 1; three children mean no identifier, index 0 and a fixed default
        // algorithm. Example: with four children, certificate hashes come from field 1, revocation
        // hashes from field 2 and attribute hashes from field 3.
        if ((Root.getCount() == 4) && ((Root.getField(0).checkType((byte) 48, true)) && ((Root.getField(1).checkType((byte) 48, true)) && ((Root.getField(2).checkType((byte) 48, true)) && (Root.getField(3).checkType((byte) 48, true)))))) {
          // The first element carries the hash algorithm identifier
          CurrIndex = 1;
          byte[][] HashAlgOIDRef = new byte[][]{HashAlgOID};
          byte[][] HashAlgParamsRef = new byte[][]{HashAlgParams};
          int ProcessResult = SBPKCS7Utils.processAlgorithmIdentifier(
                Root.getField(0), 
                HashAlgOIDRef, 
                HashAlgParamsRef, 
                false);
          HashAlgOID = HashAlgOIDRef[0];
          HashAlgParams = HashAlgParamsRef[0];
          // A nonzero result from processAlgorithmIdentifier gets the same error as a malformed
          // structure.
          if (ProcessResult != 0) {
            throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
          }
          FHashAlgorithm = SBConstants.getHashAlgorithmByOID(HashAlgOID);
        }
        else {
          if ((Root.getCount() == 3) && ((Root.getField(0).checkType((byte) 48, true)) && ((Root.getField(1).checkType((byte) 48, true)) && (Root.getField(2).checkType((byte) 48, true))))) {
            CurrIndex = 0;
            FHashAlgorithm = 28932;
          }
          else {
            throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
          }
        }
        // readHashes adds to the existing lists, so entries from an earlier load remain unless
        // clear was called.
        readHashes(__ctx__, ((TElASN1ConstrainedTag)(Root.getField(CurrIndex))), this.FCertHashes);
        readHashes(__ctx__, ((TElASN1ConstrainedTag)(Root.getField(CurrIndex+1))), this.FRevInfoHashes);
        readHashes(__ctx__, ((TElASN1ConstrainedTag)(Root.getField(CurrIndex+2))), this.FAttrHashes);
      }
      finally {
        // Tag is freed on both the success and the error path; Root is a child of Tag and is not
        // touched afterwards.
        SBUtils.freeAndNil(new Object[]{Tag});
      }
    }
  }
  
  /**
   * Adds each primitive OCTET STRING child of Seq to List as a new TElCMSHash holding a copy of
   * its content; children of any other type are skipped without error, and an empty Seq adds
   * nothing.
   */
  public static final void readHashes(SBCMS_fpcNestedvarsClosure718 __ctx__, TElASN1ConstrainedTag Seq, ObnoRix.Base.ArrayList List)
  {
    TElCMSHash Hash = null;
    {
      int Last = (Seq.getCount()-1);
      int I = 0;
      if (Last >= I) do {
        if (Seq.getField(I).checkType((byte) 4, false)) {
          Hash = new TElCMSHash();
          Hash.FHashValue = 
            SBUtils.cloneArray(
              ((TElASN1SimpleTag)(Seq.getField(I))).getContent());
          List.add(Hash);
        }
      } while (I++ != Last);
    }
  }
  
  /**
   * Hashes the certificate's full encoding with FHashAlgorithm and returns true on the first exact
   * match in the certificate list; an exception from the hash function propagates after Hf is
   * freed.
   */
  public final boolean certPresent(TElX509Certificate Cert)
  {
    byte[] Buf = new byte[0];
    byte[] Hash = new byte[0];
    boolean result = false;
    TElHashFunction Hf = null;
    int Size = 0;
    result = false;
    Size = 0;
    {
      // The first call only reports the required buffer size
      byte[][] BufRef = new byte[][]{Buf};
      int[] SizeRef = new int[]{Size};
      Cert.saveToBuffer(BufRef, SizeRef);
      Buf = BufRef[0];
      Size = SizeRef[0];
      Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
      BufRef = new byte[][]{Buf};
      SizeRef = new int[]{Size};
      Cert.saveToBuffer(BufRef, SizeRef);
      Buf = BufRef[0];
      Size = SizeRef[0];
    }
    {
      
      Hf = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)(null));
      try {
        // Hashes only the first Size bytes, the length reported by the second save.
        Hf.update(Buf, 0, Size);
        Hash = Hf.finish();
      }
      finally {
        SBUtils.freeAndNil(new Object[]{Hf});
      }
    }
    {
      byte[][] BufRef = new byte[][]{Buf};
      SBUtils.releaseArray(BufRef);
      Buf = BufRef[0];
    }
    {
      // Linear scan that stops on a match or after index Last; with no stored hashes Last is -1
      // and the result stays false.
      int Last = (this.getCertHashesCount()-1);
      int I = 0;
      if (Last >= I) do {
        if (SBUtils.compareMem(this.getCertHashes(I), Hash)) {
          result = true;
          break;
        }
        else {
          if (I == Last) break;
        }
        I++;
      } while (true);
    }
    {
      byte[][] HashRef = new byte[][]{Hash};
      SBUtils.releaseArray(HashRef);
      Hash = HashRef[0];
    }
    return result;
  }
  
  /**
   * Follows the same steps as certPresent but scans the revocation list. Buf is passed to
   * saveToBuffer directly, so the second call writes into the buffer allocated between the calls.
   */
  public final boolean crlPresent(TElAbstractCRL Crl)
  {
    byte[] Buf = new byte[0];
    byte[] Hash = new byte[0];
    boolean result = false;
    TElHashFunction Hf = null;
    int Size = 0;
    result = false;
    Size = 0;
    {
      // The first call only reports the required buffer size
      int[] SizeRef = new int[]{Size};
      Crl.saveToBuffer(Buf, SizeRef);
      Size = SizeRef[0];
      Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
      SizeRef = new int[]{Size};
      Crl.saveToBuffer(Buf, SizeRef);
      Size = SizeRef[0];
    }
    {
      
      Hf = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)(null));
      try {
        Hf.update(Buf, 0, Size);
        Hash = Hf.finish();
      }
      finally {
        SBUtils.freeAndNil(new Object[]{Hf});
      }
    }
    {
      byte[][] BufRef = new byte[][]{Buf};
      SBUtils.releaseArray(BufRef);
      Buf = BufRef[0];
    }
    {
      int Last = (this.getRevInfoHashesCount()-1);
      int I = 0;
      if (Last >= I) do {
        if (SBUtils.compareMem(this.getRevInfoHashes(I), Hash)) {
          result = true;
          break;
        }
        else {
          if (I == Last) break;
        }
        I++;
      } while (true);
    }
    {
      byte[][] HashRef = new byte[][]{Hash};
      SBUtils.releaseArray(HashRef);
      Hash = HashRef[0];
    }
    return result;
  }
  
  /**
   * Hashes the response inside a constructed wrapper rather than on its own, so a stored hash
   * matches only if it was computed over the same wrapped form; the match is looked up in the
   * revocation list, the same list crlPresent scans.
   */
  public final boolean ocspResponsePresent(TElOCSPResponse OcspResponse)
  {
    TSBInteger cSize = new TSBInteger();
    byte[] cBuf = new byte[0];
    byte[] Hash = new byte[0];
    TElASN1ConstrainedTag cTag = null;
    TElASN1SimpleTag OidTag = null;
    TElASN1SimpleTag ContentTag = null;
    boolean result = false;
    TElHashFunction Hf = null;
    result = false;
    {
      
      // The response is hashed wrapped as [1] { OID, response }
      cTag = new TElASN1ConstrainedTag();
      try {
        cTag.setTagId((byte) 161);
        // addField returns the new field's index, which getField turns into the child tag to fill.
        OidTag = ((TElASN1SimpleTag)(cTag.getField(cTag.addField(false))));
        OidTag.setTagId((byte) 6);
        OidTag.setContent(TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE));
        ContentTag = ((TElASN1SimpleTag)(cTag.getField(cTag.addField(false))));
        // With the header turned off, the content tag emits the response's own encoding as is,
        // with no extra tag and length around it.
        ContentTag.setWriteHeader(false);
        // cSize is a mutable integer holder; setting it to 0 makes the next save a size probe, and
        // the second save fills the buffer sized from the probe.
        TSBInteger.assign(0).fpcDeepCopy(cSize);
        OcspResponse.save(cBuf, 0, cSize);
        cBuf = 
          (byte[]) system.fpc_setlength_dynarr_generic(cBuf, new byte[TSBInteger.assign(cSize)], false, true);
        OcspResponse.save(cBuf, 0, cSize);
        cBuf = 
          (byte[]) system.fpc_setlength_dynarr_generic(cBuf, new byte[TSBInteger.assign(cSize)], false, true);
        ContentTag.setContent(cBuf);
        {
          byte[][] cBufRef = new byte[][]{cBuf};
          SBUtils.releaseArray(cBufRef);
          cBuf = cBufRef[0];
        }
        // Reset again so the wrapper's encoding goes through the same probe-then-write sequence.
        TSBInteger.assign(0).fpcDeepCopy(cSize);
        cTag.saveToBuffer(cBuf, cSize);
        cBuf = 
          (byte[]) system.fpc_setlength_dynarr_generic(cBuf, new byte[TSBInteger.assign(cSize)], false, true);
        cTag.saveToBuffer(cBuf, cSize);
        cBuf = 
          (byte[]) system.fpc_setlength_dynarr_generic(cBuf, new byte[TSBInteger.assign(cSize)], false, true);
      }
      finally {
        SBUtils.freeAndNil(new Object[]{cTag});
      }
    }
    {
      
      Hf = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)(null));
      try {
        // Only cSize bytes are hashed, the length reported for the wrapper.
        Hf.update(cBuf, 0, TSBInteger.assign(cSize));
        Hash = Hf.finish();
      }
      finally {
        SBUtils.freeAndNil(new Object[]{Hf});
      }
    }
    {
      byte[][] cBufRef = new byte[][]{cBuf};
      SBUtils.releaseArray(cBufRef);
      cBuf = cBufRef[0];
    }
    {
      // Same scan as in crlPresent, so an OCSP hash and a CRL hash are looked up in one list.
      int Last = (this.getRevInfoHashesCount()-1);
      int I = 0;
      if (Last >= I) do {
        if (SBUtils.compareMem(this.getRevInfoHashes(I), Hash)) {
          result = true;
          break;
        }
        else {
          if (I == Last) break;
        }
        I++;
      } while (true);
    }
    {
      byte[][] HashRef = new byte[][]{Hash};
      SBUtils.releaseArray(HashRef);
      Hash = HashRef[0];
    }
    return result;
  }
  
  /**
   * Public accessors used by the presence checks; each passes through to its protected getter and
   * returns the stored array.
   */
  public final byte[] getCertHashes(int Index)
  {
    byte[] result = new byte[0];
    result = getCertHash(Index);
    return result;
  }
  
  public final byte[] getRevInfoHashes(int Index)
  {
    byte[] result = new byte[0];
    result = getRevInfoHash(Index);
    return result;
  }
  
  public final byte[] getAttributeHashes(int Index)
  {
    byte[] result = new byte[0];
    result = getAttributeHash(Index);
    return result;
  }
  
  public int getHashAlgorithm()
  {
    int result = 0;
    result = FHashAlgorithm;
    return result;
  }
  
  static 
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  /**
   * Lists start empty, and FHashAlgorithm holds 32767 until load replaces it.
   */
  public TElATSHashIndexProcessor()
  {
    super();
    FHashAlgorithm = 32767;
    FCertHashes = new ObnoRix.Base.ArrayList();
    FRevInfoHashes = new ObnoRix.Base.ArrayList();
    FAttrHashes = new ObnoRix.Base.ArrayList();
  }
}
