/* Stand-in for the Pascal runtime's record base class (org.freepascal.rtl, absent here). */
package org.freepascal.rtl;

public class FpcBaseRecordType {
    public FpcBaseRecordType() {
    }
}
