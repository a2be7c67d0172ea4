package com.android.standin;

import android.content.Context;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: nothing is ever bought.
 * Only a test's own call to setPurchasedForTest marks the premium version as paid.
 */
public class BillingClient {
    private static boolean purchased = false;

    public static boolean isPurchased(Context context) {
        return purchased;
    }

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
