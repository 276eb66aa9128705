/*
 * Holds one TElX509CertificateEx reference named self, which is null after construction.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBX509Ex_fpcNestedvarsClosure55 extends FpcBaseRecordType 
{
   public TElX509CertificateEx self ; 
   
  public SBX509Ex_fpcNestedvarsClosure55()
  {
  
  }
}
