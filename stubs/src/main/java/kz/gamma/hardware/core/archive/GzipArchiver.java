/*
 * Stand-in for the Gamma device library's GzipArchiver: unpacks gzip bytes.
 */
package kz.gamma.hardware.core.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipArchiver {

    public byte[] ungzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
