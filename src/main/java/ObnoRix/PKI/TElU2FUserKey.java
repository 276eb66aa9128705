/*
 * Stores the data kept for one registered key: handle, public key, counter, version and a
 * transports value, with plain getters and setters and a Destroy that releases both arrays and the
 * version string through one-element reference arrays.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 Represents a user key for the U2F-protected user. 
 */
public class TElU2FUserKey extends TObject 
{
  /**
   * Keys start with empty handle and public key arrays, version U2F_V2, and counter and transports
   * at 0; TElU2FUserKeys.add keeps these defaults when given empty arrays.
   */
  protected byte[] FKeyHandle = SBUtils.emptyArray();
  protected byte[] FPublicKey = SBUtils.emptyArray();
  protected String FVersion = "U2F_V2";
  
  protected int FCounter = 0;
  protected short FTransports = 0;

  static {
    fpc_init_typed_consts_helper();
  }

  public void Destroy() 
  {
    byte[][] keyHandleRef = new byte[][]{ FKeyHandle };
    SBUtils.releaseArray(keyHandleRef);
    FKeyHandle = keyHandleRef[0];
    byte[][] publicKeyRef = new byte[][]{ FPublicKey };
    SBUtils.releaseArray(publicKeyRef);
    FPublicKey = publicKeyRef[0];
    String[] versionRef = new String[]{ FVersion };
    SBUtils.releaseString(versionRef);
    FVersion = versionRef[0];
    super.Destroy();
  }

  /**
   * Returns the stored array itself, not a copy; setKeyHandle likewise keeps the caller's array as
   * given, and the public key accessors work the same way.
   */
  public byte[] getKeyHandle() 
  {
    byte[] result = new byte[0];
    result = FKeyHandle;
    return result;
  }

  public void setKeyHandle(byte[] value) 
  {
    FKeyHandle = value;
  }

  public byte[] getPublicKey() 
  {
    byte[] result = new byte[0];
    result = FPublicKey;
    return result;
  }

  public void setPublicKey(byte[] value) 
  {
    FPublicKey = value;
  }

  public int getCounter() 
  {
    int result = 0;
    result = FCounter;
    return result;
  }

  public void setCounter(int value) 
  {
    FCounter = value;
  }

  public String getVersion() 
  {
    String result = "";
    result = FVersion;
    return result;
  }

  public void setVersion(String value) 
  {
    FVersion = value;
  }

  /**
   * TElU2FUser writes and reads only the low 8 bits of this value.
   */
  public short getTransports() 
  {
    short result = 0;
    result = FTransports;
    return result;
  }

  public void setTransports(short value) 
  {
    FTransports = value;
  }
  
  public TElU2FUserKey() {}

  public static void fpc_init_typed_consts_helper() {}
}
