/*
 * Stand-in for the certificate authority's OCSP responder, which can't be had here.
 *
 * Usage: OcspResponder PORT CA_P12 PASSWORD CRL_FILE
 *
 * Listens on 127.0.0.1:PORT and answers every HTTP POST of an OCSP request, whatever the request
 * line's target (also the proxy form "POST http://host HTTP/1.1" that a JVM with -Dhttp.proxyHost
 * sends). Each certificate's status comes from the CA's CRL file, read again at each request:
 * revoked, with the CRL entry's date, when listed; good otherwise; unknown when the request names
 * another issuer. Responses are signed with the CA's key from CA_P12 (GOST or RSA).
 */
package stubs.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

/**
 * Serves one connection at a time from a single thread, with the certificate and key of the first
 * alias in CA_P12 loaded once at start. Each connection gets one exchange: headers are read up to
 * the blank line, the body by its Content-Length (no header means an empty body), and the reply
 * always has HTTP status 200. A body that fails to parse or answer gets an OCSP malformedRequest
 * response instead.
 */
public class OcspResponder {

    private static final Provider BC = new BouncyCastleProvider();

    private final X509CertificateHolder ca;
    private final PrivateKey key;
    private final String crlFile;

    private OcspResponder(String caP12, String password, String crlFile) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", BC);
        try (InputStream in = new FileInputStream(caP12)) {
            store.load(in, password.toCharArray());
        }
        String alias = store.aliases().nextElement();
        this.ca = new JcaX509CertificateHolder((X509Certificate) store.getCertificate(alias));
        this.key = (PrivateKey) store.getKey(alias, password.toCharArray());
        this.crlFile = crlFile;
    }

    public static void main(String[] args) throws Exception {
        OcspResponder responder = new OcspResponder(args[1], args[2], args[3]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("OCSP responder listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    responder.serve(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws Exception {
        int length = 0;
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        Streams.readFully(in, body);
        byte[] answer;
        try {
            answer = answer(new OCSPReq(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            answer = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/ocsp-response\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    private byte[] answer(OCSPReq request) throws Exception {
        X509CRL crl;
        try (InputStream in = new FileInputStream(crlFile)) {
            crl = (X509CRL) CertificateFactory.getInstance("X.509", BC).generateCRL(in);
        }
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
        for (Req single : request.getRequestList()) {
            CertificateID id = single.getCertID();
            CertificateStatus status = CertificateStatus.GOOD;
            if (!id.matchesIssuer(ca, new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())) {
                status = new UnknownStatus();
            } else {
                X509CRLEntry entry = crl.getRevokedCertificate(id.getSerialNumber());
                if (entry != null) {
                    status = new RevokedStatus(entry.getRevocationDate(), CRLReason.unspecified);
                }
            }
            builder.addResponse(id, status);
        }
        String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "GOST3411withECGOST3410";
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key), new X509CertificateHolder[] { ca }, new Date()))
                .getEncoded();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
