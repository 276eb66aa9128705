/*
 * Empty record; it carries no data and its constructor performs no work.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure718 extends FpcBaseRecordType 
{
  
  public SBCMS_fpcNestedvarsClosure718()
  {
  
  }
}
