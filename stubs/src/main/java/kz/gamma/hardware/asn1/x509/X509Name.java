/*
 * Stand-in for the Gamma device library's X509Name: Bouncy Castle's (deprecated) X509Name, under
 * the Gamma name.
 */
package kz.gamma.hardware.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

    public X509Name(String dirName) {
        super(dirName);
    }

    public X509Name(ASN1Sequence seq) {
        super(seq);
    }
}
