// Stand-in for an app store billing library. No store is reached: nothing is ever paid, so every
// product reads as not bought. Only a test's own setPurchasedForTest call marks one bought.
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class BillingClient {

    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    private static final Set<String> purchasedForTest = new HashSet<>();

    private BillingClient() {
    }

    public static synchronized boolean isPurchased(Context context, String productId) {
        return purchasedForTest.contains(productId);
    }

    /**
     * There is no store to pay at, so the purchase always comes back unpaid.
     */
    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        Log.i("BillingClient", "purchase " + productId + ": not completed");
        listener.onPurchaseResult(false);
    }

    /**
     * For tests only.
     */
    public static synchronized void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            purchasedForTest.add(productId);
        } else {
            purchasedForTest.remove(productId);
        }
    }
}
