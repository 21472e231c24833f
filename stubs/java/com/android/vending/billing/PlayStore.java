package com.android.vending.billing;

import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service, which is not rebuilt here. Every purchase is
 * answered unpaid unless a test's own call to setPays(true) has set it to pay; a paid answer
 * carries a new purchase token.
 */
public final class PlayStore {

    private static boolean pays;

    private PlayStore() {
    }

    /** Only a test calls this. */
    public static void setPays(boolean pays) {
        PlayStore.pays = pays;
    }

    /** Buys the product for the app: its purchase token when paid, null when unpaid. */
    public static String purchase(String packageName, String productId) {
        return pays ? packageName + "." + productId + "." + UUID.randomUUID() : null;
    }
}
