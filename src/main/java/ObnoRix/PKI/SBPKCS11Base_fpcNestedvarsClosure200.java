/*
 * Field-less record type whose constructor body is empty.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBPKCS11Base_fpcNestedvarsClosure200 extends FpcBaseRecordType 
{
  
  public SBPKCS11Base_fpcNestedvarsClosure200()
  {
  
  }
}
