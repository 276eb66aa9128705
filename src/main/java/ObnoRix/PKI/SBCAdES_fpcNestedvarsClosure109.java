/*
 * Empty record type extending FpcBaseRecordType; it declares no fields and its constructor does
 * nothing.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCAdES_fpcNestedvarsClosure109 extends FpcBaseRecordType 
{
  
  public SBCAdES_fpcNestedvarsClosure109()
  {
  
  }
}
