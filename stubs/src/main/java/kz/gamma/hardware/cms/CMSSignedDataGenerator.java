/*
 * Stand-in for the Gamma device library's CMSSignedDataGenerator: builds a CMS SignedData with
 * Bouncy Castle, its one signer's signature made on the token.
 */
package kz.gamma.hardware.cms;

import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import kz.gamma.hardware.jce.JCEPrivateKey;
import kz.gamma.hardware.jce.JCESignature;

public class CMSSignedDataGenerator {

    /**
     * GOST R 34.11-94.
     */
    public static final String DIGEST_GOST3411G = "1.2.643.2.2.9";

    private final org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();
    private X509Certificate signerCertificate;

    public void addCertificatesAndCRLs(CertStore certStore) throws CertStoreException, CertificateEncodingException, CRLException, CMSException {
        generator.addCertificates(new JcaCertStore(certStore.getCertificates(null)));
        generator.addCRLs(new JcaCRLStore(certStore.getCRLs(null)));
    }

    /**
     * The private key is the one the JCESignature given to generate signs with; its GOST signature
     * fixes the digest, GOST R 34.11-94.
     */
    public void addSigner(JCEPrivateKey privateKey, X509Certificate certificate, String digest) {
        this.signerCertificate = certificate;
    }

    public CMSSignedData generate(CMSTypedData content, boolean encapsulate, JCESignature signer)
            throws CMSException, OperatorCreationException, CertificateEncodingException {
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(signer, signerCertificate));
        return generator.generate(content, encapsulate);
    }
}
