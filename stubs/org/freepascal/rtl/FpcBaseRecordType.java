/* Stand-in for the Pascal runtime's record base class (org.freepascal.rtl, absent here):
   a plain Java object. */
package org.freepascal.rtl;

public class FpcBaseRecordType {
    public FpcBaseRecordType() {
    }
}
