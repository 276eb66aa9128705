/*
 * Empty record type; it has no fields and its constructor does nothing.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBOCSPServer_fpcNestedvarsClosure16 extends FpcBaseRecordType 
{
  
  public SBOCSPServer_fpcNestedvarsClosure16()
  {
  
  }
}
