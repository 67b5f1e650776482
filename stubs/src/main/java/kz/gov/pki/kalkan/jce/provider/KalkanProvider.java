/*
 * Stand-in for the KALKAN JCE provider. It serves what the project asks of a provider named
 * "KALKAN" and hands the cryptography on to Bouncy Castle: KeyStore "PKCS12", the token key stores
 * (see KalkanKeyStore), CertificateFactory "X.509", MessageDigest "GOST3411" and the signatures
 * that the project computes from its keys' algorithm names.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    static final Provider BC = new BouncyCastleProvider();

    static final String[] STORES = { "PKCS12", "AKKaztokenStore", "AKKZIDCardStore", "AKEToken72KStore", "AKJaCartaStore" };

    public KalkanProvider() {
        super("KALKAN", "1.0", "KALKAN provider stand-in over Bouncy Castle");
        for (String store : STORES) {
            putService(new Service(this, "KeyStore", store, KalkanKeyStore.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new KalkanKeyStore(getAlgorithm());
                }
            });
        }
        delegate("CertificateFactory", "X.509");
        delegate("MessageDigest", "GOST3411");
        // GOST keys sign under their own algorithm name, under the name CryptoUtil maps Gamma keys
        // to, and under the name and OID that certificates signed with them carry.
        delegate("Signature", "ECGOST3410", "ECGOST34310", "GOST3411WITHECGOST3410", "1.2.643.2.2.3");
        // RSA keys sign and verify as SHA1WITHRSA; certificates signed with SHA1WITHRSA or
        // SHA256WITHRSA are verified under their name or OID.
        delegate("Signature", "SHA1WITHRSA", "RSA", "1.2.840.113549.1.1.5");
        delegate("Signature", "SHA256WITHRSA", "1.2.840.113549.1.1.11");
    }

    private void delegate(String type, String name, String... aliases) {
        final Service target = BC.getService(type, name);
        putService(new Service(this, type, name, target.getClassName(), Arrays.asList(aliases), null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return target.newInstance(param);
            }
        });
    }
}
