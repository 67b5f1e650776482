/*
 * Stand-in for the Gamma device library's JCESignature: a Bouncy Castle ContentSigner whose
 * signature is made on the token with the named key (GOST R 34.11-94 with GOST R 34.10-2001).
 */
package kz.gamma.hardware.jce;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

public class JCESignature implements ContentSigner {

    private final CryptoObject cryptoObject;
    private final JCEPrivateKey privateKey;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public JCESignature(CryptoObject cryptoObject, JCEPrivateKey privateKey) {
        this.cryptoObject = cryptoObject;
        this.privateKey = privateKey;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
    }

    @Override
    public OutputStream getOutputStream() {
        return buffer;
    }

    /**
     * Signs what was written so far on the token, then starts over.
     */
    @Override
    public byte[] getSignature() {
        byte[] data = buffer.toByteArray();
        buffer.reset();
        try {
            return cryptoObject.sign(privateKey, data);
        } catch (Exception ex) {
            throw new RuntimeOperatorException("signing on the token failed: " + ex.getMessage(), ex);
        }
    }
}
