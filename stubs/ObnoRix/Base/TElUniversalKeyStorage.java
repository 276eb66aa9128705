/* SKELETON stand-in for ObnoRix.Base.TElUniversalKeyStorage (absent here). */
package ObnoRix.Base;

public class TElUniversalKeyStorage extends TSBBaseObject {
    public TElCustomCryptoKeyContainer FContainer;

    public int createKey(int Algorithm, int Bits, byte[] KeyID) { /* SKELETON */ return 0; }
    public TElKeyMaterial getKeys(int Index) { /* SKELETON */ return null; }
}
