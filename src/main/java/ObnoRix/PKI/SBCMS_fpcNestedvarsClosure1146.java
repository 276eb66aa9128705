/*
 * Record holding a single TElCustomCertStorage reference, Storage, which the empty constructor
 * leaves null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCustomCertStorage;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure1146 extends FpcBaseRecordType 
{
   public TElCustomCertStorage Storage ; 
   
  public SBCMS_fpcNestedvarsClosure1146()
  {
  
  }
}
