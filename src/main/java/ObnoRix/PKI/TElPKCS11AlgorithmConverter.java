package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;

import org.freepascal.rtl.TObject;

/**
 * Maps the library's algorithms to PKCS#11 mechanisms. Operations are the crypto provider's
 * numbers: 1 encrypt, 2 decrypt, 3 and 4 sign, 5 and 6 verify, 7 hash, 11 generate a key. Rows with
 * a hash algorithm are the mechanisms that hash the data before signing it.
 */
public class TElPKCS11AlgorithmConverter extends TObject
{
  protected ArrayList FInfos = new ArrayList();

  /**
   * Public-key rows serve encrypt, decrypt, and both sign and verify numbers.
   */
  static final int[] PKI_OPS = {1, 2, 3, 4, 5, 6};
  static final int[] SIGN_OPS = {3, 4, 5, 6};
  static final int[] CIPHER_OPS = {1, 2};
  static final int[] HASH_OPS = {7};
  static final int[] GEN_OPS = {11};

  public TElPKCS11AlgorithmConverter()
  {
    // RSA: CKM_RSA_PKCS, CKM_RSA_PKCS_OAEP, CKM_RSA_PKCS_PSS, CKM_RSA_PKCS_KEY_PAIR_GEN and the
    // CKM_<hash>_RSA_PKCS mechanisms
    add(29697, 0x1, PKI_OPS, 32767);
    // find returns the first match, and row 0x1 already serves every operation of 0x9 and 0xD. So
    // find never returns those two for RSA. OAEP sets 0x9 on its own.
    add(29697, 0x9, CIPHER_OPS, 32767);
    add(29697, 0xD, SIGN_OPS, 32767);
    add(29697, 0x0, GEN_OPS, 32767);
    // The hash column holds the same ids as the hash rows below, which findSignatureAlgorithmInfo
    // compares against.
    add(29697, 0x6, SIGN_OPS, 28929);
    add(29697, 0x46, SIGN_OPS, 28935);
    add(29697, 0x40, SIGN_OPS, 28932);
    add(29697, 0x41, SIGN_OPS, 28933);
    add(29697, 0x42, SIGN_OPS, 28934);
    // DSA: CKM_DSA, CKM_DSA_KEY_PAIR_GEN, CKM_DSA_SHA1
    add(29698, 0x11, SIGN_OPS, 32767);
    add(29698, 0x10, GEN_OPS, 32767);
    add(29698, 0x12, SIGN_OPS, 28929);
    // EC keys (29701) and ECDSA (29702): CKM_ECDSA, CKM_EC_KEY_PAIR_GEN, CKM_ECDSA_<hash>
    for (int ec = 29701; ec <= 29702; ec++)
    {
      // Both ids get identical rows, so either finds the EC mechanisms. The first row per id again
      // wins in find.
      add(ec, 0x1041, SIGN_OPS, 32767);
      add(ec, 0x1040, GEN_OPS, 32767);
      add(ec, 0x1042, SIGN_OPS, 28929);
      add(ec, 0x1043, SIGN_OPS, 28935);
      add(ec, 0x1044, SIGN_OPS, 28932);
      add(ec, 0x1045, SIGN_OPS, 28933);
      add(ec, 0x1046, SIGN_OPS, 28934);
    }
    // hashes: CKM_MD2, CKM_MD5, CKM_SHA_1, CKM_SHA224, CKM_SHA256, CKM_SHA384, CKM_SHA512,
    // CKM_RIPEMD160
    add(28931, 0x200, HASH_OPS, 32767);
    add(28930, 0x210, HASH_OPS, 32767);
    add(28929, 0x220, HASH_OPS, 32767);
    add(28935, 0x255, HASH_OPS, 32767);
    add(28932, 0x250, HASH_OPS, 32767);
    add(28933, 0x260, HASH_OPS, 32767);
    add(28934, 0x270, HASH_OPS, 32767);
    add(28937, 0x240, HASH_OPS, 32767);
    // HMACs: CKM_SHA_1_HMAC, CKM_SHA224_HMAC, CKM_SHA256_HMAC, CKM_SHA384_HMAC, CKM_SHA512_HMAC
    add(29441, 0x221, HASH_OPS, 32767);
    add(29442, 0x256, HASH_OPS, 32767);
    add(29443, 0x251, HASH_OPS, 32767);
    add(29444, 0x261, HASH_OPS, 32767);
    add(29445, 0x271, HASH_OPS, 32767);
  }

  private void add(int Algorithm, long Mechanism, int[] Operations, int HashAlgorithm)
  {
    FInfos.add(new TElPKCS11AlgorithmInfo(Algorithm, Mechanism, Operations, HashAlgorithm));
  }

  private boolean matches(TElPKCS11AlgorithmInfo Info, int Algorithm)
  {
    // Only the argument is normalized, so the stored ids must already be in normalized form.
    return Info.FAlgorithm == SBConstants.normalizeAlgorithmConstant(Algorithm);
  }

  public final TElPKCS11AlgorithmInfo getAlgorithmInfo(int Index)
  {
    return (TElPKCS11AlgorithmInfo) FInfos.getItem(Index);
  }

  /**
   * Adds to Infos every row of the algorithm; the rows serve every mode.
   */
  public final void find(int Algorithm, int Mode, ArrayList Infos)
  {
    // Mode is not compared. Infos may be added to while already holding rows.
    for (int i = 0; i < FInfos.getCount(); i++)
      if (matches(getAlgorithmInfo(i), Algorithm))
        Infos.add(getAlgorithmInfo(i));
  }

  /**
   * The first row of the algorithm (any mode) that serves the operation, or -1; with PlainOnly
   * the rows that hash before signing are passed over.
   */
  public final int find(int Algorithm, int Mode, int Operation, boolean PlainOnly)
  {
    for (int i = 0; i < FInfos.getCount(); i++)
    {
      TElPKCS11AlgorithmInfo Info = getAlgorithmInfo(i);
      // 32767 marks a row that does not hash before signing.
      if (matches(Info, Algorithm) && Info.supportsOperation(Operation) && (!PlainOnly || Info.FHashAlgorithm == 32767))
        return i;
    }
    return -1;
  }

  /**
   * The row of the mechanism that hashes with HashAlgorithm and signs with Algorithm, or -1.
   */
  public final int findSignatureAlgorithmInfo(int Algorithm, int HashAlgorithm)
  {
    for (int i = 0; i < FInfos.getCount(); i++)
      if (matches(getAlgorithmInfo(i), Algorithm) && getAlgorithmInfo(i).FHashAlgorithm == HashAlgorithm)
        return i;
    return -1;
  }
}
