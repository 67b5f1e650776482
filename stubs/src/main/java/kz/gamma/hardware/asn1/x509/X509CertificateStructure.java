/*
 * Stand-in for the Gamma device library's X509CertificateStructure: a parsed X.509 certificate,
 * held as a Bouncy Castle Certificate.
 */
package kz.gamma.hardware.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Time;

public class X509CertificateStructure {

    private final Certificate certificate;

    private X509CertificateStructure(Certificate certificate) {
        this.certificate = certificate;
    }

    public static X509CertificateStructure getInstance(Object obj) {
        return new X509CertificateStructure(Certificate.getInstance(obj));
    }

    public X509Name getSubject() {
        return new X509Name(ASN1Sequence.getInstance(certificate.getSubject().toASN1Primitive()));
    }

    public Time getEndDate() {
        return certificate.getEndDate();
    }
}
