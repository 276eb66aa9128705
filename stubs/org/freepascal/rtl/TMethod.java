/* Stand-in for the Pascal runtime's method pointer (org.freepascal.rtl, absent here): the bound
   object and the java.lang.reflect.Method it runs; code is null for an unassigned event. */
package org.freepascal.rtl;

public class TMethod {
    public Object code;
    public Object data;

    public TMethod() {
    }

    public TMethod(Object code, Object data) {
        this.code = code;
        this.data = data;
    }

    public void fpcDeepCopy(TMethod Dest) {
        Dest.code = code;
        Dest.data = data;
    }
}
