package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The server (self) plus a responder certificate and its hidden copy, all null at start.
 */
final class SBOCSPServer_fpcNestedvarsClosure19 extends FpcBaseRecordType 
{
   public TElOCSPServer self ; 
   public TElX509Certificate ResponderCert ; 
   public TElX509Certificate hiddenResponderCert ; 
   
  public SBOCSPServer_fpcNestedvarsClosure19()
  {
  
  }
}
