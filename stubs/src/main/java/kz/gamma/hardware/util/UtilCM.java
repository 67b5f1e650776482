/*
 * Stand-in for the Gamma device library's UtilCM: finds a certificate in a blob and turns the
 * halves of a raw GOST public key around.
 */
package kz.gamma.hardware.util;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSSignedData;

public class UtilCM {

    /**
     * The DER certificate the bytes hold, plain or as the first certificate of a PKCS#7/CMS
     * SignedData; null for anything else (gzip bytes among them).
     */
    public static byte[] getCertificateBlob(byte[] data) {
        try {
            return Certificate.getInstance(data).getEncoded();
        } catch (Exception notPlain) {
            try {
                return new CMSSignedData(data).getCertificates().getMatches(null).iterator().next().getEncoded();
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * The bytes from offset on, each of their two halves in reversed byte order.
     */
    public static byte[] reverseParts(byte[] data, int offset) {
        int length = data.length - offset;
        int half = length / 2;
        byte[] result = new byte[length];
        for (int i = 0; i < half; i++) {
            result[i] = data[offset + half - 1 - i];
        }
        for (int i = half; i < length; i++) {
            result[i] = data[offset + length - 1 - (i - half)];
        }
        return result;
    }
}
