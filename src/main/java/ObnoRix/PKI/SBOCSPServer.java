/*
 * Builds DER-encoded pieces of OCSP messages with the SBASN1 writers: a nonce extension list, a
 * serialized distinguished name, the outer response that wraps a status and an optional basic
 * response, an AlgorithmIdentifier for a hash or signature OID, and a SHA-1 hash of a
 * certificate's public key. The helpers are static and independent, and each returns a newly
 * assembled byte array. publicKeyHash reuses sha1Digest. Intermediate buffers are passed to
 * SBUtils.releaseArray(s) or reset in finally blocks once the result is built.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBSHA;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TMessageDigest160;

import org.freepascal.rtl.system;

public final class SBOCSPServer {

public static int osoIncludeVersion = 1;

/**
 * Encodes value as an OCTET STRING paired with the nonce OID in a SEQUENCE, then wraps that in a
 * one-element outer SEQUENCE, so the output has the shape SEQUENCE { SEQUENCE { OID, OCTET STRING
 * } }.
 */
static final byte[] writeNonce(byte[] value)
{
  final byte[] result;
  byte[] seq = new byte[0];

  seq = new byte[0];
  byte[][] items = new byte[][]{};
  try
  {
    items = new byte[2][];
    items[0] = SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_NONCE));
    items[1] = SBASN1.writeOctetString(value);

    seq = SBASN1.writeArraySequence(items);

    // Reuses items for the outer sequence, whose single element is the extension built above.
    items = new byte[1][];
    items[0] = seq;

    result = SBASN1.writeArraySequence(items);
  }
  finally
  {
    seq = new byte[0];

    items = new byte[][]{};
  }
  return result;
}

/**
 * Serializes n by having it save itself into a temporary constrained tag, then copies the tag's
 * encoding into a byte array.
 */
static final byte[] writeName(TElRelativeDistinguishedName n)
{
  byte[] result;
  int s = 0;

  result = new byte[0];
  TElASN1ConstrainedTag t = null;

  t = TElASN1ConstrainedTag.createInstance();
  try
  {
    n.saveToTag(t);

    // first call obtains the required size, second call writes the data
    s = 0;
    byte[][] bs = new byte[1][];
    bs[0] = result;
    int[] tempRef_s = new int[1];
    tempRef_s[0] = s;
    ((TElASN1CustomTag) t).saveToBuffer(bs, tempRef_s);
    result = bs[0];
    s = tempRef_s[0];
    // Sizes the buffer to the length reported by the first, empty-buffer call, so the second call
    // has room to write.
    result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[s], false, true);
    byte[][] tempRef_result = new byte[1][];
    tempRef_result[0] = result;
    int[] tempRef_s2 = new int[1];
    tempRef_s2[0] = s;
    ((TElASN1CustomTag) t).saveToBuffer(tempRef_result, tempRef_s2);
    result = tempRef_result[0];
    s = tempRef_s2[0];
    // Trims the array to the byte count the second call reports as written.
    result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[s], false, true);
  }
  finally
  {
    // Frees the tag in finally, so it is released even when saveToTag or saveToBuffer throws.
    Object[] tempRef_t = new Object[1];
    tempRef_t[0] = t;
    SBUtils.freeAndNil(tempRef_t);
    t = (TElASN1ConstrainedTag) tempRef_t[0];
  }
  return result;
}

/**
 * Produces SEQUENCE { status, responseBytes }, where responseBytes appears only when basicResponse
 * is non-null and non-empty; otherwise the sequence holds the status alone.
 */
static final byte[] writeResponse(int status, byte[] basicResponse)
{
  final byte[] result;

  byte[][] items = new byte[][]{};
  byte[] statusBytes = new byte[0]; 
  byte[] basicEncoded = new byte[0];
  try
  {
    items = new byte[2][];
    statusBytes = new byte[3];
    // ENUMERATED tag, length 1, status value
    statusBytes[0] = (byte)(char)0xA;
    statusBytes[1] = 1;
    // Only the low byte of status is kept. For example, status 1 gives 0A 01 01, and 256 would
    // encode as 0A 01 00.
    statusBytes[2] = (byte)(status & 0xff);

    if ((basicResponse != null ? basicResponse.length : 0) > 0)
    {
      items[0] = SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_BASIC_RESPONSE));
      items[1] = SBASN1.writeOctetString(basicResponse);

      // responseBytes is SEQUENCE { basic-response OID, OCTET STRING basicResponse }, which
      // writeExplicit then wraps in an explicit context tag.
      basicEncoded = SBASN1.writeArraySequence(items);
      basicEncoded = SBASN1.writeExplicit(basicEncoded);

      byte[][] tempRef_item0 = new byte[1][];
      tempRef_item0[0] = items[0];
      byte[][] tempRef_item1 = new byte[1][];
      tempRef_item1[0] = items[1];
      SBUtils.releaseArrays(tempRef_item0, tempRef_item1);
      items[0] = tempRef_item0[0];
      items[1] = tempRef_item1[0];
      // Clears items so it can be rebuilt below as the list for the outer sequence.
      items = new byte[][]{};
    }

    items = new byte[1][];
    items[0] = statusBytes;

    if ((basicResponse != null ? basicResponse.length : 0) > 0)
    {
      // Grows the list to two entries while keeping statusBytes at index 0, then appends the
      // wrapped response.
      items = (byte[][]) system.fpc_setlength_dynarr_generic(items, new byte[2][], false, true);
      items[1] = basicEncoded;
    }

    result = SBASN1.writeArraySequence(items);

    byte[][] tempRef_first = new byte[1][];
    tempRef_first[0] = items[0];
    SBUtils.releaseArray(tempRef_first);
    items[0] = tempRef_first[0];
    // The second entry exists only when a basic response was added, so it is released only in that
    // case.
    if ((items != null ? items.length : 0) == 2)
    {
      byte[][] tempRef_second = new byte[1][];
      tempRef_second[0] = items[1];
      SBUtils.releaseArray(tempRef_second);
      items[1] = tempRef_second[0];
    }
  }
  finally
  {
    items = new byte[][]{};

    byte[][] tempRef_statusBytes = new byte[1][];
    tempRef_statusBytes[0] = statusBytes;
    byte[][] tempRef_basicEncoded = new byte[1][];
    tempRef_basicEncoded[0] = basicEncoded;
    SBUtils.releaseArrays(tempRef_statusBytes, tempRef_basicEncoded);
    statusBytes = tempRef_statusBytes[0];
    basicEncoded = tempRef_basicEncoded[0];
  }
  return result;
}

/**
 * hashSHA1 returns a 160-bit digest record, which is deep-copied into a local one and converted to
 * a 20-byte array.
 */
static final byte[] sha1Digest(byte[] data)
{
  byte[] result;
  final TMessageDigest160 digest = new TMessageDigest160();
  result = new byte[0];
  SBSHA.hashSHA1(data).fpcDeepCopy(digest);
  result = SBUtils.digestToBinary160(digest);
  return result;
}

/**
 * Builds AlgorithmIdentifier SEQUENCE { OID, parameters }. DSA keys get SEQUENCE { P, Q, G } as
 * parameters, and other keys get NULL unless the OID maps to PSS or OAEP. For those two OIDs
 * KeyMaterial must be a TElRSAKeyMaterial, or the cast throws ClassCastException.
 */
static final byte[] writeHashAlgorithm(byte[] Hash_Oid, TElPublicKeyMaterial KeyMaterial)
{
  final byte[] result;
  byte[][] items = new byte[][]{};
  byte[][] dsaParams = new byte[][]{};
  
  try
  {
    items = new byte[2][];
    items[0] = SBASN1.writeOID(Hash_Oid);
    if (!(KeyMaterial instanceof TElDSAKeyMaterial))
    {
      // 11: RSA-PSS, 12: RSA-OAEP
      if (SBConstants.getSigAlgorithmByOID(Hash_Oid) == 11)
        items[1] = TElRSAKeyMaterial.writePSSParams((Class) ((TElRSAKeyMaterial) KeyMaterial).getClass(), ((TElRSAKeyMaterial) KeyMaterial).getHashAlgorithm(), ((TElRSAKeyMaterial) KeyMaterial).getSaltSize(), ((TElRSAKeyMaterial) KeyMaterial).getMGFAlgorithm(), ((TElRSAKeyMaterial) KeyMaterial).getTrailerField());
      else if (SBConstants.getSigAlgorithmByOID(Hash_Oid) == 12)
        items[1] = TElRSAKeyMaterial.writeOAEPParams((Class) ((TElRSAKeyMaterial) KeyMaterial).getClass(), ((TElRSAKeyMaterial) KeyMaterial).getHashAlgorithm(), ((TElRSAKeyMaterial) KeyMaterial).getMGFAlgorithm(), ((TElRSAKeyMaterial) KeyMaterial).getStrLabel());
      else
        items[1] = SBASN1.writeNULL();
    }
    else
    {
      // tag 2 is the ASN.1 INTEGER tag
      dsaParams = new byte[3][];
      dsaParams[0] = SBASN1.writeInteger(((TElDSAKeyMaterial) KeyMaterial).getP(), (byte) 2);
      dsaParams[1] = SBASN1.writeInteger(((TElDSAKeyMaterial) KeyMaterial).getQ(), (byte) 2);
      dsaParams[2] = SBASN1.writeInteger(((TElDSAKeyMaterial) KeyMaterial).getG(), (byte) 2);

      items[1] = SBASN1.writeArraySequence(dsaParams);
    }
    result = SBASN1.writeArraySequence(items);

    byte[][] tempRef_item0 = new byte[1][];
    tempRef_item0[0] = items[0];
    byte[][] tempRef_item1 = new byte[1][];
    tempRef_item1[0] = items[1];
    SBUtils.releaseArrays(tempRef_item0, tempRef_item1);
    items[0] = tempRef_item0[0];
    items[1] = tempRef_item1[0];
    // dsaParams has three entries only after the DSA branch ran, so this check skips the release
    // for RSA and NULL parameters.
    if ((dsaParams != null ? dsaParams.length : 0) == 3)
    {
      byte[][] tempRef_p = new byte[1][];
      tempRef_p[0] = dsaParams[0];
      byte[][] tempRef_q = new byte[1][];
      tempRef_q[0] = dsaParams[1];
      byte[][] tempRef_g = new byte[1][];
      tempRef_g[0] = dsaParams[2];
      SBUtils.releaseArrays(tempRef_p, tempRef_q, tempRef_g);
      dsaParams[0] = tempRef_p[0];
      dsaParams[1] = tempRef_q[0];
      dsaParams[2] = tempRef_g[0];
    }
  }
  finally
  {
    items = new byte[][]{};
    dsaParams = new byte[][]{};
  }
  return result;
}

/**
 * Fetches the certificate's public key blob, hashes it with SHA-1 to get 20 bytes, and releases
 * the blob afterwards.
 */
static final byte[] publicKeyHash(TElX509Certificate cert)
{
  byte[] result;
  byte[] ikey = new byte[0];

  result = new byte[0];
  ikey = new byte[0];
  byte[][] tempRef_ikey = new byte[1][];
  tempRef_ikey[0] = ikey;
  cert.getPublicKeyBlob(tempRef_ikey);
  ikey = tempRef_ikey[0];
  result = sha1Digest(ikey);
  byte[][] tempRef_ikey2 = new byte[1][];
  tempRef_ikey2[0] = ikey;
  SBUtils.releaseArray(tempRef_ikey2);
  ikey = tempRef_ikey2[0];
  return result;
}

}
