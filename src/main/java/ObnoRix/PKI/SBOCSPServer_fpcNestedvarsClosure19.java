package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Owner plus a responder certificate and its hidden copy, all null at start.
 */
final class SBOCSPServer_fpcNestedvarsClosure19 extends FpcBaseRecordType 
{
   public TElOCSPServer owner ; 
   public TElX509Certificate ResponderCert ; 
   public TElX509Certificate hiddenResponderCert ; 
   
  public SBOCSPServer_fpcNestedvarsClosure19()
  {
  
  }
}
