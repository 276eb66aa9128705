/*
 * Record with no fields; constructing it changes no state whatsoever.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure853 extends FpcBaseRecordType 
{
  
  public SBCMS_fpcNestedvarsClosure853()
  {
  
  }
}
