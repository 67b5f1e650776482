/*
 * Stand-in for the Gamma device library's CMSProcessableByteArray: Bouncy Castle's, under the
 * Gamma name.
 */
package kz.gamma.hardware.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray {

    public CMSProcessableByteArray(byte[] bytes) {
        super(bytes);
    }
}
