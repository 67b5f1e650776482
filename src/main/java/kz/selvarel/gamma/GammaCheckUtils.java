package kz.selvarel.gamma;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Revocation check of a certificate against its issuer's CRL or OCSP responder. Codes: 0 not
 * revoked, 3 revoked, 4 unknown to the responder, 5 no status could be had.
 */
public class GammaCheckUtils {

    /**
     * This provider is passed by instance, so it need not be registered with Security.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * The issuer is looked up among the certificates in crlPath. With crl (and deltaCrl), files in
     * crlPath, the CRLs decide; without crl, the OCSP responder at ocspUrl does.
     */
    public int checkCert(String provider, X509Certificate cert, String crlPath, String ocspUrl, String crl, String deltaCrl) {
        try {
            // Certificates and CRLs are parsed through the named provider; an unknown name throws
            // and ends in 5.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
            X509Certificate issuer = findIssuer(factory, cert, crlPath);
            if (issuer == null) {
                return 5;
            }
            // With crl set, ocspUrl is never asked, even when both are given.
            if (crl != null) {
                // A CRL that cannot be read, or that the issuer did not sign, throws, so the
                // result is 5 rather than 0.
                boolean revoked = isListed(factory, cert, issuer, new File(crlPath, crl));
                // A delta CRL is read only together with crl; a listing in either one makes the
                // certificate revoked.
                if (deltaCrl != null) {
                    revoked |= isListed(factory, cert, issuer, new File(crlPath, deltaCrl));
                }
                return revoked ? 3 : 0;
            }
            if (ocspUrl != null) {
                return askOcsp(cert, issuer, ocspUrl);
            }
        } catch (Exception ex) {
            // Every failure (missing file, network error, bad signature) falls through to 5.
            ex.printStackTrace();
        }
        return 5;
    }

    /**
     * The certificate in the folder whose subject is cert's issuer and whose key verifies cert;
     * files that are no certificate are skipped.
     */
    private X509Certificate findIssuer(CertificateFactory factory, X509Certificate cert, String crlPath) {
        // listFiles returns null when the path is no folder or cannot be read; then no issuer is
        // found.
        File[] files = new File(crlPath).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                X509Certificate candidate = (X509Certificate) factory.generateCertificate(in);
                // A matching name is not enough. verify throws when this key did not sign cert,
                // and the loop goes on to the next file with the same subject.
                if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                }
            } catch (Exception ex) {
                // not a certificate, or not the one that signed cert
            }
        }
        return null;
    }

    private boolean isListed(CertificateFactory factory, X509Certificate cert, X509Certificate issuer, File crlFile) throws Exception {
        try (InputStream in = new FileInputStream(crlFile)) {
            X509CRL list = (X509CRL) factory.generateCRL(in);
            // This check gives 5 for a CRL made under the issuer's name with another key.
            list.verify(issuer.getPublicKey());
            return list.isRevoked(cert);
        }
    }

    /**
     * POSTs an OCSP request through java.net, so that the JVM's proxy settings apply, and reads
     * the status of cert from a response signed by the issuer.
     */
    private int askOcsp(X509Certificate cert, X509Certificate issuer, String ocspUrl) throws Exception {
        // The issuer's name and key hashes plus cert's serial identify the question; the same id
        // picks the answer below.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
        byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

        HttpURLConnection connection = (HttpURLConnection) new URL(ocspUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        OCSPResp response;
        // An HTTP error status makes getInputStream throw, which checkCert turns into 5.
        try (InputStream in = connection.getInputStream()) {
            response = new OCSPResp(in);
        }
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            return 5;
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        // The answer counts only if the issuer's own key signed it; any other signer gives 5.
        if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer.getPublicKey()))) {
            return 5;
        }
        for (SingleResp single : basic.getResponses()) {
            // Answers for other certificates are skipped; when none matches, the result is 5.
            if (single.getCertID().equals(id)) {
                if (single.getCertStatus() == CertificateStatus.GOOD) {
                    return 0;
                }
                // A status that is neither good nor revoked, that is unknown, gives 4.
                return single.getCertStatus() instanceof RevokedStatus ? 3 : 4;
            }
        }
        return 5;
    }
}
