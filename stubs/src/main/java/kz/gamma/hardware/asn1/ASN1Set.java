/*
 * Stand-in for the Gamma device library's ASN1Set: holds a Bouncy Castle ASN1Set, which cannot
 * be subclassed outside its own package.
 */
package kz.gamma.hardware.asn1;

public class ASN1Set {

    private final org.bouncycastle.asn1.ASN1Set set;

    public ASN1Set(org.bouncycastle.asn1.ASN1Set set) {
        this.set = set;
    }

    public org.bouncycastle.asn1.ASN1Set getSet() {
        return set;
    }
}
