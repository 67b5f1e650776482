/*
 * Stand-in for the Gamma device library's DeviceList: the attached tokens, which the stand-in
 * keeps as folders (one per reader, holding a token.properties) in the folder named by the system
 * property "gamma.devices" (default "devices").
 */
package kz.gamma.hardware.crypto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.gamma.hardware.crypto.params.DeviceParameter;

public class DeviceList {

    public static final String DEVICES_PROPERTY = "gamma.devices";
    public static final String TOKEN_FILE = "token.properties";

    /**
     * The folder that holds the attached tokens.
     */
    public static File folder() {
        return new File(System.getProperty(DEVICES_PROPERTY, "devices"));
    }

    /**
     * The tokens sorted by reader name. The argument is not looked at: every token is listed.
     */
    public static List<DeviceParameter> listOfDevices(String type) {
        List<DeviceParameter> result = new ArrayList<DeviceParameter>();
        File[] folders = folder().listFiles();
        if (folders == null) {
            return result;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            if (new File(folder, TOKEN_FILE).isFile()) {
                result.add(new DeviceParameter(folder.getName()));
            }
        }
        return result;
    }
}
