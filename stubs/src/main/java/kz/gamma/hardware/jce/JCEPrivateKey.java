/*
 * Stand-in for the Gamma device library's JCEPrivateKey: a private key that stays on the token,
 * known by its name there.
 */
package kz.gamma.hardware.jce;

import java.security.PrivateKey;

public class JCEPrivateKey implements PrivateKey {

    /**
     * GOST R 34.10-2001, the stand-in's key algorithm.
     */
    public static final String ALG_ID = "1.2.643.2.2.19";

    private final String name;

    JCEPrivateKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlgId() {
        return ALG_ID;
    }

    @Override
    public String getAlgorithm() {
        return "ECGAMMAKEY";
    }

    /**
     * The key never leaves the token, so it has no encoding.
     */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
