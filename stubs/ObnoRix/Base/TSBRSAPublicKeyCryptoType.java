/* Stand-in for ObnoRix.Base.TSBRSAPublicKeyCryptoType (absent here): the RSA schemes of
   TElRSAPublicKeyCrypto: PKCS#1 v1.5, OAEP and PSS. */
package ObnoRix.Base;

public enum TSBRSAPublicKeyCryptoType {
    rsapktPKCS1, rsapktOAEP, rsapktPSS;
}
