/*
 * Holds one TElCertificateRequest reference, request, which starts out null.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBPKCS10_fpcNestedvarsClosure28 extends FpcBaseRecordType 
{
   public TElCertificateRequest request ; 
   
  public SBPKCS10_fpcNestedvarsClosure28()
  {
  
  }
}
