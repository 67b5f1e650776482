/*
 * Lists store kinds with their provider store names and whether each is a token, and resolves a
 * kind from a name or from an integer type code, falling back to PKCS12 when nothing matches.
 */
package kz.selvarel.kalkan;

public enum Storage {
    KAZTOKEN(true, "AKKaztokenStore"), KZIDCARD(true, "AKKZIDCardStore"), ETOKEN_72K(true, "AKEToken72KStore"),
    JACARTA(true, "AKJaCartaStore"), JKS(false, "JKS"), PKCS12(false, "PKCS12");

    /**
     * KeyStoreRoutine.getStore checks this flag to decide whether to load a token slot list when
     * no source is given.
     */
    private boolean token;
    private String name;

    Storage(boolean token, String name) {
        this.token = token;
        this.name = name;
    }

    public boolean isToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public static Storage get(String name) {
        if (KAZTOKEN.getName().equals(name))
            return KAZTOKEN;
        else if (KZIDCARD.getName().equals(name))
            return KZIDCARD;
        else if (ETOKEN_72K.getName().equals(name))
            return ETOKEN_72K;
        else if (JACARTA.getName().equals(name))
            return JACARTA;
        else if (JKS.getName().equals(name))
            return JKS;

        // Null, unknown names and "PKCS12" itself all end here.
        return PKCS12;
    }

    public static Storage get(int type) {
        if (type == KalkanStoreConstants.ST_KAZTOKEN)
            return KAZTOKEN;
        else if (type == KalkanStoreConstants.ST_IDCARD)
            return KZIDCARD;
        else if (type == KalkanStoreConstants.ST_ETOKEN)
            return ETOKEN_72K;
        else if (type == KalkanStoreConstants.ST_JACARTA)
            return JACARTA;
        // JKS has no type code, so it can only be reached by name; ST_PKCS12 and unmapped codes
        // both return PKCS12.
        return PKCS12;
    }
}
