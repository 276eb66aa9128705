/*
 * Builds, signs, optionally encrypts and serializes a PKI request, and parses such a request back.
 * The request is made of PKCS#10 certification requests, control attributes, nested CMS contents
 * and other messages, all held in one PKI data structure. Each adder appends an item to the
 * matching sequence of FPKIData with a body part ID equal to its index plus one, and control
 * attributes are also mirrored, index for index, in FControlAttributes. saveToBuffer encodes
 * FPKIData, wraps it in a signed CMS message, envelopes it when encryption certificates are set
 * and can add a text armor; loadFromBuffer undoes these steps in reverse order and rebuilds both
 * lists. The stream and file helpers, addCMS and getBodyPartID all go through these two methods.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomExtension;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBPKCS7IssuerType;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Owns FPKIData and the control attribute objects, which Destroy frees; the two certificate
 * storages are only referenced and are never freed by this class.
 */
public class TElFullPKIRequest extends TSBBaseObject
{
  /**
   * PKI Data structure
   */
  TElPKIData  FPKIData;

  /**
   * Our signing certificates (with private keys)
   */
  TElCustomCertStorage  FSigningCertificates;

  /**
   * Our encryption certificates
   */
  TElCustomCertStorage  FEncryptionCertificates;

  /**
   * Main request index in the request sequence
   */
  int  FMainRequestIndex;

  /**
   * Signature handler consulted by loadFromBuffer; while its method code is null, no handler is
   * called and no per-signature check is made there.
   */
  TSBFullPKISignatureEvent  FOnSignature = new TSBFullPKISignatureEvent();

  /**
   * Saved/loaded format
   */
  TSBFullPKIFormat  FStoreFormat;

  /**
   * Control atrributes
   */
  ArrayList  FControlAttributes;

  /**
   * Counts every entry of the request sequence, including entries for which getRequest returns
   * null because their request type does not have ordinal 1.
   */
  public final int getRequestCount()
  {
    int  result = 0;
    result = FPKIData.getReqSequence().getCount();
    return result;
  }

  /**
   * Read from the mirror list, which holds one entry per control sequence item.
   */
  public final int getControlAttributeCount()
  {
    int  result = 0;
    result = FControlAttributes.getCount();
    return result;
  }

  public final int getCMSCount()
  {
    int  result = 0;
    result = FPKIData.getCMSSequence().getCount();
    return result;
  }

  public final int getOtherMessageCount()
  {
    int  result = 0;
    result = FPKIData.getOtherMsgSequence().getCount();
    return result;
  }

  /**
   * Enumerates certification requests (PKCS#10)
   */
  public final TElCertificateRequest getRequest(int Index)
  {
    try
    {
      TElCertificateRequest  result;
      result = null;
      if ((Index < 0) || (FPKIData.getReqSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      // Only entries whose request type has ordinal 1 carry a tagged certification request; for
      // any other entry the method returns null instead of throwing.
      if (((TElTaggedRequest) FPKIData.getReqSequence().getItem(Index)).getRequestType().fpcOrdinal() == 1)
        result = ((TElTaggedRequest) FPKIData.getReqSequence().getItem(Index)).getTaggedCertificationRequest().getCertificationRequest();
      return result;
    }
    catch (Throwable e)
    {
      // rethrow lets the checked Exception above leave this method without a throws clause.
      throw rethrow(e);
    }
  }

  /**
   * Enumerates control atrributes
   */
  public final TElControlAttribute getControlAttribute(int Index)
  {
    try
    {
      TElControlAttribute  result;
      result = null;
      if ((Index < 0) || (FControlAttributes.getCount() <= Index))
        throw new Exception("Index out of range");
      result = (TElControlAttribute)(FControlAttributes.getItem(Index));
      return result;
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Enumerates CMS MIME-messages
   */
  public final TElContentInfo getCMS(int Index)
  {
    try
    {
      TElContentInfo  result;
      result = null;
      if ((Index < 0) || (FPKIData.getCMSSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      // Returns the content info held inside the tagged wrapper, not the wrapper itself.
      result = ((TElTaggedContentInfo) FPKIData.getCMSSequence().getItem(Index)).getContentInfo();
      return result;
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Enumerates other messages
   */
  public final TElOtherMsg getOtherMessage(int Index)
  {
    try
    {
      TElOtherMsg  result;
      result = null;
      if ((Index < 0) || (FPKIData.getOtherMsgSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      result = (TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(Index));
      return result;
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Starts empty, with main index -1 so that saving signs with SigningCertificates, and with
   * binary output; both certificate storages stay null until they are set.
   */
  public TElFullPKIRequest()
  {
    super();
    FPKIData = new TElPKIData();
    FMainRequestIndex = -1;
    FStoreFormat = TSBFullPKIFormat.fpfBinary;
    FControlAttributes = new ArrayList();
  }

  public void Destroy()
  {
    TElControlAttribute  Attr;
    {
      // The loop form used throughout runs i from 0 to last inclusive, and it skips the body
      // entirely when the count is 0 and last is -1.
      int last = FControlAttributes.getCount() - 1;
      int i = 0;
      if (i <= last)
      do {
        Attr = (TElControlAttribute)(FControlAttributes.getItem(i));
        Attr = freeAndNil(Attr);
      } while (!(i++ >= last));
    }
    
    // Freed only after its items, since each attribute in it was freed just above.
    FControlAttributes = freeAndNil(FControlAttributes);
    FPKIData = freeAndNil(FPKIData);
    super.Destroy();
  }

  /**
   * Creates a simple request containing only one PKCS#10 request.
   */
  public static TElFullPKIRequest createSimpleRequest(Class<? extends TElFullPKIRequest> cls, TElCertificateRequest Request)
  {
    TElFullPKIRequest  result;
    result = null;
    // A null request yields null instead of an empty object.
    if (Request != null)
    {
      result = new TElFullPKIRequest();
      // Making the new request the main one means saveToBuffer signs with a dummy certificate
      // built from this request's key instead of SigningCertificates; with a single request the
      // index is 0.
      result.setMainRequestIndex(result.addRequest(Request));
    }
    else
      result = null;
    return result;
  }

  /**
   * Creates a simple request containing only one PKCS#10 request, encrypted for the given certificates.
   */
  public static TElFullPKIRequest createSimpleRequest(
      Class<? extends TElFullPKIRequest> cls, TElCertificateRequest Request,
      TElCustomCertStorage EncryptionCertificates)
  {
    TElFullPKIRequest  result;
    result = null;
    // Built through the first overload, so a null request also yields null here and no encryption
    // storage is set.
    result = createSimpleRequest(TElFullPKIRequest.class, Request);
    if (result != null)
      result.setEncryptionCertificates(EncryptionCertificates);
    return result;
  }

  /**
   * Saves the object to buffer. Returns false if buffer is too small.
   */
  public final boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
  {
    // Name is used as both the issuer and the subject of the dummy certificate.
    TName  Name = new TName();
    TSBInteger  Sz2 = new TSBInteger();
    byte[]  Buf;
    byte[]  PubKeyBuf;
    byte[]  KeyIdentifier;
    String  S;
    boolean  result;
    TElSignedCMSMessage  Signer;
    TElMessageEncryptor  Encryptor;
    TElX509CertificateEx  Cert;
    TElMemoryCertStorage  CertStorage;
    TElMemoryStream  MS;
    TElMemoryStream  TS;
    TElCertificateRequest  Req;
    TElHashFunction  HashFunc;
    int  I;
    int  Idx;
    int  Sz;
    byte[][]  BufRef;
    int[]  SzRef;
    Buf = new byte[0];
    PubKeyBuf = new byte[0];
    KeyIdentifier = new byte[0];
    S = "";
    Signer = null;
    Encryptor = null;
    Cert = null;
    CertStorage = null;
    MS = null;
    TS = null;
    Req = null;
    HashFunc = null;
    Buf = new byte[0];
    Sz = 0;
    BufRef = new byte[][]{Buf};
    SzRef = new int[]{Sz};
    // Two-pass sizing: the first call, given an empty array, reports the needed length in SzRef;
    // the array is then grown to that length, and the second call fills it.
    FPKIData.saveToBuffer(BufRef, 0, SzRef);
    Buf = BufRef[0];
    Sz = SzRef[0];
    Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true));
    BufRef = new byte[][]{Buf};
    SzRef = new int[]{Sz};
    FPKIData.saveToBuffer(BufRef, 0, SzRef);
    Buf = BufRef[0];
    Sz = SzRef[0];
    // Trims the array to the length that the second call actually wrote.
    Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[Sz], false, true));
    Signer = new TElSignedCMSMessage();
    try
    {
      // Collects the certificates that will each produce one signature.
      CertStorage = new TElMemoryCertStorage(null);
      try
      {
        // A negative main index means the caller's signing certificates are used; a null storage
        // leaves CertStorage empty, so no signature is added.
        if (FMainRequestIndex < 0)
          {
            if (getSigningCertificates() != null)
              getSigningCertificates().exportTo(CertStorage);
          }
        else
          {
            // dummy signing certificate built from the request key
            Cert = new TElX509CertificateEx(null);
            try
            {
              // getRequest throws for an index out of range and returns null for a non-PKCS#10
              // entry, which the next line turns into an error.
              Req = getRequest(FMainRequestIndex);
              if (Req == null)
                throw new EElCertificateRequestError("Wrong certificate request index (possibly non-PKCS#10 request referenced)");
              Name.CommonName = "Dummy Signer";
              Cert.setIssuer(Name);
              Cert.setSubject(Name);
              Cert.setPreserveKeyMaterial(true);
              ((TElX509Certificate) Cert).setKeyMaterial(Req.getKeyMaterial());
              // Generated with the request's signature algorithm; the placeholder name does not
              // identify the signer, which is named by key identifier further down.
              Cert.caGenerate(Req.getSignatureAlgorithm(),(int)(0));
              CertStorage.add(Cert,true);
              // Bit 2 of Included flags the subject key identifier extension. When it is absent,
              // an identifier is derived from a hash of the encoded public key and added to the
              // request, so this save also changes the request object.
              if ((Req.getExtensions().getIncluded() & 2) != 2)
                {
                  HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                  try
                  {
                    PubKeyBuf = new byte[0];
                    // Same two-pass sizing as above: the first savePublic call, given an empty
                    // array, reports the length in Sz2.
                    TSBInteger.assign(0).fpcDeepCopy(Sz2);
                    Req.getKeyMaterial().savePublic(PubKeyBuf, 0, Sz2);
                    PubKeyBuf = (byte[])(PubKeyBuf = new byte[TSBInteger.assign(Sz2)]);
                    Req.getKeyMaterial().savePublic(PubKeyBuf, 0, Sz2);
                    PubKeyBuf = (byte[])(system.fpc_setlength_dynarr_generic(PubKeyBuf, new byte[TSBInteger.assign(Sz2)], false, true));
                    // Only the first Sz2 bytes, the encoded public key, are hashed, and the digest
                    // becomes the key identifier.
                    HashFunc.update(PubKeyBuf, 0, TSBInteger.assign(Sz2));
                    KeyIdentifier = HashFunc.finish();
                    PubKeyBuf = (byte[])(releaseArray(PubKeyBuf));
                  }
                  finally
                  {
                    // Freed in finally so that a failure in savePublic or in hashing does not
                    // leave the hash object allocated.
                    HashFunc = freeAndNil(HashFunc);
                  }
                  // Sets the flag bit, marks the extension non-critical and stores the digest, so
                  // the request and the signer identifier set below carry the same value.
                  Req.getExtensions().setIncluded(Req.getExtensions().getIncluded() | 2);
                  ((TElCustomExtension) Req.getExtensions().getSubjectKeyIdentifier()).setCritical(false);
                  Req.getExtensions().getSubjectKeyIdentifier().setKeyIdentifier(KeyIdentifier);
                }
            }
            finally
            {
              // Freed in finally whether or not the request lookup and the key identifier steps
              // succeed.
              Cert = freeAndNil(Cert);
            }
          }
        // The encoded PKI data becomes the content that every signature below covers.
        Signer.createNew(Buf, 0, (Buf != null) ? Buf.length : 0);
        Signer.setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_DATA));
        // Chooses definite-length encoding for the saved message.
        Signer.setUseUndefSize(false);
        {
          int last = CertStorage.getCount() - 1;
          I = 0;
          if (I <= last)
          do {
            // One signature per certificate in CertStorage; with an empty storage the loop body
            // never runs.
            Idx = Signer.addSignature();
            // The signed content-type attribute must name PKIData too; left unset it says id-data.
            Signer.getSignature(Idx).setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_DATA));
            Signer.getSignature(Idx).sign((TElX509Certificate)(((ArrayList)(CertStorage.getCertificateList())).getItem(I)), null);
            // With a dummy certificate, each signer is named by subject key identifier, matching
            // the extension written into the request, instead of by the dummy certificate's
            // issuer.
            if (FMainRequestIndex >= 0)
              {
                Signer.getSignature(Idx).getSigner().setIssuerType(TSBPKCS7IssuerType.itSubjectKeyIdentifier);
                Signer.getSignature(Idx).getSigner().setSubjectKeyIdentifier(KeyIdentifier);
              }
          } while (!(I++ >= last));
        }
        // The identifier is no longer needed once every signature carries it.
        KeyIdentifier = (byte[])(releaseArray(KeyIdentifier));
        MS = new TElMemoryStream();
        try
        {
          Signer.save(MS);
          MS.setPosition(0);
          // Enveloping happens only when the storage is set and holds at least one certificate;
          // otherwise MS keeps the signed message.
          if ((FEncryptionCertificates != null) && (FEncryptionCertificates.getCount() > 0))
            {
              Encryptor = new TElMessageEncryptor(null);
              try
              {
                TS = new TElMemoryStream();
                try
                {
                  Encryptor.setCertStorage(FEncryptionCertificates);
                  I = Encryptor.encrypt(MS, TS,(int)(0));
                  // A nonzero encrypt result aborts the save with its code in the message; TS and
                  // Encryptor are still freed by the finally blocks.
                  if (I != 0)
                    throw new EElCertificateRequestError(SBStrUtils.format("Encryption error %d", new Object[]{I}));
                  TS.setPosition(0);
                  // The enveloped bytes are written into MS over the signed bytes, and MS is then
                  // rewound to be read into Buf.
                  SBStreams.copyStream(TS, MS, 0, TS.getLength(), true);
                  MS.setPosition(0);
                }
                finally
                {
                  TS = freeAndNil(TS);
                }
              }
              finally
              {
                Encryptor = freeAndNil(Encryptor);
              }
            }
          // Buf now receives the final signed or enveloped message, replacing the encoded PKI
          // data.
          Buf = (byte[])(Buf = new byte[(int)(MS.getLength())]);
          MS.read(Buf, 0, (Buf != null) ? Buf.length : 0);
        }
        finally
        {
          MS = freeAndNil(MS);
        }
      }
      finally
      {
        CertStorage = freeAndNil(CertStorage);
      }
    }
    finally
    {
      Signer = freeAndNil(Signer);
    }
    // Store format ordinal 1 selects text output: the binary message is base64 encoded between
    // BEGIN and END NEW CERTIFICATE REQUEST lines, each line ends with CR LF, and the text is
    // stored as UTF-8.
    if (FStoreFormat.fpcOrdinal() == 1)
      {
        S = S + "-----BEGIN NEW CERTIFICATE REQUEST-----" + "\r\n";
        S = S + SBEncoding.base64EncodeArray(Buf, true);
        S = S + "\r\n";
        S = S + "-----END NEW CERTIFICATE REQUEST-----";
        S = S + "\r\n";
        Buf = (byte[])(Buf = SBStrUtils.strToUTF8(S));
      }
    // Size is both input and output: on entry it is the space available from StartIndex, and on
    // exit it is the length the output needs. Example: a 1500-byte result with Size 0 returns
    // false and sets Size to 1500; a second call with Size 1500 copies the bytes and returns true.
    if (TSBInteger.greater(TSBInteger.assign((Buf != null) ? Buf.length : 0), Size))
      {
        TSBInteger.assign((Buf != null) ? Buf.length : 0).fpcDeepCopy(Size);
        result = false;
      }
    else
      {
        SBUtils.sbMove(Buf, 0, Buffer, StartIndex, (Buf != null) ? Buf.length : 0);
        TSBInteger.assign((Buf != null) ? Buf.length : 0).fpcDeepCopy(Size);
        result = true;
      }
    Buf = (byte[])(releaseArray(Buf));
    return result;
  }

  /**
   *  
   *     Description: Loads from buffer the object.
   *   
   */
  public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
  {
    TSBInteger  Sz = new TSBInteger();
    byte[]  Buf;
    Buf = SBUtils.emptyArray();
    TElSignedCMSMessage  Signer;
    Signer = null;
    TElMessageDecryptor  Decryptor;
    TElMemoryStream  MS;
    TElTaggedAttribute  Tmp;
    TElControlAttribute  Attr;
    boolean  Decrypted;
    int  I;
    MS = null;
    Tmp = null;
    Attr = null;
    Decryptor = new TElMessageDecryptor(null);
    try
    {
      // Decryption looks up keys in the encryption storage, so one storage serves for enveloping
      // on save and for opening on load.
      Decryptor.setCertStorage(FEncryptionCertificates);
      Decrypted = false;
      Buf = (byte[])(Buf = new byte[0]);
      TSBInteger.assign(0).fpcDeepCopy(Sz);
      // The first decrypt call, with a null output, only reports the needed plaintext length in
      // Sz.
      Decryptor.decrypt(Buffer, StartIndex, Size, null,(int)(0), Sz);
      Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
      I = Decryptor.decrypt(Buffer, StartIndex, Size, Buf,(int)(0), Sz);
      // A result of 0 means the input was decrypted and 8193 is accepted as input that was not
      // decrypted; any other code aborts before the object's contents are touched.
      if ((I != 0) && (I != 8193))
        throw new EElCertificateRequestError(SBStrUtils.format("Decryption error %d", new Object[]{I}));
      // Trims the plaintext to the length that the second call wrote.
      Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
      if (I != 0)
        Decrypted = false;
      else
        Decrypted = true;
    }
    finally
    {
      Decryptor = freeAndNil(Decryptor);
    }
    // When nothing was decrypted, the raw input itself is treated as the signed message.
    if (!Decrypted)
      {
        Buf = (byte[])(Buf = new byte[Size]);
        SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Size);
      }
    {
      MS = new TElMemoryStream();
      try
      {
        MS.write(Buf, 0, (Buf != null) ? Buf.length : 0);
        MS.setPosition(0);
        Signer = new TElSignedCMSMessage();
        try
        {
          // Certificates for the signatures are searched for in the signing storage.
          Signer.setCertStorage(FSigningCertificates);
          Signer.open(MS, null, 0, 0);
          // The handler is called only when one is assigned; the first signature it rejects aborts
          // the load, naming that signature's index, before the current contents are replaced.
          if (FOnSignature.method.code != null)
            {
              // fails at the first signature the handler rejects
              {
                int last = Signer.getSignatureCount() - 1;
                I = 0;
                if (I <= last)
                do {
                  if (!FOnSignature.invoke(this, Signer.getSignature(I)))
                    throw new EElCertificateRequestError(SBStrUtils.format("Signature %d rejected", new Object[]{I}));
                } while (!(I++ >= last));
              }
            }
          // Buf is replaced by the signed content, which is the encoded PKI data.
          Buf = (byte[])(Buf = new byte[(int)(Signer.getContent().getSize())]);
          Signer.getContent().read(Buf, 0, (Buf != null) ? Buf.length : 0, 0);
        }
        finally
        {
          Signer = freeAndNil(Signer);
        }
      }
      finally
      {
        MS = freeAndNil(MS);
      }
    }
    // Control attributes are removed before FPKIData is replaced, because removeControlAttribute
    // checks the index against FPKIData's control sequence and removes from both lists together.
    while (getControlAttributeCount() > 0)
      removeControlAttribute(0);
    // Discarding the old PKI data also drops all earlier requests, CMS contents and other
    // messages; a parse failure after this point leaves fresh PKI data and no control attributes.
    FPKIData = freeAndNil(FPKIData);
    FPKIData = new TElPKIData();
    FPKIData.loadFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0);
    {
      // Parsed control attributes are appended to FControlAttributes, which is emptied first, so
      // the two lists stay at the same indexes.
      int last = FPKIData.getControlSequence().getCount() - 1;
      I = 0;
      if (I <= last)
      do {
        Tmp = (TElTaggedAttribute)(FPKIData.getControlSequence().getItem(I));
        // Each parsed tagged attribute gets a matching control attribute object, built from and
        // loaded with that tagged form.
        Attr = TElControlAttribute.createInstance(TElControlAttribute.class, Tmp);
        Attr.loadFromTagged(Tmp);
        FControlAttributes.add(Attr);
      } while (!(I++ >= last));
    }
    Buf = (byte[])(releaseArray(Buf));
  }

  /**
   * Loads the request from specified stream
   */
  public final void loadFromStream(TElStream Strm)
  {
    byte[]  Buf;
    Buf = new byte[0];
    // The rest of the stream, from its current position, is read in one call.
    Buf = new byte[(int)(Strm.getLength() - Strm.getPosition())];
    // Reads everything from the current position to the end in a single call.
    Strm.read(Buf, 0, (Buf != null) ? Buf.length : 0);
    // Decryption, signature checks and parsing all happen in loadFromBuffer.
    loadFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0);
    Buf = (byte[])(releaseArray(Buf));
  }

  /**
   * Stores the request to specified stream
   */
  public final void saveToStream(TElStream Strm)
  {
    TSBInteger  Sz = new TSBInteger();
    byte[]  Buf;
    Buf = new byte[0];
    Buf = new byte[0];
    TSBInteger.assign(0).fpcDeepCopy(Sz);
    // Probing call: with an empty buffer and Size 0, saveToBuffer returns false and reports the
    // needed length in Sz; the whole message is built and signed again on each call.
    saveToBuffer(Buf, 0, Sz);
    Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
    saveToBuffer(Buf, 0, Sz);
    // Trims the buffer to the length that the second call wrote.
    Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
    Strm.write(Buf, 0, (Buf != null) ? Buf.length : 0);
    Buf = (byte[])(releaseArray(Buf));
  }

  /**
   * Loads the request from specified stream
   */
  public final void loadFromStream(InputStream Strm)
  {
    byte[]  Buf;
    Buf = new byte[0];
    // The stream is gathered into one array first, because loadFromBuffer works on a complete
    // buffer.
    Buf = SBUtils.streamToBuffer(Strm, 0);
    loadFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0);
    Buf = (byte[])(releaseArray(Buf));
  }

  /**
   * Stores the request to specified stream
   */
  public final void saveToStream(OutputStream Strm)
  {
    try
    {
      TSBInteger  Sz = new TSBInteger();
      byte[]  Buf;
      Buf = new byte[0];
      Buf = new byte[0];
      TSBInteger.assign(0).fpcDeepCopy(Sz);
      saveToBuffer(Buf, 0, Sz);
      Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
      saveToBuffer(Buf, 0, Sz);
      Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
      // The internal byte array is converted before it is written to the Java stream.
      Strm.write(SBUtils.byteArrayToJByteArray(Buf), 0, (Buf != null) ? Buf.length : 0);
      Buf = (byte[])(releaseArray(Buf));
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Stores the request to specified file
   */
  public final void saveToFile(String FileName)
  {
    TElFileStream  FS;
    FS = null;
    {
      // The file stream is freed in finally whether or not saving succeeds.
      FS = new TElFileStream(FileName, 1);
      try
      {
        saveToStream(FS);
      }
      finally
      {
        FS = freeAndNil(FS);
      }
    }
  }

  /**
   * Loads the request from specified file
   */
  public final void loadFromFile(String FileName)
  {
    TElFileStream  FS;
    FS = null;
    {
      // Loading reads from the file stream's current position to its end, and the stream is freed
      // in finally.
      FS = new TElFileStream(FileName, 66);
      try
      {
        loadFromStream(FS);
      }
      finally
      {
        FS = freeAndNil(FS);
      }
    }
  }

  /**
   * Adds the certification request to the internal list of certification requests
   */
  public final int addRequest(TElCertificateRequest Req)
  {
    int  result;
    TElTaggedRequest  TaggedReq;
    result = 0;
    TaggedReq = new TElTaggedRequest();
    // The returned value is the position in the request sequence, and the body part ID is that
    // index plus one, so the first request gets ID 1.
    result = FPKIData.getReqSequence().add(TaggedReq);
    // The tagged request is already in the sequence before it is filled in.
    TaggedReq.setTaggedCertificationRequest(new TElTaggedCertificationRequest());
    TaggedReq.getTaggedCertificationRequest().setBodyPartId(result + 1);
    TaggedReq.getTaggedCertificationRequest().setCertificationRequest(Req);
    return result;
  }

  /**
   * Removes the selected certification request
   */
  public final void removeRequest(int Index)
  {
    try
    {
      TElTaggedRequest  TaggedReq;
      TaggedReq = null;
      if ((Index < 0) || (FPKIData.getReqSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      // The entry is fetched before removal so that it can still be freed after it leaves the
      // sequence.
      TaggedReq = (TElTaggedRequest)(FPKIData.getReqSequence().getItem(Index));
      FPKIData.getReqSequence().removeAt(Index);
      TaggedReq = freeAndNil(TaggedReq);
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Adds the control atrribute to the internal list of control atributes
   */
  public final int addControlAttribute(TElControlAttribute Attr)
  {
    int  result;
    TSBInteger  Sz = new TSBInteger();
    byte[]  Buf;
    TElTaggedAttribute  TaggedAttr;
    TElControlAttribute  TmpAttr;
    Buf = new byte[0];
    TSBInteger.assign(0).fpcDeepCopy(Sz);
    // Two-pass encoding of the attribute value into Buf, sized by the first call.
    Attr.saveToBuffer(Buf, 0, Sz);
    Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
    Attr.saveToBuffer(Buf, 0, Sz);
    Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
    TaggedAttr = new TElTaggedAttribute();
    result = FPKIData.getControlSequence().add(TaggedAttr);
    // The body part ID is the index plus one, as for requests.
    TaggedAttr.setBodyPartId(result + 1);
    // The tagged form carries the attribute's OID and one value holding its encoding.
    TaggedAttr.setAttrType(Attr.getOID());
    TaggedAttr.getAttrValues().add(new TElAttributeValue(Buf));
    // The mirror list receives an instance rebuilt from the tagged form, not Attr itself, so both
    // lists grow by one at the same index.
    TmpAttr = TElControlAttribute.createInstance(TElControlAttribute.class, TaggedAttr);
    TmpAttr.loadFromTagged(TaggedAttr);
    FControlAttributes.add(TmpAttr);
    Buf = (byte[])(releaseArray(Buf));
    return result;
  }

  /**
   * Removes the selected control atrribute
   */
  public final void removeControlAttribute(int Index)
  {
    try
    {
      TElTaggedAttribute  TaggedAttr;
      TElControlAttribute  Attr;
      TaggedAttr = null;
      Attr = null;
      // The index is checked only against the control sequence; this is enough because both lists
      // are kept the same length and order.
      if ((Index < 0) || (FPKIData.getControlSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      TaggedAttr = (TElTaggedAttribute)(FPKIData.getControlSequence().getItem(Index));
      FPKIData.getControlSequence().removeAt(Index);
      TaggedAttr = freeAndNil(TaggedAttr);
      Attr = (TElControlAttribute)(FControlAttributes.getItem(Index));
      FControlAttributes.removeAt(Index);
      Attr = freeAndNil(Attr);
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Adds a reference to external CMS object
   */
  public final int addCMS(byte[] CMS, byte[] ContentType)
  {
    int  result;
    TElTaggedContentInfo  TaggedContent;
    result = 0;
    TaggedContent = new TElTaggedContentInfo();
    result = FPKIData.getCMSSequence().add(TaggedContent);
    // The body part ID is the index plus one, as for the other sequences.
    TaggedContent.setBodyPartId(result + 1);
    TaggedContent.getContentInfo().setContentType(ContentType);
    TaggedContent.getContentInfo().setContent(CMS);
    return result;
  }

  /**
   * Saves the FullPKIRequest object to buffer and adds it as a CMS object
   */
  public final int addCMS(TElFullPKIRequest CMS)
  {
    int  result;
    TSBInteger  Sz = new TSBInteger();
    byte[]  Buf;
    Buf = new byte[0];
    Buf = new byte[0];
    TSBInteger.assign(0).fpcDeepCopy(Sz);
    // The nested request is fully saved with its own settings, so it is signed and, if configured,
    // enveloped or armored.
    CMS.saveToBuffer(Buf, 0, Sz);
    Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
    CMS.saveToBuffer(Buf, 0, Sz);
    // Trims only when the reported length differs from the allocated one.
    if (TSBInteger.not_equal(TSBInteger.assign((Buf != null) ? Buf.length : 0), Sz))
      Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
    // Stored with the PKI data content type, as for the outer signed content.
    result = addCMS(Buf, TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_DATA));
    Buf = (byte[])(releaseArray(Buf));
    return result;
  }

  /**
   * Removes the reference to the CMS object.
   */
  public final void removeCMS(int Index)
  {
    try
    {
      TElTaggedContentInfo  TaggedContent;
      TaggedContent = null;
      if ((Index < 0) || (FPKIData.getCMSSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      TaggedContent = (TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(Index));
      FPKIData.getCMSSequence().removeAt(Index);
      TaggedContent = freeAndNil(TaggedContent);
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Adds a reference to external message
   */
  public final int addOtherMsg(byte[] Msg, byte[] ContentType)
  {
    byte[]  TmpBuf;
    int  result;
    TElOtherMsg  OtherMsg;
    TmpBuf = new byte[0];
    result = 0;
    OtherMsg = new TElOtherMsg();
    result = FPKIData.getOtherMsgSequence().add(OtherMsg);
    // The body part ID is the index plus one, as for the other sequences.
    OtherMsg.setBodyPartId(result + 1);
    OtherMsg.setMsgType(ContentType);
    TmpBuf = Msg;
    OtherMsg.setMsgValue(TmpBuf);
    TmpBuf = (byte[])(releaseArray(TmpBuf));
    return result;
  }

  /**
   * Removes the reference to the external message.
   */
  public final void removeOtherMsg(int Index)
  {
    try
    {
      TElOtherMsg  OtherMsg;
      OtherMsg = null;
      if ((Index < 0) || (FPKIData.getOtherMsgSequence().getCount() <= Index))
        throw new Exception("Index out of range");
      OtherMsg = (TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(Index));
      FPKIData.getOtherMsgSequence().removeAt(Index);
      OtherMsg = freeAndNil(OtherMsg);
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /**
   * Returns a body part ID of the specified object (-1 if not found)
   */
  public final int getBodyPartID(TObject Part)
  {
    TSBInteger  Sz = new TSBInteger();
    byte[]  Buf;
    byte[]  Buf1;
    int  result;
    int  I;
    TElCertificateRequest  Req;
    TElCertificateRequest  Req1;
    TElControlAttribute  Ctrl;
    TElControlAttribute  Ctrl1;
    TElFullPKIRequest  CMS;
    TElTaggedContentInfo  TaggedContent;
    TElOtherMsg  OtherMsg;
    Buf = SBUtils.emptyArray();
    Buf1 = SBUtils.emptyArray();
    result = 0;
    Req = null;
    Req1 = null;
    Ctrl = null;
    Ctrl1 = null;
    CMS = null;
    TaggedContent = null;
    OtherMsg = null;
    // -1 is the result when nothing matches or when Part is none of the four handled types.
    result = -1;
    Buf = (byte[])(Buf = SBUtils.emptyArray());
    Buf1 = (byte[])(Buf1 = SBUtils.emptyArray());
    // The label lets a match leave both the search loop and the type dispatch at once; the finally
    // block still releases both buffers.
    search:
    try
    {
      // Each case matches by content, not identity, so a distinct object with equal bytes also
      // matches.
      if (!(Part instanceof TElCertificateRequest))
        {
          if (!(Part instanceof TElControlAttribute))
            {
              if (!(Part instanceof TElFullPKIRequest))
                {
                  if (Part instanceof TElOtherMsg)
                    {
                      OtherMsg = (TElOtherMsg)(Part);
                      // Other messages are compared by message value only; the message type is not
                      // compared.
                      Buf = OtherMsg.getMsgValue();
                      {
                        int last = FPKIData.getOtherMsgSequence().getCount() - 1;
                        I = 0;
                        if (I <= last)
                        do {
                          OtherMsg = (TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(I));
                          if (OtherMsg != null)
                            {
                              Buf1 = OtherMsg.getMsgValue();
                              if (SBUtils.compareContent(Buf, Buf1))
                                {
                                  // The first match wins, so duplicate contents report the
                                  // earliest ID.
                                  result = ((TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(I))).getBodyPartId();
                                  break search;
                                }
                            }
                        } while (!(I++ >= last));
                      }
                    }
                }
              else
                {
                  CMS = (TElFullPKIRequest)(Part);
                  Buf = new byte[0];
                  TSBInteger.assign(0).fpcDeepCopy(Sz);
                  // The part is saved again with its own settings, and the resulting bytes are
                  // compared with each stored CMS content.
                  CMS.saveToBuffer(Buf, 0, Sz);
                  Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
                  CMS.saveToBuffer(Buf, 0, Sz);
                  Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
                  {
                    int last = FPKIData.getCMSSequence().getCount() - 1;
                    I = 0;
                    if (I <= last)
                    do {
                      TaggedContent = (TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(I));
                      if (TaggedContent != null)
                        {
                          Buf1 = TaggedContent.getContentInfo().getContent();
                          if (SBUtils.compareContent(Buf, Buf1))
                            {
                              result = ((TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(I))).getBodyPartId();
                              break search;
                            }
                        }
                    } while (!(I++ >= last));
                  }
                }
            }
          else
            {
              Ctrl = (TElControlAttribute)(Part);
              Buf = new byte[0];
              TSBInteger.assign(0).fpcDeepCopy(Sz);
              Ctrl.saveToBuffer(Buf, 0, Sz);
              Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
              Ctrl.saveToBuffer(Buf, 0, Sz);
              Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
              {
                int last = FPKIData.getControlSequence().getCount() - 1;
                I = 0;
                if (I <= last)
                do {
                  // Each stored tagged attribute is rebuilt into a temporary control attribute and
                  // re-encoded, then compared byte for byte with the encoding of Part; the
                  // temporary is freed in finally on every path.
                  Ctrl1 = TElControlAttribute.createInstance(TElControlAttribute.class, (TElTaggedAttribute)(FPKIData.getControlSequence().getItem(I)));
                  try
                  {
                    if (Ctrl1 == null)
                      continue;
                    Ctrl1.loadFromTagged((TElTaggedAttribute)(FPKIData.getControlSequence().getItem(I)));
                    Buf1 = new byte[0];
                    TSBInteger.assign(0).fpcDeepCopy(Sz);
                    Ctrl1.saveToBuffer(Buf1, 0, Sz);
                    Buf1 = (byte[])(Buf1 = new byte[TSBInteger.assign(Sz)]);
                    Ctrl1.saveToBuffer(Buf1, 0, Sz);
                    Buf1 = (byte[])(system.fpc_setlength_dynarr_generic(Buf1, new byte[TSBInteger.assign(Sz)], false, true));
                    if (SBUtils.compareContent(Buf, Buf1))
                      {
                        result = ((TElTaggedAttribute)(FPKIData.getControlSequence().getItem(I))).getBodyPartId();
                        break search;
                      }
                  }
                  finally
                  {
                    Ctrl1 = freeAndNil(Ctrl1);
                  }
                } while (!(I++ >= last));
              }
            }
        }
      else
        {
          Req = (TElCertificateRequest)(Part);
          Buf = new byte[0];
          TSBInteger.assign(0).fpcDeepCopy(Sz);
          Req.saveToBuffer(Buf, Sz);
          Buf = (byte[])(Buf = new byte[TSBInteger.assign(Sz)]);
          Req.saveToBuffer(Buf, Sz);
          Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true));
          {
            int last = FPKIData.getReqSequence().getCount() - 1;
            I = 0;
            if (I <= last)
            do {
              // Only request entries of type ordinal 1 hold a certification request to compare.
              if (((TElTaggedRequest)(FPKIData.getReqSequence().getItem(I))).getRequestType().fpcOrdinal() == 1)
                {
                  Req1 = ((TElTaggedRequest)(FPKIData.getReqSequence().getItem(I))).getTaggedCertificationRequest().getCertificationRequest();
                  Buf1 = new byte[0];
                  TSBInteger.assign(0).fpcDeepCopy(Sz);
                  Req1.saveToBuffer(Buf1, Sz);
                  Buf1 = (byte[])(Buf1 = new byte[TSBInteger.assign(Sz)]);
                  Req1.saveToBuffer(Buf1, Sz);
                  Buf1 = (byte[])(system.fpc_setlength_dynarr_generic(Buf1, new byte[TSBInteger.assign(Sz)], false, true));
                  if (SBUtils.compareContent(Buf, Buf1))
                    {
                      // The ID comes from the tagged certification request, where addRequest
                      // stored it.
                      result = ((TElTaggedRequest)(FPKIData.getReqSequence().getItem(I))).getTaggedCertificationRequest().getBodyPartId();
                      break search;
                    }
                }
            } while (!(I++ >= last));
          }
        }
    }
    finally
    {
      Buf = (byte[])(releaseArray(Buf));
      Buf1 = (byte[])(releaseArray(Buf1));
    }
    return result;
  }

  /**
   * Specifies the format saveToBuffer/loadFromBuffer works in
   */
  public TSBFullPKIFormat getStoreFormat()
  {
    TSBFullPKIFormat  result = TSBFullPKIFormat.fpfBinary;
    result = FStoreFormat;
    return result;
  }

  public void setStoreFormat(TSBFullPKIFormat value)
  {
    // Read by saveToBuffer at each save.
    FStoreFormat = value;
  }

  /**
   * Specifies the storage to use for searching signing certificates (with corresponding private keys) while creating protected data
   */
  public TElCustomCertStorage getSigningCertificates()
  {
    TElCustomCertStorage  result = null;
    result = FSigningCertificates;
    return result;
  }

  public void setSigningCertificates(TElCustomCertStorage value)
  {
    // Used by saveToBuffer only while the main request index is negative, and by loadFromBuffer to
    // find signature certificates.
    FSigningCertificates = value;
  }

  /**
   * Specifies the storage to use for searching certificates while encrypting protected data
   */
  public TElCustomCertStorage getEncryptionCertificates()
  {
    TElCustomCertStorage  result = null;
    result = FEncryptionCertificates;
    return result;
  }

  public void setEncryptionCertificates(TElCustomCertStorage value)
  {
    // Used for enveloping on save and for decryption on load; a null or empty storage skips
    // enveloping on save.
    FEncryptionCertificates = value;
  }

  /**
   * Specifies main request index. Affects self-signed subject key identifier extension processing
   */
  public int getMainRequestIndex()
  {
    int  result = 0;
    result = FMainRequestIndex;
    return result;
  }

  public void setMainRequestIndex(int value)
  {
    // A non-negative index makes saveToBuffer sign with a dummy certificate built from that
    // request's key, while any negative value restores signing with SigningCertificates.
    FMainRequestIndex = value;
  }

  /**
   * This event is fired when a signature from an external source is met while processing query.
   */
  public TSBFullPKISignatureEvent getOnSignature()
  {
    TSBFullPKISignatureEvent  result = new TSBFullPKISignatureEvent();
    // Returns a copy, so changing the result does not change the handler held here.
    FOnSignature.fpcDeepCopy(result);
    return result;
  }

  public void setOnSignature(TSBFullPKISignatureEvent value)
  {
    // Copies value into the held event, so later changes to the caller's object have no effect
    // here.
    value.fpcDeepCopy(FOnSignature);
  }

  static
  {
    // Runs once when the class loads; the helper it calls has an empty body.
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  // Frees the object through SBUtils and returns the cleared reference.
  @SuppressWarnings("unchecked")
  private static <T> T freeAndNil(T obj)
  {
    // Passed through a one-element array so that SBUtils can free the object and clear the slot;
    // the cleared slot is returned for assignment back to the caller's variable.
    Object[] holder = new Object[]{obj};
    SBUtils.freeAndNil(holder);
    return (T) holder[0];
  }

  // Releases the array through SBUtils and returns the cleared reference.
  private static byte[] releaseArray(byte[] arr)
  {
    // Same holder pattern as freeAndNil: SBUtils clears the slot, and its value is returned.
    byte[][] holder = new byte[][]{arr};
    SBUtils.releaseArray(holder);
    return holder[0];
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast to T is erased, so any checked exception passes through undeclared; the
    // RuntimeException return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }

}
