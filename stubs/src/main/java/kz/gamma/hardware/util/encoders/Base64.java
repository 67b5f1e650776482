/*
 * Stand-in for the Gamma device library's Base64 encoder: Bouncy Castle's, under the Gamma name.
 */
package kz.gamma.hardware.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
