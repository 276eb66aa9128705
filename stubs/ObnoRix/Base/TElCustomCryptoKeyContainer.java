/* SKELETON stand-in for ObnoRix.Base.TElCustomCryptoKeyContainer (absent here). */
package ObnoRix.Base;

public class TElCustomCryptoKeyContainer extends TSBBaseObject {
    public String addObject(byte[] ObjType, byte[] Value, int Index, int Size, TElCPParameters Pars) { /* SKELETON */ return null; }
}
