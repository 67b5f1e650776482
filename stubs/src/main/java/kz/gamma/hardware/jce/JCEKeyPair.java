/*
 * Stand-in for the Gamma device library's JCEKeyPair: a key on the token with its public key and
 * its certificate blob (null until one is stored).
 */
package kz.gamma.hardware.jce;

public class JCEKeyPair {

    private final JCEPrivateKey privateKey;
    private final JCEPublicKey publicKey;
    private final byte[] certBlob;

    JCEKeyPair(JCEPrivateKey privateKey, JCEPublicKey publicKey, byte[] certBlob) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.certBlob = certBlob;
    }

    public JCEPrivateKey getPrivateKey() {
        return privateKey;
    }

    public JCEPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getCertBlob() {
        return certBlob;
    }
}
