package ObnoRix.PKI;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST2001PublicKeyCrypto;
import ObnoRix.Base.TElGOST28147SymmetricCrypto;
import ObnoRix.Base.TElGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponseStorage;
import ObnoRix.Base.TElPKCS7EncryptedContent;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7Recipient;
import ObnoRix.Base.TElPKCS7SignedAndEnvelopedData;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAOAEPAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBPKCS7ContentType;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.security.SecureRandom;

import org.freepascal.rtl.system;

public class TElSignedAndEnvelopedCMSMessage extends TElSignedCMSMessage {
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  protected TElRandom FRandom;
  protected TElCustomCertStorage FRecipients = new TElMemoryCertStorage(null);
  protected int FAlgorithm;
  protected int FBitsInKey;
  protected boolean FUseImplicitContentEncoding;
  protected boolean FUseOAEP;
  protected boolean FAlignEncryptedKey;
  protected byte[] FGOSTParamSet;


  @Override
  protected void afterLoad() {
    byte[] Key = new byte[0];
    TElX509Certificate Certificate = null;
    TElPKCS7Recipient Recipient = null;
    int CertIndex = 0;
    TElSymmetricKeyMaterial KeyMaterial = null;
    boolean KeyDecrypted = false;
    int err = 0;
    // 3 = ctSignedAndEnvelopedData
    if (FMessage.getContentType().fpcOrdinal() == 3) {
      setupSignatureRefs();
      if (FRecipients.getCount() != 0) {
        CertIndex = 0;
        Recipient = null;
        KeyMaterial = null;
        KeyDecrypted = false;
        do {
          TElPKCS7Recipient[] RecipientRef = new TElPKCS7Recipient[]{Recipient};
          int[] CertIndexRef = new int[]{CertIndex};
          Certificate = findRecipientCertificate(FMessage, RecipientRef, CertIndexRef);
          Recipient = RecipientRef[0];
          CertIndex = CertIndexRef[0];
          
          if (Certificate == null) {
            throw new EElCMSError(9253, "No recipients certificate found");
          }
          byte[][] KeyRef = new byte[][]{Key};
          boolean KeyFound = decryptKey(Certificate, Recipient, KeyRef);
          Key = KeyRef[0];
          if (!KeyFound) {
            TElSymmetricKeyMaterial[] KeyMaterialRef = new TElSymmetricKeyMaterial[]{KeyMaterial};
            boolean KeyImported = importEncryptedSymmetricKey(Certificate, Recipient, FMessage, KeyMaterialRef);
            KeyMaterial = KeyMaterialRef[0];
            if (!KeyImported) {
              CertIndex++;
            } else {
              KeyDecrypted = true;
            }
          } else {
            KeyDecrypted = true;
          }
          if (!KeyDecrypted && (super.FCertStorage.getCount() > CertIndex)) {
            continue;
          }
          if (!KeyDecrypted) {
            throw new EElCMSError(9250, "No decryption key found");
          }
          try {
            err = decryptContentAndSignersDigest(Key, KeyMaterial);
            if (err != 0) {
              throw new EElCMSError(9267, err, "Error decryption content");
            }
     
          } finally {
            if (KeyMaterial != null) {
              Object[] p0 = new Object[]{KeyMaterial};
              SBUtils.freeAndNil(p0);
              KeyMaterial = (TElSymmetricKeyMaterial)p0[0];
            }
          }
          
          break;
        }  while (true);
      } else {
        /* if FContent is already set, there is nothing to do */
        if (this.FContent == null) {
          this.FContent = new TElCMSContent(FMessage.getSignedAndEnvelopedData());
        }
      }
      FDetached = (FContent.getSize() == 0);
      FContentType = SBUtils.cloneArray(FMessage.getSignedAndEnvelopedData().getEncryptedContent().getContentType());
      FContentVersion = FMessage.getSignedAndEnvelopedData().getVersion();
    } else {
      throw new EElCMSError(9254, "No signed and enveloped data found");
    }
  }

  @Override
  protected void beforeSave() {
    TSBInteger size = new TSBInteger();
    byte[] Key = new byte[0];
    byte[] IV = new byte[0];
    byte[] Cnt = new byte[0];
    byte[] Enc = new byte[0];
    int I = 0;
    int J = 0;
    int Index = 0;
    TElPKCS7Recipient Recipient = null;
    boolean V3SignerPresent = false;
    
    FMessage.setContentType(TSBPKCS7ContentType.ctSignedAndEnvelopedData);
    // clear old stuff
    while (FMessage.getSignedAndEnvelopedData().getSignerCount() > 0) {
      FMessage.getSignedAndEnvelopedData().removeSigner(0);
    }
    V3SignerPresent = false;
    I = 0;
    int len = getSignatureCount() - 1;
    if (len >= I) { 
       I--;
       do {
      	I++;
        getSignature(I).beforeSave();
        J = FMessage.getSignedAndEnvelopedData().addSigner();
        FMessage.getSignedAndEnvelopedData().getSigner(J).assign(
        		getSignature(I).FPKCS7Signer);
        if (FMessage.getSignedAndEnvelopedData().getSigner(J).getIssuer().getIssuerType().fpcOrdinal() != 0) {
          V3SignerPresent = true;
        } 
      } while (len > I);
    } 
    
    // choose proper message version
    if (FContentVersion == 0) {
      if (V3SignerPresent || !SBUtils.compareContent(FContentType, TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA))) {
        FMessage.getSignedAndEnvelopedData().setVersion(3);
      } else {
        FMessage.getSignedAndEnvelopedData().setVersion(1);
      }
    } else {
      FMessage.getSignedAndEnvelopedData().setVersion(FContentVersion);
    }
    FMessage.getSignedAndEnvelopedData().getEncryptedContent().setContentType(FContentType);
    /* don't save content if message was loaded from an input stream */
    if (FNew || FSerializeContentOnUpdate) {
      byte[][] KeyRef = new byte[][]{Key};
      byte[][] IVRef = new byte[][]{IV};
      boolean LengthsAdjusted = adjustKeyAndIVLengths(KeyRef, IVRef);
      Key = KeyRef[0];
      IV = IVRef[0];
      if (LengthsAdjusted) {
        generateContentKey(new byte[][]{Key}, new byte[][]{IV});
        // fill recipients 
        int len1 = FRecipients.getCount() - 1;
        I = 0;
        if (len1 >= I) { 
           I--;
           do {
            I++;
            Index = FMessage.getSignedAndEnvelopedData().addRecipient();
            Recipient = FMessage.getSignedAndEnvelopedData().getRecipient(Index);
            if (!fillRecipient(Recipient, FRecipients.getCertificate(I), Key)) {
              FMessage.getSignedAndEnvelopedData().removeRecipient(Index);
            }
          } while (len1 > I);
        } 
        // fill content
        if (FMessage.getSignedAndEnvelopedData().getRecipientCount() <= 0) {
          FMessage.getSignedAndEnvelopedData().getEncryptedContent().clearContentParts();
          if (!getDetached()) {
            int len2 = getContent().getSourceCount() - 1;
            I = 0;
            if (len2 >= I) { 
               I--;
               do {
                I++;
                J = FMessage.getSignedAndEnvelopedData().getEncryptedContent().addContentPart();
                getContent().getSource(I).clone(FMessage.getSignedAndEnvelopedData().getEncryptedContent().getEncryptedContentPart(J));
              } while (len2 > I);
            } 
          }
        } else {
          FMessage.getSignedAndEnvelopedData().getEncryptedContent().setContentEncryptionAlgorithm(SBConstants.getOIDByAlgorithm(FAlgorithm));
          FMessage.getSignedAndEnvelopedData().getEncryptedContent().setUseImplicitContentEncoding(FUseImplicitContentEncoding);
          setupAlgorithmParams(FMessage.getSignedAndEnvelopedData(), Key, IV);
          // encrypt signer's tag single digest
          int len3 = FMessage.getSignedAndEnvelopedData().getSignerCount() - 1;
          I = 0;
          if (len3 >= I) { 
             I--;
             do {
              I++;
              Cnt = SBUtils.cloneArray(FMessage.getSignedAndEnvelopedData().getSigner(I).getEncryptedDigest());
              TSBInteger.assign((Cnt==null?0:Cnt.length) + ((IV==null?0:IV.length) << 1)).fpcDeepCopy(size);
              Enc = (byte[])system.fpc_setlength_dynarr_generic(Enc, new byte[TSBInteger.assign(size)], false, true);
              if (!encryptContent(Cnt, Enc, size, Key, IV)) {
                return;
              }
              Enc = (byte[])system.fpc_setlength_dynarr_generic(Enc, new byte[TSBInteger.assign(size)], false, true);
              FMessage.getSignedAndEnvelopedData().getSigner(I).setEncryptedDigest(SBUtils.cloneArray(Enc));
            } while (len3 > I);
          } 
          // encrypt parts
          FMessage.getSignedAndEnvelopedData().getEncryptedContent().clearContentParts();
          // parts are encrypted independently
          if (!getDetached()) {
            int len4 = getContent().getSourceCount() - 1;
            I = 0;
            if (len4 >= I) { 
               I--;
               do {
                I++;
                J = FMessage.getSignedAndEnvelopedData().getEncryptedContent().addContentPart();
                Cnt = getContent().getSource(I).toBuffer();
                TSBInteger.assign((Cnt==null?0:Cnt.length) + ((IV==null?0:IV.length) << 1)).fpcDeepCopy(size);
                Enc = (byte[])system.fpc_setlength_dynarr_generic(Enc, new byte[TSBInteger.assign(size)], false, true);
                if (!encryptContent(Cnt, Enc, size, Key, IV)) {
                  return;
                }
                Enc = (byte[])system.fpc_setlength_dynarr_generic(Enc, new byte[TSBInteger.assign(size)], false, true);
                FMessage.getSignedAndEnvelopedData().getEncryptedContent().getEncryptedContentPart(J).init(Enc);
              } while (len4 > I);
            } 
          }
        }
      }
    }
  }

  @Override
  protected void reset() {
    if (FSignatures != null) {
      clearSignatures();
    }
    super.reset();
    FMessage.setContentType(TSBPKCS7ContentType.ctSignedAndEnvelopedData);
    FMessage.getSignedAndEnvelopedData().setVersion(1);
    FMessage.getSignedAndEnvelopedData().getEncryptedContent().setContentType(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
  }

  @Override
  protected void setupSignatureRefs() {
    int I = 0;
    TElCMSSignature Sig = null;
    I = 0;
    int len = FMessage.getSignedAndEnvelopedData().getSignerCount() - 1;
    if (len >= I) { 
       I--;
       do {
        I++;
        Sig = new TElCMSSignature(this, FMessage.getSignedAndEnvelopedData().getSigner(I));
        FSignatures.add(Sig);
      } while (len > I);
    } 
  }

  @Override
  public TElCustomCertStorage getCertificates() {
    TElCustomCertStorage result = null;
    result = null;
    if ((FMessage != null) && (FMessage.getSignedAndEnvelopedData() != null) && (FMessage.getSignedAndEnvelopedData().getCertificates() != null)) {
      result = FMessage.getSignedAndEnvelopedData().getCertificates();
    }
    return result;
  }

  @Override
  public TElMemoryCRLStorage getCRLs() {
    TElMemoryCRLStorage result = null;
    result = null;
    if ((FMessage != null) && (FMessage.getSignedAndEnvelopedData() != null) && (FMessage.getSignedAndEnvelopedData().getCRLs() != null)) {
      result = FMessage.getSignedAndEnvelopedData().getCRLs();
    }
    return result;
  }

  @Override
  public TElOCSPResponseStorage getOCSPResponses() {
    TElOCSPResponseStorage result = null;
    result = null;
    if ((FMessage != null) && (FMessage.getSignedAndEnvelopedData() != null) && (FMessage.getSignedAndEnvelopedData().getOCSPs() != null)) {
      result = FMessage.getSignedAndEnvelopedData().getOCSPs();
    }
    return result;
  }

  protected final boolean encryptKey(byte[] Key, TElX509Certificate Certificate, byte[][] EncryptedKey) {
    boolean result = false;
    if ((Certificate.getPublicKeyAlgorithm() == 12) || (Certificate.getPublicKeyAlgorithm() == 0) && FUseOAEP) {
      result = encryptRSAOAEP(Key, Certificate, EncryptedKey);
    } else if (Certificate.getPublicKeyAlgorithm() == 0) {
      result = encryptRSA(Key, Certificate, EncryptedKey);
    } else if (Certificate.getPublicKeyAlgorithm() == 24) {
      result = encryptGOST2001(Key, Certificate, EncryptedKey);
    } else {
      result = false;
    }
    return result;
  }

  protected final boolean decryptKey(TElX509Certificate Certificate, TElPKCS7Recipient Recipient, byte[][] Key) {
    boolean result = false;
    int Alg = 0;
    Alg = SBConstants.getPKAlgorithmByOID(Recipient.getKeyEncryptionAlgorithm());
    if (Alg == 0) {
      result = decryptRSA(Certificate, Recipient, Key);
    } else if (Alg == 12) {
      result = decryptRSAOAEP(Certificate, Recipient, Key);
    } else if (Alg == 24) {
      result = decryptGOST2001(Certificate, Recipient, Key);
    } else {
      result = false;
    }
    return result;
  }

  protected final boolean importEncryptedSymmetricKey(TElX509Certificate Certificate, TElPKCS7Recipient Recipient, TElPKCS7Message Msg, TElSymmetricKeyMaterial[] Key) {
    byte[] KeyBuf = new byte[0];
    boolean result = false;
    TElPublicKeyCrypto Crypto = null;
    TElPublicKeyCryptoFactory Factory = null;
    TElKeyMaterial Material = null;
    result = false;
    try {
      Factory = new TElPublicKeyCryptoFactory(FCryptoProviderManager, null);
      try {
        Crypto = Factory.createInstance(Recipient.getKeyEncryptionAlgorithm());
      } finally {
        Object[] p0 = new Object[]{Factory};
        SBUtils.freeAndNil(p0);
        Factory = (TElPublicKeyCryptoFactory)p0[0];
      }
      try {
        Crypto.setKeyMaterial(Certificate.getKeyMaterial());
        KeyBuf = SBUtils.cloneArray(Recipient.getEncryptedKey());
        Material = Crypto.decryptKey(KeyBuf, 0, KeyBuf==null?0:KeyBuf.length,
            Msg.getSignedAndEnvelopedData().getEncryptedContent().getContentEncryptionAlgorithm(),
            Msg.getSignedAndEnvelopedData().getEncryptedContent().getContentEncryptionAlgorithmParams());
        if (!(Material instanceof TElSymmetricKeyMaterial)) {
          throw new EObnoRixError("");
        }
        Key[0] = (TElSymmetricKeyMaterial)Material;
        result = true;
      } finally {
        Object[] p0 = new Object[]{Crypto};
        SBUtils.freeAndNil(p0);
        Crypto = (TElPublicKeyCrypto)p0[0];
      }
    } catch (Exception _e) { 
      if (SBUtils.defaultExceptionHandler(_e)) {
        throw _e;
      }
      else {
        Key[0] = null;
      }
    }
    return result;
  }

  protected final byte[] alignEncrypted(byte[] EK, TElX509Certificate Certificate) {
    byte[] result = new byte[0];
    int MLen = 0;
    int I = 0;
    if (FAlignEncryptedKey && ((EK==null?0:EK.length) < (((TElRSAKeyMaterial)Certificate.getKeyMaterial()).getPublicModulus()==null?0:((TElRSAKeyMaterial)Certificate.getKeyMaterial()).getPublicModulus().length))) {
      MLen = ((TElRSAKeyMaterial)Certificate.getKeyMaterial()).getPublicModulus()==null?0:((TElRSAKeyMaterial)Certificate.getKeyMaterial()).getPublicModulus().length;
      I = MLen - (EK==null?0:EK.length);
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[MLen], false, true);
      system.fillchar(result, result == null?0:result.length, (byte)0);
      SBUtils.sbMove(EK, 0, result, I, EK==null?0:EK.length);
    } else {
      result = SBUtils.cloneArray(EK);
    } 
    return result;
  }

  protected final boolean fillRecipient(TElPKCS7Recipient Recipient, TElX509Certificate Certificate, byte[] Key) {
    byte[] EK = new byte[0];
    byte[] Serial = new byte[0];
    boolean result = false;
    int I = 0;
    int HashAlg = 0;
    TElRSAOAEPAlgorithmIdentifier AlgID = null;
    result = false;
    Recipient.setVersion(0);
    // fill recipient's RDNs
    Serial = SBX509.getOriginalSerialNumber(Certificate);
    Recipient.getIssuer().setSerialNumber(Serial);
    Recipient.getIssuer().getIssuer().setCount(Certificate.getIssuerRDN().getCount());
    int len = Certificate.getIssuerRDN().getCount() - 1;
    I = 0;
    if (len >= I) { 
       I--;
       do {
      	I++;
        Recipient.getIssuer().getIssuer().setOID(I, SBUtils.cloneArray(Certificate.getIssuerRDN().getOID(I)));
        Recipient.getIssuer().getIssuer().setValue(I, SBUtils.cloneArray(Certificate.getIssuerRDN().getValue(I)));
        Recipient.getIssuer().getIssuer().setTag(I, (byte)(Certificate.getIssuerRDN().getTag(I) & 0xFF));
        Recipient.getIssuer().getIssuer().setGroup(I, Certificate.getIssuerRDN().getGroup(I));
      } while (len > I);
    } 
    // perform public key encryption on symmetric key
    if ((Certificate.getPublicKeyAlgorithm() == 12) || (Certificate.getPublicKeyAlgorithm() == 0) && FUseOAEP) {
      
        AlgID = new TElRSAOAEPAlgorithmIdentifier();
        try {
          HashAlg = SBConstants.hashAlgorithmByMGF1(((TElRSAKeyMaterial)Certificate.getKeyMaterial()).getMGFAlgorithm());
          ((TElAlgorithmIdentifier)AlgID).assign(Certificate.getPublicKeyAlgorithmIdentifier());
          AlgID.setMGF(513);
          AlgID.setMGFHashAlgorithm(HashAlg);
          AlgID.setHashAlgorithm(HashAlg);
          AlgID.setWriteDefaults(true);
          Recipient.setKeyEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAOAEP));
          Recipient.setKeyEncryptionAlgorithmParams(((TElAlgorithmIdentifier)AlgID).writeParameters());
        } finally {
          Object[] p0 = new Object[]{AlgID};
          SBUtils.freeAndNil(p0);
          AlgID = (TElRSAOAEPAlgorithmIdentifier)p0[0];
        }
        byte[][] EKRef = new byte[][]{EK};
        boolean KeyEncrypted = encryptKey(Key, Certificate, EKRef);
        EK = EKRef[0];
        if (!KeyEncrypted) {
          return result;
        }
        Recipient.setEncryptedKey(alignEncrypted(EK, Certificate));
        
    } else if (Certificate.getPublicKeyAlgorithm() == 0) {
      Recipient.setKeyEncryptionAlgorithm(SBConstants.getOIDByPKAlgorithm(0));
      Recipient.setKeyEncryptionAlgorithmParams(SBUtils.emptyArray());
      byte[][] EKRef = new byte[][]{EK};
      boolean KeyEncrypted = encryptKey(Key, Certificate, EKRef);
      EK = EKRef[0];
      if (!KeyEncrypted) {
        return result;
      }
      Recipient.setEncryptedKey(alignEncrypted(EK, Certificate));
      
    } else if (Certificate.getPublicKeyAlgorithm() == 24) {
      
        Recipient.setKeyEncryptionAlgorithmIdentifier(new TElGOST3410AlgorithmIdentifier());
        Recipient.getKeyEncryptionAlgorithmIdentifier().assign(Certificate.getPublicKeyAlgorithmIdentifier());
        Recipient.setKeyEncryptionAlgorithm(Recipient.getKeyEncryptionAlgorithmIdentifier().getAlgorithmOID());
        Recipient.setKeyEncryptionAlgorithmParams(Recipient.getKeyEncryptionAlgorithmIdentifier().writeParameters());
        if ((FGOSTParamSet==null?0:FGOSTParamSet.length) == 0) {
          FGOSTParamSet = ((TElGOST3410AlgorithmIdentifier)Certificate.getPublicKeyAlgorithmIdentifier()).getEncryptionParamSet();
        }
        byte[][] EKRef = new byte[][]{EK};
        boolean KeyEncrypted = encryptKey(Key, Certificate, EKRef);
        EK = EKRef[0];
        if (!KeyEncrypted) {
          return result;
        }
        Recipient.setEncryptedKey(EK);
        
    } else {
      return result;
    } 
    result = true;
    return result;
  }

  protected final boolean certCorrespondsToIssuer(TElX509Certificate Cert, TElPKCS7Issuer Issuer) {
    boolean result = false;
    if (Issuer.getIssuerType().fpcOrdinal() == 0) {
      if (!SBRDN.compareRDN(Cert.getIssuerRDN(), Issuer.getIssuer())) {
        result = false;
      } else {
        result = SBX509.serialNumberCorresponds(Cert, Issuer.getSerialNumber());
      }
    } else if (Issuer.getIssuerType().fpcOrdinal() == 1) {
      return SBUtils.compareContent(Issuer.getSubjectKeyIdentifier(), Cert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());
    } else {
      return false;
    } 
    return result;
  }

  protected final TElX509Certificate findRecipientCertificate(TElPKCS7Message Msg, TElPKCS7Recipient[] Recipient, int[] CertIndex) {
    TElX509Certificate result = null;
    int I = 0, J;
    result = null;
    int len = Msg.getSignedAndEnvelopedData().getRecipientCount() - 1;
    I = 0;
    if (len >= I) { 
       I--;
       do {
      	I++;
        int len1 = FRecipients.getCount() - 1;
        J = CertIndex[0];
        if (len1 >= J) { 
           J--;
           do {
          	J++;
            if (FRecipients.getCertificate(J).getPrivateKeyExists() &&
            	certCorrespondsToIssuer(FRecipients.getCertificate(J), Msg.getSignedAndEnvelopedData().getRecipient(I).getIssuer())) 
            {
              result = FRecipients.getCertificate(J);
              Recipient[0] = Msg.getSignedAndEnvelopedData().getRecipient(I);
              CertIndex[0] = J;
              return result;
            }
          } while (len1 > J);
        } 
      } while (len > I);
    } 
    return result;
  }

  protected final boolean adjustKeyAndIVLengths(byte[][] Key, byte[][] IV) {
    boolean result = false;
    TElSymmetricCryptoFactory Fac = null;
    TElSymmetricKeyAndBlockLengths Lengths = null;
    boolean FixedLenAlg = false;
    int MinSize = 0;
    int MaxSize = 0;
    int ActualKeyLen = 0;
    result = false;
    FixedLenAlg = false;
    if (FAlgorithm >= 28673) {
      switch (FAlgorithm) {
        case 28673:  
          MinSize = 40;
          MaxSize = 256;
          break;
        case 28676:  
          MinSize = 40;
          MaxSize = 240;
          break;
        case 28688:  
          MinSize = 32;
          MaxSize = 448;
          break;
        case 28689:  
          MinSize = 128;
          MaxSize = 256;
          break;
        case 28690:  
          MinSize = 128;
          MaxSize = 256;
          break;
        case 28693:  
          MinSize = 128;
          MaxSize = 256;
          break;
        default: 
          FixedLenAlg = true;
          MinSize = 8;
          MaxSize = 512;
          break;
      }
    } else {
      FixedLenAlg = true;
      MinSize = 8;
      MaxSize = 512;
    }
    Fac = new TElSymmetricCryptoFactory();
    try {
      Fac.setCryptoProviderManager(FCryptoProviderManager);
      Lengths = new TElSymmetricKeyAndBlockLengths();
      result = Fac.getDefaultKeyAndBlockLengths(FAlgorithm, Lengths);
    } finally {
      Object[] p0 = new Object[]{Fac};
      SBUtils.freeAndNil(p0);
      Fac = (TElSymmetricCryptoFactory)p0[0];
    }
    if (!FixedLenAlg) {
      if ((FBitsInKey & 7) != 0) {
        FBitsInKey = (FBitsInKey >>> 3) << 3;
      }
      if ((FBitsInKey < MinSize) || (FBitsInKey > MaxSize)) {
        throw new EElCMSError(9233, "Invalid key length");
      }
      ActualKeyLen = FBitsInKey >>> 3;
    } else {
      ActualKeyLen = Lengths.KeyLen;
    } 
    Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[ActualKeyLen], false, true);
    IV[0] = (byte[])system.fpc_setlength_dynarr_generic(IV[0], new byte[Lengths.BlockLen], false, true);
    return result;
  }

  protected final byte[] fillRC2Params(int KeyLen, byte[] IV) {
    byte[] result = new byte[0];
    if (KeyLen != 4) {
      result = SBUtils.sbConcatArrays(SBUtils.bytesOfString("\u0002\u0002\0"), (byte)(SBCMS.RC2KeyLength2Identifiers[KeyLen << 3] & 0xFF));
      result = SBUtils.sbConcatArrays(result, SBUtils.bytesOfString("\u0004\b"), IV);
      result = SBUtils.sbConcatArrays(SBUtils.getByteArrayFromByte((byte)48), SBUtils.getByteArrayFromByte((byte)((result==null?0:result.length) & 0xFF)), result);
    } else {
      result = SBUtils.sbConcatArrays(SBUtils.bytesOfString("\u0004\b"), IV);
    } 
    return result;
  }

  protected final boolean extractRC2KeyParameters(TElPKCS7EncryptedContent Content, byte[] Key, byte[][] IV) {
    boolean result = false;
    TElASN1ConstrainedTag Tag = null;
    TElASN1SimpleTag STag = null;
    int Tmp = 0;
    result = false;
    Tag = TElASN1ConstrainedTag.createInstance();
    try {
      IV[0] = (byte[])system.fpc_setlength_dynarr_generic(IV[0], new byte[8], false, true);
      do {
        if (!((TElASN1CustomTag)Tag).loadFromBuffer(Content.getContentEncryptionAlgorithmParams()) || (Tag.getCount() < 1)) {
          break;
        }
        if (!Tag.getField(0).getIsConstrained()) {
          STag = (TElASN1SimpleTag)Tag.getField(0);
          if ((((TElASN1CustomTag)STag).getTagId() & 0xFF) != (byte)4) {
            break;
          }
          if (((STag.getContent()==null?0:STag.getContent().length) != 8) || ((Key==null?0:Key.length) != 4)) {
            break;
          }
          SBUtils.sbMove(STag.getContent(), 0, IV[0], 0, 8);
          result = true;
          break;
        }
        if ((Tag.getField(0).getTagId() & 0xFF) != (byte)48) {
          break;
        }
        if (((TElASN1ConstrainedTag)Tag.getField(0)).getCount() != 2) {
          break;
        }
        if (((TElASN1ConstrainedTag)Tag.getField(0)).getField(0).getIsConstrained() || ((TElASN1ConstrainedTag)Tag.getField(0)).getField(1).getIsConstrained()) {
          break;
        }
        STag = (TElASN1SimpleTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(0);
        if ((((TElASN1CustomTag)STag).getTagId() & 0xFF) != 2) {
          break;
        }
        Tmp = getRC2KeyLengthByIdentifier(STag.getContent()) >>> 3;
        STag = (TElASN1SimpleTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(1);
        if ((((TElASN1CustomTag)STag).getTagId() & 0xFF) != 4) {
          break;
        }
        if (((STag.getContent()==null?0:STag.getContent().length) != 8) || ((Key==null?0:Key.length) != Tmp)) {
          break;
        }
        SBUtils.sbMove(STag.getContent(), 0, IV[0], 0, 8);
        result = true;
      } while (false);
    } finally {
      Object[] p0 = new Object[]{Tag};
      SBUtils.freeAndNil(p0);
      Tag = (TElASN1ConstrainedTag)p0[0];
    }
    return result;
  }

  protected final int getRC2KeyLengthByIdentifier(byte[] Id) {
    int result = 0;
    if ((Id==null?0:Id.length) <= 1) {
      if ((Id==null?0:Id.length) != 1) {
        result = SBCMS.RC2Identifiers2KeyLength[0] & 0xFF;
      } else {
        result = SBCMS.RC2Identifiers2KeyLength[(Id[0] & 0xFF)] & 0xFF;
      } 
    } else {
      result = SBCMS.RC2Identifiers2KeyLength[Id[(Id==null?0:Id.length) - 1] & 0xFF] & 0xFF;
    }
    return result;
  }

  protected final void setupAlgorithmParams(TElPKCS7SignedAndEnvelopedData EnvData, byte[] Key, byte[] IV) {
    byte[] Buf = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    TElASN1SimpleTag sTag = null;
    int Size = 0;
    switch (FAlgorithm) {
        case 28673:  
          EnvData.getEncryptedContent().setContentEncryptionAlgorithmParams(SBUtils.bytesOfString("\u0005\0"));
          break;
        case 28676:  
          EnvData.getEncryptedContent().setContentEncryptionAlgorithmParams(fillRC2Params(Key==null?0:Key.length, IV));
          break;
        case 28707:  
          Tag = TElASN1ConstrainedTag.createInstance();
          try {
            ((TElASN1CustomTag)Tag).setTagId((byte)48);
            sTag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            ((TElASN1CustomTag)sTag).setTagId((byte)4);
            sTag.setContent(IV);
            sTag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            ((TElASN1CustomTag)sTag).setTagId((byte)6);
            sTag.setContent(FGOSTParamSet);
            Size = 0;
            byte[][] BufRef = new byte[][]{Buf};
            int[] SizeRef = new int[]{Size};
            Tag.saveToBuffer(BufRef, 0, SizeRef);
            Buf = BufRef[0];
            Size = SizeRef[0];
            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
            BufRef = new byte[][]{Buf};
            SizeRef = new int[]{Size};
            Tag.saveToBuffer(BufRef, 0, SizeRef);
            Buf = BufRef[0];
            Size = SizeRef[0];
            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
            EnvData.getEncryptedContent().setContentEncryptionAlgorithmParams(Buf);
          } finally {
            Object[] p0 = new Object[]{Tag};
            SBUtils.freeAndNil(p0);
            Tag = (TElASN1ConstrainedTag)p0[0];
          }
          break;
        default: 
          EnvData.getEncryptedContent().setContentEncryptionAlgorithmParams(SBUtils.sbConcatArrays((byte)4, (byte)((IV==null?0:IV.length) & 0xFF), IV));
          break;
    }
  }

  protected final boolean encryptRSA(byte[] Key, TElX509Certificate Certificate, byte[][] EncryptedKey) {
    boolean result = false;
    TElRSAPublicKeyCrypto Crypto = null;
    TElRSAKeyMaterial KeyMaterial = null;
    int Sz = 0;
    result = false;
    try {
      Crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
      try {
        KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
        try {
          KeyMaterial.assign(Certificate.getKeyMaterial());
          Crypto.setKeyMaterial(KeyMaterial);
          Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
          Sz = 0;
          Sz = Crypto.encrypt(Key, 0, Key==null?0:Key.length, EncryptedKey[0], 0, Sz);
          EncryptedKey[0] = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey[0], new byte[Sz], false, true);
          Sz = Crypto.encrypt(Key, 0, Key==null?0:Key.length, EncryptedKey[0], 0, Sz);
          EncryptedKey[0] = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey[0], new byte[Sz], false, true);
        } finally {
          Object[] p0 = new Object[]{KeyMaterial};
          SBUtils.freeAndNil(p0);
          KeyMaterial = (TElRSAKeyMaterial)p0[0];
        }
      } finally {
        Object[] p0 = new Object[]{Crypto};
        SBUtils.freeAndNil(p0);
        Crypto = (TElRSAPublicKeyCrypto)p0[0];
      }
      result = true;
    } catch (Exception _e) { 
      if (SBUtils.defaultExceptionHandler(_e)) {
        throw _e;
      }
    }
    return result;
  }

  protected final boolean encryptRSAOAEP(byte[] Key, TElX509Certificate Certificate, byte[][] EncryptedKey) {
    boolean result = false;
    TElRSAPublicKeyCrypto Crypto = null;
    TElRSAKeyMaterial KeyMaterial = null;
    int Sz = 0;
    result = false;
    try {
      Crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
      try {
        KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
        try {
          KeyMaterial.assign(Certificate.getKeyMaterial());
          Crypto.setKeyMaterial(KeyMaterial);
          Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
          Sz = 0;
          Sz = Crypto.encrypt(Key, 0, Key==null?0:Key.length, EncryptedKey[0], 0, Sz);
          EncryptedKey[0] = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey[0], new byte[Sz], false, true);
          Sz = Crypto.encrypt(Key, 0, Key==null?0:Key.length, EncryptedKey[0], 0, Sz);
          EncryptedKey[0] = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey[0], new byte[Sz], false, true);
        } finally {
          Object[] p0 = new Object[]{KeyMaterial};
          SBUtils.freeAndNil(p0);
          KeyMaterial = (TElRSAKeyMaterial)p0[0];
        }
      } finally {
        Object[] p0 = new Object[]{Crypto};
        SBUtils.freeAndNil(p0);
        Crypto = (TElRSAPublicKeyCrypto)p0[0];
      }
      result = true;
    } catch (Exception _e) { 
      if (SBUtils.defaultExceptionHandler(_e)) {
        throw _e;
      }
    }
    return result;
  }

  protected final boolean encryptGOST2001(byte[] Key, TElX509Certificate Certificate, byte[][] EncryptedKey) {
    TSBInteger Size = new TSBInteger();
    byte[] WCEK = new byte[0];
    byte[] UKM = new byte[0];
    byte[] MAC = new byte[0];
    byte[] PubKeyBuf = new byte[0];
    byte[] TmpBuf = new byte[0];
    boolean result = false;
    boolean KeyWrapped = false;
    TElGOST2001KeyMaterial EphemeralKey = null;
    TElGOST2001PublicKeyCrypto Crypto = null;
    TElASN1ConstrainedTag Tag = null;
    TElASN1ConstrainedTag cTag = null, eTag;
    TElASN1SimpleTag sTag = null;
    result = false;
    try {
      EphemeralKey = new TElGOST2001KeyMaterial();
      Crypto = new TElGOST2001PublicKeyCrypto();
      try {
        EphemeralKey.setParamSet(((TElGOST2001KeyMaterial)Certificate.getKeyMaterial()).getParamSet());
        EphemeralKey.setDigestParamSet(((TElGOST2001KeyMaterial)Certificate.getKeyMaterial()).getDigestParamSet());
        EphemeralKey.setEncryptionParamSet(((TElGOST2001KeyMaterial)Certificate.getKeyMaterial()).getEncryptionParamSet());
        EphemeralKey.generate();
        
        Crypto.setKeyMaterial(EphemeralKey);
        
        TSBInteger.assign(64).fpcDeepCopy(Size);
        PubKeyBuf = (byte[])system.fpc_setlength_dynarr_generic(PubKeyBuf, new byte[TSBInteger.assign(Size)], false, true);
        
        ((TElGOST2001KeyMaterial)Certificate.getKeyMaterial()).savePublic(PubKeyBuf, 0, Size);
        Crypto.setEphemeralKey(PubKeyBuf);
        TSBInteger.assign(0).fpcDeepCopy(Size);
        
        TSBInteger.assign(Crypto.encrypt(Key, 0, Key==null?0:Key.length, WCEK, 0, TSBInteger.assign(Size))).fpcDeepCopy(Size);
        
        WCEK = (byte[])system.fpc_setlength_dynarr_generic(WCEK, new byte[TSBInteger.assign(Size)], false, true);
        TSBInteger.assign(Crypto.encrypt(Key, 0, Key==null?0:Key.length, WCEK, 0, TSBInteger.assign(Size))).fpcDeepCopy(Size);
        
        WCEK = (byte[])system.fpc_setlength_dynarr_generic(WCEK, new byte[TSBInteger.assign(Size)], false, true);
        
        if (!TSBInteger.equal(Size,0)) {
          MAC = Crypto.getCEKMAC();
          UKM = Crypto.getUKM();
          
          TSBInteger.assign(64).fpcDeepCopy(Size);
          PubKeyBuf = (byte[])system.fpc_setlength_dynarr_generic(PubKeyBuf, new byte[TSBInteger.assign(Size)], false, true);
          EphemeralKey.savePublic(PubKeyBuf, 0, Size);
          KeyWrapped = !TSBInteger.not_equal(Size,64);
        }
      } finally {
        Object[] p0 = new Object[]{EphemeralKey};
        SBUtils.freeAndNil(p0);
        EphemeralKey = (TElGOST2001KeyMaterial)p0[0];
        Object[] p1 = new Object[]{Crypto};
        SBUtils.freeAndNil(p1);
        Crypto = (TElGOST2001PublicKeyCrypto)p1[0];
      }
      if (KeyWrapped) {
        Tag = TElASN1ConstrainedTag.createInstance();
        try {
          ((TElASN1CustomTag)Tag).setTagId((byte)48);
          cTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
          ((TElASN1CustomTag)cTag).setTagId((byte)48);
          sTag = (TElASN1SimpleTag)cTag.getField(cTag.addField(false));
          ((TElASN1CustomTag)sTag).setTagId((byte)4);
          sTag.setContent(WCEK);
          sTag = (TElASN1SimpleTag)cTag.getField(cTag.addField(false));
          ((TElASN1CustomTag)sTag).setTagId((byte)4);
          sTag.setContent(MAC);
          cTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
          ((TElASN1CustomTag)cTag).setTagId((byte)160);
          sTag = (TElASN1SimpleTag)cTag.getField(cTag.addField(false));
          ((TElASN1CustomTag)sTag).setTagId((byte)6);
          sTag.setContent(((TElGOST2001KeyMaterial)Certificate.getKeyMaterial()).getEncryptionParamSet());
          eTag = (TElASN1ConstrainedTag)cTag.getField(cTag.addField(true));
          ((TElASN1CustomTag)eTag).setTagId((byte)160);
          eTag.addField(true);
          Certificate.getPublicKeyAlgorithmIdentifier().saveToTag((TElASN1ConstrainedTag)eTag.getField(0));
          sTag = (TElASN1SimpleTag)eTag.getField(eTag.addField(false));
          ((TElASN1CustomTag)sTag).setTagId((byte)3);
          TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(PubKeyBuf==null?0:PubKeyBuf.length) + 3], false, true);
          SBUtils.sbMove(PubKeyBuf, 0, TmpBuf, 3, PubKeyBuf==null?0:PubKeyBuf.length);
          TmpBuf[0] = (byte)0;
          TmpBuf[1] = (byte)4;
          TmpBuf[2] = (byte)((PubKeyBuf==null?0:PubKeyBuf.length) & 0xFF);
          sTag.setContent(TmpBuf);
          sTag = (TElASN1SimpleTag)cTag.getField(cTag.addField(false));
          ((TElASN1CustomTag)sTag).setTagId((byte)4);
          sTag.setContent(SBUtils.cloneArray(UKM));
          TSBInteger.assign(0).fpcDeepCopy(Size);
          Tag.saveToBuffer(EncryptedKey[0], 0, Size);
          EncryptedKey[0] = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey[0], new byte[TSBInteger.assign(Size)], false, true);
          
          Tag.saveToBuffer(EncryptedKey[0], 0, Size);
          EncryptedKey[0] = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey[0], new byte[TSBInteger.assign(Size)], false, true);
          
          result = true;
        } finally {
          Object[] p0 = new Object[]{Tag};
          SBUtils.freeAndNil(p0);
          Tag = (TElASN1ConstrainedTag)p0[0];
        }
      }
    } finally {
      SBUtils.releaseArrays(new byte[][]{WCEK}, new byte[][]{UKM}, new byte[][]{MAC}, new byte[][]{PubKeyBuf}, new byte[][]{TmpBuf});
    }
    return result;
  }

  protected void setGOSTParamSet(byte[] V) {
    FGOSTParamSet = SBUtils.cloneArray(V);
  }

  protected final boolean decryptRSA(TElX509Certificate Certificate, TElPKCS7Recipient Recipient, byte[][] Key) {
    byte[] EncKey = new byte[0];
    boolean result = false;
    int Sz = 0;
    TElRSAPublicKeyCrypto Crypto = null;
    TElRSAKeyMaterial KeyMaterial = null;
    result = false;
    try {
      Crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
      try {
        KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
        try {
          KeyMaterial.assign(Certificate.getKeyMaterial());
          Crypto.setKeyMaterial(KeyMaterial);
          EncKey = SBUtils.cloneArray(Recipient.getEncryptedKey());
          Sz = 0;
          Sz = Crypto.decrypt(EncKey, 0, EncKey==null?0:EncKey.length, Key[0], 0, Sz);
          Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[Sz], false, true);
          Sz = Crypto.decrypt(EncKey, 0, EncKey==null?0:EncKey.length, Key[0], 0, Sz);
          Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[Sz], false, true);
          result = true;
        } finally {
          Object[] p0 = new Object[]{KeyMaterial};
          SBUtils.freeAndNil(p0);
          KeyMaterial = (TElRSAKeyMaterial)p0[0];
        }
      } finally {
        Object[] p0 = new Object[]{Crypto};
        SBUtils.freeAndNil(p0);
        Crypto = (TElRSAPublicKeyCrypto)p0[0];
      }
    } catch (Exception _e) { 
      if (SBUtils.defaultExceptionHandler(_e)) {
        throw _e;
      }
    }
    return result;
  }

  protected final boolean decryptRSAOAEP(TElX509Certificate Certificate, TElPKCS7Recipient Recipient, byte[][] Key) {
    byte[] EncKey = new byte[0];
    boolean result = false;
    int Sz = 0;
    TElRSAPublicKeyCrypto Crypto = null;
    TElRSAKeyMaterial KeyMaterial = null;
    TElRSAOAEPAlgorithmIdentifier AlgId = null;
    try {
      Crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
      try {
        KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
        try {
          KeyMaterial.assign(Certificate.getKeyMaterial());
          if (Recipient.getKeyEncryptionAlgorithmIdentifier() instanceof TElRSAOAEPAlgorithmIdentifier) {
            AlgId = (TElRSAOAEPAlgorithmIdentifier)Recipient.getKeyEncryptionAlgorithmIdentifier();
            KeyMaterial.setMGFAlgorithm(SBConstants.mgf1AlgorithmByHash(AlgId.getMGFHashAlgorithm()));
            KeyMaterial.setHashAlgorithm(AlgId.getHashAlgorithm());
          }
          Crypto.setKeyMaterial(KeyMaterial);
          Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
          EncKey = SBUtils.cloneArray(Recipient.getEncryptedKey());
          Sz = 0;
          Sz = Crypto.decrypt(EncKey, 0, EncKey==null?0:EncKey.length, Key[0], 0, Sz);
          Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[Sz], false, true);
          Sz = Crypto.decrypt(EncKey, 0, EncKey==null?0:EncKey.length, Key[0], 0, Sz);
          Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[Sz], false, true);
          result = true;
        } finally {
          Object[] p0 = new Object[]{KeyMaterial};
          SBUtils.freeAndNil(p0);
          KeyMaterial = (TElRSAKeyMaterial)p0[0];
        }
      } finally {
        Object[] p0 = new Object[]{Crypto};
        SBUtils.freeAndNil(p0);
        Crypto = (TElRSAPublicKeyCrypto)p0[0];
      }
    } catch (Exception _e) { 
      if (SBUtils.defaultExceptionHandler(_e)) {
        throw _e;
      } else {
        result = false;
      } 
    }
    return result;
  }

  protected final boolean decryptGOST2001(TElX509Certificate Certificate, TElPKCS7Recipient Recipient, byte[][] Key) {
    byte[] EncKey = new byte[0];
    byte[] encryptedKey = new byte[0];
    byte[] macKey = new byte[0];
    byte[] encryptionParamSet = new byte[0];
    byte[] ephemeralPubKey = new byte[0];
    byte[] ukm = new byte[0];
    boolean result = false;
    TElASN1ConstrainedTag Tag = null;
    TElASN1ConstrainedTag cTag = null;
    TElAlgorithmIdentifier ephemeralKeyAlgId = null;
    TElGOST3410AlgorithmIdentifier id1 = null;
    TElGOST3410AlgorithmIdentifier id2 = null;
    TElGOST2001PublicKeyCrypto Crypto = null;
    int KeySize = 0;
    KeySize = 0;
    result = false;
    EncKey = SBUtils.cloneArray(Recipient.getEncryptedKey());
    Tag = TElASN1ConstrainedTag.createInstance();
    try {
      do {
        if (Tag.loadFromBufferSingle(EncKey, 0, EncKey==null?0:EncKey.length) < 0) {
          break;
        }
        if ((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)48, true)) {
          break;
        }
        cTag = (TElASN1ConstrainedTag)Tag.getField(0);
        if ((cTag.getCount() != 2) || !cTag.getField(0).checkType((byte)48, true) || !cTag.getField(1).checkType((byte)160, true)) {
          break;
        }
        cTag = (TElASN1ConstrainedTag)cTag.getField(0);
        if ((cTag.getCount() < 2) || (cTag.getCount() > 3)) {
          break;
        }
        if (!cTag.getField(0).checkType((byte)4, false)) {
          break;
        }
        encryptedKey = ((TElASN1SimpleTag)cTag.getField(0)).getContent();
        if (!cTag.getField(1).checkType((byte)4, false)) {
          break;
        }
        macKey = ((TElASN1SimpleTag)cTag.getField(1)).getContent();
        cTag = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(1);
        if ((cTag.getCount() != 3) || !cTag.getField(0).checkType((byte)6, false)) {
          break;
        }
        encryptionParamSet = ((TElASN1SimpleTag)cTag.getField(0)).getContent();
        if (!cTag.getField(2).checkType((byte)4, false)) {
          break;
        }
        ukm = ((TElASN1SimpleTag)cTag.getField(2)).getContent();
        if (!cTag.getField(1).checkType((byte)160, true)) {
          break;
        }
        cTag = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(1)).getField(1);
        if ((cTag.getCount() != 2) || !cTag.getField(0).checkType((byte)48, true) || !cTag.getField(1).checkType((byte)3, false)) {
          break;
        }
        ephemeralKeyAlgId = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag)cTag.getField(0));
        if (ephemeralKeyAlgId != null) {
          try {
            if (!(ephemeralKeyAlgId instanceof TElGOST3410AlgorithmIdentifier)) {
              break;
            }
            id1 = (TElGOST3410AlgorithmIdentifier)ephemeralKeyAlgId;
            id2 = (TElGOST3410AlgorithmIdentifier)Recipient.getKeyEncryptionAlgorithmIdentifier();
            if (!SBUtils.compareContent(id1.getPublicKeyParamSet(), id2.getPublicKeyParamSet()) ||
            	!SBUtils.compareContent(id1.getEncryptionParamSet(), id2.getEncryptionParamSet()) ||
            	!SBUtils.compareContent(id1.getDigestParamSet(), id2.getDigestParamSet()))
            {
              break;
            }
          } finally {
            Object[] p0 = new Object[]{ephemeralKeyAlgId};
            SBUtils.freeAndNil(p0);
            ephemeralKeyAlgId = (TElAlgorithmIdentifier)p0[0];
          }
          ephemeralPubKey = SBUtils.trimZeros(((TElASN1SimpleTag)cTag.getField(1)).getContent());
          ephemeralPubKey = SBASN1Tree.asn1ReadSimpleValue(ephemeralPubKey, new int[]{KeySize});
          if ((ephemeralPubKey==null?0:ephemeralPubKey.length) != 64) {
            break;
          }
        } else {
          break;
        }
        Crypto = new TElGOST2001PublicKeyCrypto();
        try {
          ((TElPublicKeyCrypto)Crypto).setKeyMaterial(Certificate.getKeyMaterial());
          Crypto.setEphemeralKey(ephemeralPubKey);
          Crypto.setUKM(ukm);
          Crypto.setCEKMAC(macKey);
          KeySize = 0;
          KeySize = Crypto.decrypt(encryptedKey, 0, encryptedKey==null?0:encryptedKey.length, Key[0], 0, KeySize);
          Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[KeySize], false, true);
          KeySize = Crypto.decrypt(encryptedKey, 0, encryptedKey==null?0:encryptedKey.length, Key[0], 0, KeySize);
          Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[KeySize], false, true);
          if (KeySize <= 0) {
            result = false;
          } else {
            result = true;
          } 
        } finally {
          Object[] p0 = new Object[]{Crypto};
          SBUtils.freeAndNil(p0);
          Crypto = (TElGOST2001PublicKeyCrypto)p0[0];
        }
      } while (false);
    } finally {
      Object[] p0 = new Object[]{Tag};
      SBUtils.freeAndNil(p0);
      Tag = (TElASN1ConstrainedTag)p0[0];
    }
    return result;
  }

  protected final boolean extractGOSTKeyParameters(TElPKCS7EncryptedContent Content, byte[][] ParamSet, byte[][] IV) {
    boolean result = false;
    TElASN1ConstrainedTag Tag = null;
    TElASN1ConstrainedTag cTag = null;
    result = false;
    Tag = TElASN1ConstrainedTag.createInstance();
    try {
      if (!((TElASN1CustomTag)Tag).loadFromBuffer(Content.getContentEncryptionAlgorithmParams())) {
        return result;
      }
      if ((Tag.getCount() != 1) || !Tag.getField(0).getIsConstrained()) {
        return result;
      }
      cTag = (TElASN1ConstrainedTag)Tag.getField(0);
      if ((cTag.getCount() != 2) || !cTag.getField(0).checkType((byte)4, false) || !cTag.getField(1).checkType((byte)6, false)) {
        return result;
      }
      IV[0] = ((TElASN1SimpleTag)cTag.getField(0)).getContent();
      ParamSet[0] = ((TElASN1SimpleTag)cTag.getField(1)).getContent();
      result = true;
    } finally {
      Object[] p0 = new Object[]{Tag};
      SBUtils.freeAndNil(p0);
      Tag = (TElASN1ConstrainedTag)p0[0];
    }
    return result;
  }

  protected final void generateContentKey(byte[][] KeyBuffer, byte[][] IVBuffer) {
    boolean Par = false;
    int I = 0, J = 0;
    FRandom.generate(KeyBuffer[0], KeyBuffer[0]==null?0:KeyBuffer[0].length);
    FRandom.generate(IVBuffer[0], IVBuffer[0]==null?0:IVBuffer[0].length);
    // for these algorithms, key bytes with an even number of set bits get their low bit set
    if ((FAlgorithm == 28674) || (FAlgorithm == 28675)) {
      int len = (KeyBuffer[0]==null?0:KeyBuffer[0].length) - 1;
      I = 0;
      if (len >= I) { 
         I--;
         do {
        	I++;
          Par = false;
          J = 0;
          J--;
          do {
          	J++;
            if ((1 << J & (KeyBuffer[0][I] & 0xFF)) > 0) {
              if (!Par) {
                Par = true;
              } else {
                Par = false;
              }
            }
          } while (!(J >= 7));
          if (!Par) {
            KeyBuffer[0][I] |= (byte)1;
          } 
        } while (len > I);
      } 
    }
  }

  protected final boolean encryptContent(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize, byte[] Key, byte[] IV) {
    boolean result = false;
    TElSymmetricCryptoFactory Factory = null;
    TElSymmetricCrypto Crypto = null;
    TElSymmetricKeyMaterial KeyMaterial = null;
    TSBSymmetricCryptoMode Md = TSBSymmetricCryptoMode.cmDefault;
    result = true;
    try {
      Factory = new TElSymmetricCryptoFactory();
      try {
        Factory.setCryptoProviderManager(FCryptoProviderManager);
        if (FAlgorithm == 28673) {
          Md = TSBSymmetricCryptoMode.cmDefault;
        } else if (FAlgorithm == 28707) {
          Md = TSBSymmetricCryptoMode.cmCFB8;
        } else {
          Md = TSBSymmetricCryptoMode.cmCBC;
        }
        Crypto = Factory.createInstance(FAlgorithm, Md);
      } finally {
        Object[] p0 = new Object[]{Factory};
        SBUtils.freeAndNil(p0);
        Factory = (TElSymmetricCryptoFactory)p0[0];
      }
      if (Crypto == null) {
        result = false;
        return result;
      }
      try {
        KeyMaterial = new TElSymmetricKeyMaterial(null);
        try {
          KeyMaterial.setKey(Key);
          KeyMaterial.setIV(IV);
          if (FAlgorithm == 28707) {
            ((TElGOST28147SymmetricCrypto)Crypto).setParamSet(FGOSTParamSet);
            ((TElGOST28147SymmetricCrypto)Crypto).setUseKeyMeshing(true);
          }
          Crypto.setKeyMaterial(KeyMaterial);
          Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
          OutSize.value = Crypto.encrypt(InBuffer, 0, InBuffer==null?0:InBuffer.length, new byte[][]{OutBuffer}, 0, TSBInteger.assign(OutSize));
        } finally {
          Object[] p0 = new Object[]{KeyMaterial};
          SBUtils.freeAndNil(p0);
          KeyMaterial = (TElSymmetricKeyMaterial)p0[0];
        }
      } finally {
        Object[] p0 = new Object[]{Crypto};
        SBUtils.freeAndNil(p0);
        Crypto = (TElSymmetricCrypto)p0[0];
      }
    } catch (Exception _e) { 
      if (SBUtils.defaultExceptionHandler(_e)) {
        throw _e;
      } else {
        result = false;
      } 
    }
    return result;
  }

  protected final int decryptContentAndSignersDigest(byte[] Key, TElSymmetricKeyMaterial KeyMaterial) {
    byte[] IV = new byte[0];
    byte[] InBuf = new byte[0];
    byte[] OutBuf = new byte[0];
    byte[] GOSTParamSet = new byte[0];
    byte[] OutBuffer = new byte[0];
    int result = 0;
    TElSymmetricCryptoFactory Factory = null;
    TElSymmetricCrypto Crypto = null;
    boolean ExternalKeyMaterialUsed = false;
    int I = 0;
    int ChunkOutSize = 0;
    long CurrOffset = 0l, CurrOutOffset = 0l, Read = 0l, Needed = 0l;
    TSBSymmetricCryptoMode Mode = TSBSymmetricCryptoMode.cmDefault;
    int OutSize = 0;
    result = -1;
    TElPKCS7EncryptedContent Content = FMessage.getSignedAndEnvelopedData().getEncryptedContent();
    OutSize = (FMessage.getSignedAndEnvelopedData().getEncryptedContent().getEncryptedContent()==null?0:FMessage.getSignedAndEnvelopedData().getEncryptedContent().getEncryptedContent().length);
    OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize], false, true);
    Needed = 0;
    int len = Content.getEncryptedContentPartCount() - 1;
    I = 0;
    if (len >= I) { 
       I--;
       do {
      	I++;
        Needed += Content.getEncryptedContentPart(I).getSize();
      } while (len > I);
    } 
    if (OutSize >= Needed) {
      int Alg = SBConstants.getAlgorithmByOID(Content.getContentEncryptionAlgorithm(), false);
      FAlgorithm = Alg;
      FBitsInKey = (Key==null?0:Key.length) << 3;
      if (KeyMaterial == null) {
        ExternalKeyMaterialUsed = false;
      } else {
        ExternalKeyMaterialUsed = true;
      }
      try {
        Factory = new TElSymmetricCryptoFactory();
        try {
          Factory.setCryptoProviderManager(FCryptoProviderManager);
          
          if (FAlgorithm != 28707) {
            if (FAlgorithm == 28673) {
              Mode = TSBSymmetricCryptoMode.cmDefault;
            } else {
              Mode = TSBSymmetricCryptoMode.cmCBC;
            }
          } else {
            Mode = TSBSymmetricCryptoMode.cmCFB8;
          }
          Crypto = Factory.createInstance(Content.getContentEncryptionAlgorithm(), Mode);
        } finally {
          Object[] p0 = new Object[]{Factory};
          SBUtils.freeAndNil(p0);
          Factory = (TElSymmetricCryptoFactory)p0[0];
        }
        if (Crypto == null) {
          result = 9248;
          return result;
        }
        try {
          if (KeyMaterial == null) {
            KeyMaterial = new TElSymmetricKeyMaterial(null);
          }
          try {
            if (!ExternalKeyMaterialUsed) {
              KeyMaterial.setKey(Key);
              if (Alg != 28707) {
                switch (Alg) {
                  case 28673:  
                  case 28676:  
                    if (Alg != 28676) {
                      IV = new byte[0];
                    } else {
                      byte[][] IVRef = new byte[][]{IV};
                      boolean ParamsExtracted = extractRC2KeyParameters(Content, Key, IVRef);
                      IV = IVRef[0];
                      if (!ParamsExtracted) {
                        result = 9233;
                        return result;
                      }
                    }
                    break;
                  default: 
                    if ((Content.getContentEncryptionAlgorithmParams()==null?0:Content.getContentEncryptionAlgorithmParams().length) < Crypto.getBlockSize()) {
                      result = 9233;
                      return result;
                    }
                    IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[Crypto.getBlockSize()], false, true);
                    SBUtils.sbMove(Content.getContentEncryptionAlgorithmParams(), (Content.getContentEncryptionAlgorithmParams()==null?0:Content.getContentEncryptionAlgorithmParams().length) - Crypto.getBlockSize(), IV, 0, Crypto.getBlockSize());
                    break;
                }
              } else {
                byte[][] ParamSetRef = new byte[][]{GOSTParamSet};
                byte[][] IVRef = new byte[][]{IV};
                boolean ParamsExtracted = extractGOSTKeyParameters(Content, ParamSetRef, IVRef);
                GOSTParamSet = ParamSetRef[0];
                IV = IVRef[0];
                if (!ParamsExtracted) {
                  result = 9233;
                  return result;
                }
                ((TElGOST28147SymmetricCrypto)Crypto).setParamSet(GOSTParamSet);
                ((TElGOST28147SymmetricCrypto)Crypto).setUseKeyMeshing(true);
              }
              KeyMaterial.setIV(IV);
            }
            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
            //decrypt parts
            if (FContent == null) {
              Crypto.initializeDecryption();
              InBuf = (byte[])system.fpc_setlength_dynarr_generic(InBuf, new byte[32768], false, true);
              OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[32768], false, true);
              
              CurrOutOffset = 0;
              int len1 = Content.getEncryptedContentPartCount() - 1;
              I = 0;
              if (len1 >= I) { 
                 I--;
                 do {
                	I++;
                  CurrOffset = 0;
                  while (Content.getEncryptedContentPart(I).getSize() > CurrOffset) {
                    Read = Content.getEncryptedContentPart(I).read(InBuf, 0, InBuf==null?0:InBuf.length, CurrOffset);
                    CurrOffset += Read;
                    ChunkOutSize = OutBuf==null?0:OutBuf.length;
                    byte[][] ChunkRef = new byte[][]{OutBuf};
                    ChunkOutSize = Crypto.decryptUpdate(InBuf, 0, (int)Read, ChunkRef, 0, ChunkOutSize);
                    OutBuf = ChunkRef[0];
                    SBUtils.sbMove(OutBuf, 0, OutBuffer, (int)CurrOutOffset, ChunkOutSize);
                    CurrOutOffset += ChunkOutSize;
                  }
                } while (len1 > I);
              } 
              ChunkOutSize = OutBuf==null?0:OutBuf.length;
              byte[][] FinalRef = new byte[][]{OutBuf};
              ChunkOutSize = Crypto.finalizeDecryption(FinalRef, 0, ChunkOutSize);
              OutBuf = FinalRef[0];
              SBUtils.sbMove(OutBuf, 0, OutBuffer, (int)CurrOutOffset, ChunkOutSize);
              OutSize = (int)(CurrOutOffset + ChunkOutSize);
              FContent = new TElCMSContent();
              FContent.init(OutBuffer, 0, OutSize);
            }
            // decrypt digests
            int len2 = FSignatures.getCount() - 1;
            I = 0;
            if (len2 >= I) { 
               I--;
               do {
              	I++;
                Read = ((TElCMSSignature)FSignatures.getItem(I)).FPKCS7Signer.getEncryptedDigest()==null?0:((TElCMSSignature)FSignatures.getItem(I)).FPKCS7Signer.getEncryptedDigest().length;
                OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer, new byte[(int)Read], false, true);
                byte[][] DigestRef = new byte[][]{OutBuffer};
                OutSize = Crypto.decrypt(((TElCMSSignature)FSignatures.getItem(I)).FPKCS7Signer.getEncryptedDigest(), 0, (int)Read, DigestRef, 0, (int)Read);
                OutBuffer = DigestRef[0];
                OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize], false, true);
                ((TElCMSSignature)FSignatures.getItem(I)).FPKCS7Signer.setEncryptedDigest(SBUtils.cloneArray(OutBuffer));
              } while (len2 > I);
            } 
            result = 0;
          } finally {
            if (!ExternalKeyMaterialUsed) {
              Object[] p0 = new Object[]{KeyMaterial};
              SBUtils.freeAndNil(p0);
              KeyMaterial = (TElSymmetricKeyMaterial)p0[0];
            }
            SBUtils.releaseArrays(new byte[][]{InBuf}, new byte[][]{OutBuf});
          }
        } finally {
          Object[] p0 = new Object[]{Crypto};
          SBUtils.freeAndNil(p0);
          Crypto = (TElSymmetricCrypto)p0[0];
        }
      } catch (Exception _e) {
        if (SBUtils.defaultExceptionHandler(_e)) {
          throw _e;
        }
      }
    } else {
      OutSize = (int)Needed;
      result = 9288;
    } 
    return result;
  }


  static {
    fpc_init_typed_consts_helper();
  }

  public final void setRecipients(TElCustomCertStorage Value) {
    FRecipients = Value;
  }

  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
    FCryptoProviderManager = Value;
  }
  public TElSignedAndEnvelopedCMSMessage() {
    super();
    byte[] seed = new byte[0];
    int tickCount;
    long currentTime;
    byte[] entropy = new byte[32];
    FRandom = new TElRandom();
    seed = (byte[])system.fpc_setlength_dynarr_generic(seed, new byte[(2 * 6) + 32], false, true);
    tickCount = (int)SBUtils.getTickCount();
    currentTime = SBUtils.now().getTime();
    SBUtils.sbMove(SBUtils.getByteArrayFromDWordLE(tickCount), 0, seed, 0, 4);
    SBUtils.sbMove(SBUtils.getByteArrayFromInt64LE(currentTime), 0, seed, 4, 8);
    // mix in system entropy so that generated content keys are not predictable
    new SecureRandom().nextBytes(entropy);
    SBUtils.sbMove(entropy, 0, seed, 12, 32);
    FRandom.randomize(seed);
    FAlgorithm = 28675;
    FUseImplicitContentEncoding = false;
    FUseOAEP = false;
    FAlignEncryptedKey = false;
  }

  @Override
  public void Destroy() {
    Object[] p0 = new Object[]{FRecipients};
    SBUtils.freeAndNil(p0);
    FRecipients = (TElCustomCertStorage)p0[0];
    Object[] p1 = new Object[]{FRandom};
    SBUtils.freeAndNil(p1);
    FRandom = (TElRandom)p1[0];
    FRecipients = null;
    super.Destroy();
  }

  public TElCustomCryptoProviderManager getCryptoProviderManager() {
    TElCustomCryptoProviderManager result = null;
    result = FCryptoProviderManager;
    return result;
  }

  public TElCustomCertStorage getRecipients() {
    TElCustomCertStorage result = null;
    result = FRecipients;
    return result;
  }

  public int getAlgorithm() {
    int result = 0;
    result = FAlgorithm;
    return result;
  }

  public void setAlgorithm(int __fpc_newval__) {
    FAlgorithm = __fpc_newval__;
  }

  public int getBitsInKey() {
    int result = 0;
    result = FBitsInKey;
    return result;
  }

  public void setBitsInKey(int __fpc_newval__) {
    FBitsInKey = __fpc_newval__;
  }

  public boolean getUseImplicitContentEncoding() {
    boolean result = false;
    result = FUseImplicitContentEncoding;
    return result;
  }

  public void setUseImplicitContentEncoding(boolean __fpc_newval__) {
    FUseImplicitContentEncoding = __fpc_newval__;
  }

  public boolean getUseOAEP() {
    boolean result = false;
    result = FUseOAEP;
    return result;
  }

  public void setUseOAEP(boolean __fpc_newval__) {
    FUseOAEP = __fpc_newval__;
  }

  public boolean getAlignEncryptedKey() {
    boolean result = false;
    result = FAlignEncryptedKey;
    return result;
  }

  public void setAlignEncryptedKey(boolean __fpc_newval__) {
    FAlignEncryptedKey = __fpc_newval__;
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
