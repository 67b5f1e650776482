/*
 * Stand-in for the KALKAN provider's XML security loader: initialises Apache Santuario and
 * registers the algorithm URIs that CryptoUtil.signXml uses and Santuario lacks, onto the GOST
 * signature and digest that the KALKAN provider stand-in serves, and onto RSA with SHA-1 and SHA-1.
 */
package kz.gov.pki.kalkan.xmldsig;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

public class KncaXS {

    private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";
    private static final String GOST_SIGNATURE = MORE + "gost34310-gost34311";
    private static final String RSA_SIGNATURE = MORE + "rsa-sha1";

    private static boolean loaded;

    public static synchronized void loadXMLSecurity() {
        if (loaded) {
            return;
        }
        Init.init();
        try {
            JCEMapper.register(GOST_SIGNATURE, new JCEMapper.Algorithm("", "GOST3411WITHECGOST3410", "Signature"));
            JCEMapper.register(MORE + "gost34311", new JCEMapper.Algorithm("", "GOST3411", "MessageDigest"));
            JCEMapper.register(RSA_SIGNATURE, new JCEMapper.Algorithm("", "SHA1withRSA", "Signature"));
            JCEMapper.register(MORE + "sha1", new JCEMapper.Algorithm("", "SHA-1", "MessageDigest"));
            SignatureAlgorithm.register(GOST_SIGNATURE, Gost.class);
            SignatureAlgorithm.register(RSA_SIGNATURE, RsaSha1.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        loaded = true;
    }

    /**
     * Santuario finds the JCE algorithm of a signature through the URI that its class names.
     */
    public static class Gost extends SignatureBaseRSA {
        public Gost() throws XMLSignatureException {
        }

        @Override
        public String engineGetURI() {
            return GOST_SIGNATURE;
        }
    }

    public static class RsaSha1 extends SignatureBaseRSA {
        public RsaSha1() throws XMLSignatureException {
        }

        @Override
        public String engineGetURI() {
            return RSA_SIGNATURE;
        }
    }
}
