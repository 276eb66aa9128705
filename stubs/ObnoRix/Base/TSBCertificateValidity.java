/* Stand-in for ObnoRix.Base.TSBCertificateValidity (absent here): the verdict of the certificate
   validator. The ordinals are what the callers map: 0 valid; 1 the chain ends in a self-signed
   certificate nobody trusts; 2 invalid (the reason bits tell why); 3 a failure the callers map
   as such (the validator stand-in does not give it); 4 the chain could not be completed. */
package ObnoRix.Base;

public enum TSBCertificateValidity {
    cvOk, cvUntrustedCA, cvInvalid, cvValidationError, cvChainUnvalidated;

    public int fpcOrdinal() {
        return ordinal();
    }
}
