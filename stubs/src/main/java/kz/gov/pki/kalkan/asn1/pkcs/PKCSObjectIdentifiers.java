/*
 * Stand-in for the KALKAN provider's PKCS object identifiers: Bouncy Castle's, under the KALKAN name.
 */
package kz.gov.pki.kalkan.asn1.pkcs;

public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {
}
