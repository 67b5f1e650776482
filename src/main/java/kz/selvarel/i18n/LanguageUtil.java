package kz.selvarel.i18n;

import java.util.ResourceBundle;

/**
 * Texts shown to the user, read from the bundle kz/selvarel/i18n/messages.properties that ships
 * with the library. The bundle is in Russian and is read as UTF-8.
 */
public class LanguageUtil {

    /**
     * Loaded once per class; a missing bundle fails the class initialization.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("kz.selvarel.i18n.messages");

    public static String getString(String key) {
        // An unknown key throws MissingResourceException.
        return BUNDLE.getString(key);
    }
}
