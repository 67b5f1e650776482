package kz.selvarel.kalkan;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class SignUtil {

    /**
     * The owner's parameters from the certificate's subject, by attribute name: CN, SERIALNUMBER
     * ("IIN..."), OU ("BIN..."), O, E and the rest. A null certificate gives an empty map.
     */
    public static Map<String, String> getECPParams(X509Certificate certificate) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (certificate == null) {
            return params;
        }
        // Parsed from the DER encoding, so the attributes keep their order and original value
        // types.
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        for (RDN rdn : subject.getRDNs()) {
            for (AttributeTypeAndValue attribute : rdn.getTypesAndValues()) {
                String name = BCStyle.INSTANCE.oidToDisplayName(attribute.getType());
                // A repeated attribute name keeps only its last value. Types with no display name
                // are keyed by dotted OID, and special characters in values come back escaped.
                params.put(name != null ? name : attribute.getType().getId(), IETFUtils.valueToString(attribute.getValue()));
            }
        }
        return params;
    }
}
