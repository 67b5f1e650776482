package kz.selvarel.kalkan;

import java.security.KeyStore;

import kz.selvarel.KeyStoreRoutine;

/**
 * Reads the slots of the token storages that the "KALKAN" provider serves.
 */
public class TokenUtil {

    /**
     * Opens the named token store with no stream and returns its slots joined with "|", as
     * KeyStoreRoutine.getAliases joins aliases; "" when none can be read.
     */
    public static String loadSlotList(String storeName) {
        try {
            // An unknown store name or a missing KALKAN provider ends in "" with a stack trace.
            KeyStore store = KeyStore.getInstance(storeName, "KALKAN");
            store.load(null, null);
            return KeyStoreRoutine.getInstance().getAliases(store);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
