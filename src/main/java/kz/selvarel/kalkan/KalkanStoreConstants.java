/*
 * Pairs integer store-type codes with provider store names and converts in both directions, though
 * the reverse mapping covers fewer types than the forward one.
 */
package kz.selvarel.kalkan;

public class KalkanStoreConstants {
    public static final int ST_JACARTA = 3;
    public static final String STR_JACARTA = "AKJaCartaStore";

    public static final int ST_PKCS12 = 17;
    public static final String STR_PKCS12 = "PKCS12";

    public static final int ST_ETOKEN = 4;
    public static final String STR_ETOKEN = "AKEToken72KStore";

    public static final int ST_KAZTOKEN = 15;
    public static final String STR_KAZTOKEN = "AKKaztokenStore";

    public static final int ST_IDCARD = 1;
    public static final String STR_IDCARD = "AKKZIDCardStore";

    /**
     * Maps a type to its provider store name and returns "" for unmapped types.
     */
    public static String StoreType(final int storeType) {
        // For example, 17 gives "PKCS12" and 4 gives "AKEToken72KStore"; 0 or any other unlisted
        // code gives "".
        String name = "";
        if (storeType == ST_PKCS12) {
            name = STR_PKCS12;
        } else if (storeType == ST_KAZTOKEN) {
            name = STR_KAZTOKEN;
        } else if (storeType == ST_ETOKEN) {
            name = STR_ETOKEN;
        } else if (storeType == ST_IDCARD) {
            name = STR_IDCARD;
        } else if (storeType == ST_JACARTA) {
            name = STR_JACARTA;
        }
        return name;
    }

    /**
     * Only the KAZTOKEN and PKCS12 names map back; null or any other name, such as
     * "AKEToken72KStore", returns 0, which equals none of the ST_ codes.
     */
    public static int StoreType(String storeType) {
        int result = 0;
        if (storeType == null)
            return result;
        if (storeType.equals(STR_KAZTOKEN)) {
            result = ST_KAZTOKEN;
        } else if (storeType.equals(STR_PKCS12)) {
            result = ST_PKCS12;
        }
        return result;
    }
}
