/*
 * Stand-in for the KALKAN provider's Base64 encoder: Bouncy Castle's, under the KALKAN name.
 */
package kz.gov.pki.kalkan.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
