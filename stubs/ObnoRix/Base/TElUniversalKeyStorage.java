/* Stand-in for the base library's key storage (ObnoRix.Base, absent here): generates keys (through
   the key material classes) into a list, with a key container for other objects. */
package ObnoRix.Base;

import java.util.ArrayList;

public class TElUniversalKeyStorage extends TSBBaseObject {
    public TElCustomCryptoKeyContainer FContainer = new TElCustomCryptoKeyContainer();
    protected final ArrayList<TElKeyMaterial> FKeys = new ArrayList<>();

    /** Generates a key for a normalized public-key id (29697 RSA, 29698 DSA, 29701/29702 EC with
        the curve chosen from Bits as the certificate code does, 29703 DH, 29700/29705 GOST) and
        returns its index, or -1 for an algorithm no key is made for. The key id is KeyID, or the
        SHA-1 of the public key blob when KeyID is empty. */
    public int createKey(int Algorithm, int Bits, byte[] KeyID) {
        TElPublicKeyMaterial key;
        switch (Algorithm) {
            case SBConstants.PK_RSA:
            case SBConstants.PK_DSA:
            case SBConstants.PK_DH:
            case SBConstants.PK_GOST94:
            case SBConstants.PK_GOST2001:
                key = new TElPublicKeyCryptoFactory((TElCustomCryptoProvider) null).createKeyInstance(Algorithm);
                key.generate(Bits);
                break;
            case SBConstants.PK_EC:
            case SBConstants.PK_ECDSA:
                TElECKeyMaterial ec = new TElECKeyMaterial();
                ec.setCurveOID(TByteArrayConst.assign(Bits <= 192 ? SBConstants.SB_OID_EC_SECP192R1 : Bits <= 224 ? SBConstants.SB_OID_EC_SECP224R1
                        : Bits <= 256 ? SBConstants.SB_OID_EC_SECP256R1 : Bits <= 384 ? SBConstants.SB_OID_EC_SECP384R1 : SBConstants.SB_OID_EC_SECP521R1));
                ec.generate();
                key = ec;
                break;
            default:
                return -1;
        }
        if (KeyID != null && KeyID.length > 0) {
            key.setKeyID(KeyID);
        } else {
            TElHashFunction h = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
            h.update(key.publicBlob());
            key.setKeyID(h.finish());
        }
        FKeys.add(key);
        return FKeys.size() - 1;
    }

    public TElKeyMaterial getKeys(int Index) {
        return FKeys.get(Index);
    }

    public int getKeyCount() {
        return FKeys.size();
    }
}
