/*
 * Holds a TElCertificateRequest and six byte[][] fields: TmpLst, SetLst and Lst, plus a
 * saved-prefixed field for each. All of them start null.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBPKCS10_fpcNestedvarsClosure9 extends FpcBaseRecordType 
{
   public TElCertificateRequest request ; 
   public byte[][] TmpLst ; 
   public byte[][] SetLst ; 
   public byte[][] Lst ; 
   public byte[][] savedLst ; 
   public byte[][] savedTmpLst ; 
   public byte[][] savedSetLst ; 
   
  public SBPKCS10_fpcNestedvarsClosure9()
  {
  
  }
}
