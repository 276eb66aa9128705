/*
 * Holds two arrays, Date[] RevocationTime and int[] Reason; both stay null until assigned.
 */
package ObnoRix.PKI;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBOCSPServer_fpcNestedvarsClosure15 extends FpcBaseRecordType 
{
   public Date[] RevocationTime ; 
   public int[] Reason ; 
   
  public SBOCSPServer_fpcNestedvarsClosure15()
  {
  
  }
}
