/*
 * Stand-in for the KALKAN provider's stream helpers: only fromString, which the project calls.
 */
package kz.gov.pki.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class Streams {

    private Streams() {
    }

    /**
     * A stream over the bytes of the string, in the platform's encoding.
     */
    public static InputStream fromString(String data) {
        return new ByteArrayInputStream(data.getBytes());
    }
}
