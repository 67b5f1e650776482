/*
 * Stand-in for the Gamma device library's ASN1InputStream: Bouncy Castle's, under the Gamma name.
 */
package kz.gamma.hardware.asn1;

public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {

    public ASN1InputStream(byte[] input) {
        super(input);
    }
}
