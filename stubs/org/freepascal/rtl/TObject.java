/* Stand-in for the Pascal runtime's root class (org.freepascal.rtl, absent here): the life-cycle
   members that the converted classes call. */
package org.freepascal.rtl;

public class TObject {
    public TObject() {
    }

    /** The destructor; subclasses release what they own and call up. */
    public void Destroy() {
    }

    public void Free() {
        Destroy();
    }
}
