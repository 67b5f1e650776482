/*
 * Stand-in for the Gamma device library's MSTemplate: the PKCS#10 request attributes that name a
 * certificate template.
 */
package kz.gamma.hardware.asn1.cms;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;

import kz.gamma.hardware.asn1.ASN1Set;

public class MSTemplate {

    /**
     * Microsoft's certificate template name attribute.
     */
    public static final ASN1ObjectIdentifier CERT_TEMPLATE_NAME = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2");

    /**
     * One attribute naming the template, its value a BMPString, in a set.
     */
    public static ASN1Set getASN1Template(String templateDn) {
        Attribute attribute = new Attribute(CERT_TEMPLATE_NAME, new DERSet(new DERBMPString(templateDn)));
        return new ASN1Set(new DERSet(attribute));
    }
}
