/*
 * Stand-in for the Gamma device library's DeviceParameter: an attached token, named by its
 * reader.
 */
package kz.gamma.hardware.crypto.params;

public class DeviceParameter {

    private final String readerName;

    public DeviceParameter(String readerName) {
        this.readerName = readerName;
    }

    public String getReaderName() {
        return readerName;
    }
}
