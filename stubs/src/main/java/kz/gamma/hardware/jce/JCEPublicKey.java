/*
 * Stand-in for the Gamma device library's JCEPublicKey: a token key's public key, held as its
 * X.509 SubjectPublicKeyInfo.
 */
package kz.gamma.hardware.jce;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class JCEPublicKey implements PublicKey {

    private final byte[] encoded;

    JCEPublicKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    /**
     * The raw GOST public key octets (64 bytes, each half little-endian) as the
     * SubjectPublicKeyInfo holds them.
     */
    public byte[] getpKey() {
        try {
            return ASN1OctetString.getInstance(SubjectPublicKeyInfo.getInstance(encoded).parsePublicKey()).getOctets();
        } catch (Exception ex) {
            throw new IllegalStateException("not a GOST public key", ex);
        }
    }

    @Override
    public String getAlgorithm() {
        return "ECGOST3410";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
