/* Stand-in for ObnoRix.Base.TSBCMSSignatureValidity (absent here): the outcome of checking one
   signature (a CMS signer's, an OCSP response's): valid, invalid signature, no signer
   certificate found, other failure, in the ordinals the callers map. */
package ObnoRix.Base;

public enum TSBCMSSignatureValidity {
    csvValid, csvInvalid, csvSignerNotFound, csvGeneralFailure;

    public int fpcOrdinal() {
        return ordinal();
    }
}
