/*
 * An eagerly created singleton with no state of its own: isPremium forwards the fixed product id
 * to the billing client, the same id that Navigator.showUpgrade purchases.
 */
package app.res;

import android.content.Context;

import billing.BillingClient;

/**
 * Whether the premium product is bought. The answer comes from the billing client on every call,
 * so a purchase shows at once.
 */
public class Premium {

    private static final String PRODUCT_PREMIUM = "premium";

    private static final Premium instance = new Premium();

    private Premium() {
    }

    public static Premium getInstance() {
        return instance;
    }

    public boolean isPremium(Context context) {
        return BillingClient.isPurchased(context, PRODUCT_PREMIUM);
    }
}
