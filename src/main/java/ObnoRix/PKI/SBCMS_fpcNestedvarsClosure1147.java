/*
 * Groups a certificate storage, a memory CRL storage and an ArrayList named Ocsps in one record.
 * The empty constructor leaves all three null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure1147 extends FpcBaseRecordType 
{
   public TElCustomCertStorage Storage ; 
   public TElMemoryCRLStorage Crls ; 
   public ArrayList Ocsps ; 
   
  public SBCMS_fpcNestedvarsClosure1147()
  {
  
  }
}
