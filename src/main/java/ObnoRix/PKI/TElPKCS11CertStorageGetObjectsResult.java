package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The token objects behind one certificate of a PKCS#11 storage (TElPKCS11CertStorage.getObjects);
 * a field is null when there is no object of that kind.
 */
public final class TElPKCS11CertStorageGetObjectsResult extends FpcBaseRecordType
{
  /**
   * These are public fields with no accessors, so callers check each for null before use.
   */
  public TElPKCS11X509CertificateObject CertObject;
  public TElPKCS11PrivateKeyObject PrivKeyObject;
  public TElPKCS11PublicKeyObject PubKeyObject;
}
