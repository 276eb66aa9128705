/*
 * Creates a new key in the storage and a certificate for it from a template, then stores the
 * encoded certificate in the storage's container and registers it as a certificate context. The
 * shorter overloads supply a null parent, the algorithm values 29697 and 28932, or an empty key
 * ID, and forward to the six-argument overload. That overload turns a public-key and hash
 * algorithm pair into one certificate algorithm and passes it to the five-argument overload, which
 * does the work. A static create(Class) factory calls a creation method found by name on the given
 * class.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElUniversalCertStorageError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBCryptoProv;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElUniversalCertStorage;
import ObnoRix.Base.TElUniversalKeyStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElUniversalCertStorageEx extends TElUniversalCertStorage
{
  // looked up by name through reflection in create(Class)
  public static TElUniversalCertStorageEx create__fpcvirtualclassmethod__(Class<? extends TElUniversalCertStorageEx> c)
  {
    // Returns a new instance of this exact class whatever c is.
    return new TElUniversalCertStorageEx();
  }
  
  /**
   * Finds create__fpcvirtualclassmethod__ by name on c, calls it through the wrapper class below
   * and returns its result.
   */
  public static TElUniversalCertStorageEx create(Class<? extends TElUniversalCertStorageEx> c)
  {
    TElUniversalCertStorageEx result = null;
    __fpc_virtualclassmethod_pv_t13 pv = new __fpc_virtualclassmethod_pv_t13();
    final Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    // The wrapper is built from c, the method name and argTypes, then deep-copied into pv, and pv
    // is the one invoked.
    new __fpc_virtualclassmethod_pv_t13(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    result = pv.invoke();
    
    return result;
  }
  
  /**
   * Typed wrapper over FpcBaseProcVarType whose invoke casts the result of the reflective call to
   * TElUniversalCertStorageEx.
   */
  private static final class __fpc_virtualclassmethod_pv_t13 extends FpcBaseProcVarType
  {
    public __fpc_virtualclassmethod_pv_t13(Object inst, String methodName, Class[] argTypes)
    {
      super(inst,methodName,argTypes);
    }
    
    public __fpc_virtualclassmethod_pv_t13(TMethod  meth)
    {
      super(meth);
    }
    
    public __fpc_virtualclassmethod_pv_t13()
    {
      super();
    }
    
    public final TElUniversalCertStorageEx invoke()
    {
      TElUniversalCertStorageEx result = null;
      final Object[] args = new Object[0];
      final Object[] _args = args;
      // The cast throws ClassCastException if the called method returns an object of an unrelated
      // type.
      result = (TElUniversalCertStorageEx )super.invokeObjectFunc(_args);
      return result;
    }
    
  };
  
  
  @Override
  public void Destroy()
  {
    super.Destroy();
  }
  
  public final int createCertificate(final TElX509CertificateEx CertTpl, int PublicKeyAlgorithm, int HashAlgorithm, int Bits, byte[] KeyID)
  {
    int result = 0;
    // A null parent makes the working overload call generate without a parent certificate.
    result = createCertificate((TElX509Certificate ) null, CertTpl, PublicKeyAlgorithm, HashAlgorithm, Bits, KeyID);
    return result;
  }
  
  public final int createCertificate(final TElX509CertificateEx CertTpl, int CertAlgorithm, int Bits, byte[] KeyID)
  {
    int result = 0;
    result = createCertificate((TElX509Certificate ) null, CertTpl, CertAlgorithm, Bits, KeyID);
    return result;
  }
  
  public final int createCertificate(final TElX509CertificateEx CertTpl, int Bits, byte[] KeyID)
  {
    int result = 0;
    // When the caller gives no algorithms, 29697 is used for the public key and 28932 for the
    // hash.
    result = createCertificate((TElX509Certificate ) null, CertTpl, 29697, 28932, Bits, KeyID);
    return result;
  }
  
  public final int createCertificate(final TElX509CertificateEx CertTpl, int Bits)
  {
    int result = 0;
    // Same defaults as above, and an empty key ID is passed on to createKey.
    result = createCertificate((TElX509Certificate ) null, CertTpl, 29697, 28932, Bits, SBUtils.emptyArray());
    return result;
  }
  
  /**
   * Maps the public-key and hash pair to one certificate algorithm through
   * getCertAlgorithmFromNormalizedAlgorithms. A result of 65535 is treated as unsupported and
   * raises error 152069 before any key is created.
   */
  public final int createCertificate(final TElX509Certificate Parent, final TElX509CertificateEx CertTpl, int PublicKeyAlgorithm, int HashAlgorithm, int Bits, byte[] KeyID)
  {
    int Alg = 0;
    int result = 0;
    // A hash of 32767 is replaced by 28932 before the lookup, so (29697, 32767) is looked up as
    // (29697, 28932).
    if(HashAlgorithm == 32767)
    HashAlgorithm = 28932;
    Alg = SBConstants.getCertAlgorithmFromNormalizedAlgorithms(PublicKeyAlgorithm, HashAlgorithm);
    if(Alg != 65535)
    {
      result = createCertificate(Parent, CertTpl, Alg,  Bits, KeyID);
    }
    else
    throw new EElUniversalCertStorageError(152069,
                                           "Unsupported certificate algorithm");
    return result;
  }
  
  /**
   * Creates the key, attaches it to the template and generates the certificate, with Parent when
   * one is given. It then serializes the certificate and adds it to FContainer together with its
   * key ID, label, subject, issuer and serial number properties. Returns the index from
   * createAndAddCertificateContext. Raises 152067 if createKey returns a negative index and 152068
   * if the container returns an empty ID.
   */
  public final int createCertificate(final TElX509Certificate Parent, final TElX509CertificateEx CertTpl, int CertAlgorithm, int Bits, byte[] KeyID)
  {
    byte[] ActualKeyID = new byte[0];
    byte[] Buf = new byte[0];
    String CertID = "";
    int result = 0;
    int Idx = 0;
    TElCPParameters Pars = null;
    int BufSize = 0;
    int HashAlg = 0;
    
    // createKey gets the normalized constant, while generate below still gets the original
    // CertAlgorithm.
    int PKAlg = SBConstants.normalizeAlgorithmConstant(CertAlgorithm);
    
    Idx = ((TElUniversalKeyStorage) this).createKey(PKAlg , Bits, KeyID);
    if(Idx  >= 0)
    {
      // The ID stored with the certificate is read back from the created key instead of being
      // taken from the KeyID argument.
      ActualKeyID = ((TElUniversalKeyStorage) this).getKeys(Idx ).getKeyID();
      Pars = new TElCPParameters();
      
      try
      {
        
        // The certificate object gets the key ID the storage reports for the new key.
        if((ActualKeyID  != null ? ActualKeyID.length : 0) >  0)
        {
          Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID),
                   ActualKeyID,
                   (byte) 0);
        }
        
        // The template's key material is the storage's own key object at Idx, and it is set before
        // generate is called on the same template.
        CertTpl.setKeyMaterial((TElPublicKeyMaterial) ((TElUniversalKeyStorage) this).getKeys(Idx ));
        CertTpl.setPreserveKeyMaterial(true);
        
        // If the signature algorithm maps to a hash, meaning any value other than 32767, that hash
        // becomes the template's preferred hash. Otherwise the template keeps its own setting.
        HashAlg = SBConstants.getHashAlgorithmBySigAlgorithm(CertAlgorithm );
        if(HashAlg != 32767)
        {
          CertTpl.setPreferredHashAlgorithm(HashAlg);
        }
        if(Parent != null)
        CertTpl.generate(Parent, CertAlgorithm, 0);
        else
        CertTpl.generate(CertAlgorithm, 0);
        // the first call only obtains the required buffer size
        BufSize = 0;
        final byte[][] Buf_ref_0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Buf_ref_0, 0);
        final byte[][] Buf_ref = Buf_ref_0;
        Buf_ref[0] = Buf;
        final int[] BufSize_ref_1 = new int[1];
        BufSize_ref_1[0] = BufSize;
        // Buf and BufSize go in and out through one-element arrays. Afterwards BufSize holds the
        // needed length, and Buf is resized to it for the second call.
        CertTpl.saveToBuffer(Buf_ref, BufSize_ref_1);
        Buf = Buf_ref[0];
        BufSize = BufSize_ref_1[0];
        Buf = (byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[BufSize], false, true);
        final byte[][] Buf_ref_2 = new byte[1][];
        system.fpc_initialize_array_dynarr(Buf_ref_2, 0);
        final byte[][] Buf_ref_3 = Buf_ref_2;
        Buf_ref_3[0] = Buf;
        final int[] BufSize_ref_4 = new int[1];
        BufSize_ref_4[0] = BufSize;
        CertTpl.saveToBuffer(Buf_ref_3, BufSize_ref_4);
        Buf = Buf_ref_3[0];
        BufSize = BufSize_ref_4[0];
        // Trims Buf to the length the second call reports, so the stored object holds exactly the
        // written bytes.
        Buf = (byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[BufSize], false, true);
        final byte[] LabelProp = TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_LABEL);
        final String[] Label_ref = new String[1];
        system.fpc_initialize_array_unicodestring(Label_ref, 0);
        Label_ref[0] = "";
        // The label is the issuer common name, " | " and the subject common name, stored as UTF-8.
        // For example, issuer "Root" and subject "Server" give "Root | Server".
        final String[] LabelParts = new String[3];
        system.fpc_initialize_array_unicodestring(LabelParts, 0);
        TName IssuerName = new TName();
        CertTpl.getIssuerName().fpcDeepCopy(IssuerName);
        LabelParts[0] = IssuerName.CommonName;
        LabelParts[1] = " | ";
        TName SubjectName = new TName();
        CertTpl.getSubjectName().fpcDeepCopy(SubjectName);
        LabelParts[2] = SubjectName.CommonName;
        system.fpc_unicodestr_concat_multi(Label_ref, LabelParts);
        Pars.add(LabelProp,
                 SBStrUtils.strToUTF8(Label_ref[0]),
                 (byte) 0);
        Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SUBJECT),
                 CertTpl.writeSubject(),
                 (byte) 0);
        Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ISSUER),
                 CertTpl.writeIssuer(),
                 (byte) 0);
        Pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_SERIAL_NUMBER),
                 CertTpl.writeSerialNumber(),
                 (byte) 0);
        // Stores the encoded certificate as an X.509 certificate object with every collected
        // property. The returned ID is what links the new certificate context to this object.
        CertID = ((TElUniversalKeyStorage) this).FContainer.addObject(TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_X509CERTIFICATE),
                                                                      Buf,
                                                                      0,
                                                                      Buf  != null ? Buf.length : 0,
                                                                      Pars);
        // A null or empty ID counts as failure. The finally block still frees Pars before the
        // exception leaves the method.
        if((CertID  == null ? 0 : CertID.length())  >  0)
        {
          result = ((TElUniversalCertStorage) this).createAndAddCertificateContext(CertID);
        }
        else
        throw new EElUniversalCertStorageError(152068,
                                               "Failed to add certificate");
      }
      finally
      {
        // Runs on success and on each exception path, so the property list is released either way.
        final Object[] Pars_ref_5 = new Object[1];
        Pars_ref_5[0] = Pars;
        SBUtils.freeAndNil(Pars_ref_5);
        Pars = (TElCPParameters) Pars_ref_5[0];
      }
    }
    else
    throw new EElUniversalCertStorageError(152067,
                                           "Failed to add key");
    return result;
  }
  
  public final int createCertificate(final TElX509Certificate Parent, final TElX509CertificateEx CertTpl, int Bits, byte[] KeyID)
  {
    int result = 0;
    // Default algorithms 29697 and 28932, but with the caller's parent certificate.
    result = createCertificate(Parent, CertTpl, 29697, 28932, Bits, KeyID);
    return result;
  }
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper()
  {
  }
  
  
};
