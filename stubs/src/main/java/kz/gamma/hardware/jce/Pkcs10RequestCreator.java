/*
 * Stand-in for the Gamma device library's Pkcs10RequestCreator: a DER PKCS#10 request built with
 * Bouncy Castle and signed on the token.
 */
package kz.gamma.hardware.jce;

import java.io.IOException;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import kz.gamma.hardware.asn1.ASN1Set;
import kz.gamma.hardware.asn1.x509.X509Name;

public class Pkcs10RequestCreator {

    private final X509Name subject;
    private final JCEPrivateKey privateKey;
    private final JCEPublicKey publicKey;
    private final ASN1Set attributes;
    private final CryptoObject cryptoObject;

    /**
     * oid and digestOid name the device's own GOST algorithms. The stand-in's keys are Bouncy
     * Castle's GOST R 34.10-2001 ones, so the request is always signed with
     * GOST3411withECGOST3410 (1.2.643.2.2.3) and these two are not used.
     */
    public Pkcs10RequestCreator(X509Name subject, JCEPrivateKey privateKey, JCEPublicKey publicKey, ASN1Set attributes,
            CryptoObject cryptoObject, String oid, String digestOid) {
        this.subject = subject;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.attributes = attributes;
        this.cryptoObject = cryptoObject;
    }

    public byte[] createPkcs10() throws IOException {
        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
                X500Name.getInstance(subject.toASN1Primitive()), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        if (attributes != null) {
            for (int i = 0; i < attributes.getSet().size(); i++) {
                Attribute attribute = Attribute.getInstance(attributes.getSet().getObjectAt(i));
                builder.addAttribute(attribute.getAttrType(), attribute.getAttributeValues());
            }
        }
        return builder.build(new JCESignature(cryptoObject, privateKey)).getEncoded();
    }
}
