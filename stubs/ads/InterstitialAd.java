// Stand-in for an ad SDK's interstitial ad. No ad service is reached: loading is immediate, and
// showing opens a plain dialog with the word "Ad" and a Close button.
package ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {

    private boolean loaded;
    private ShowCallback showCallback;

    public void load(Context context) {
        loaded = true;
    }

    public void setShowCallback(ShowCallback showCallback) {
        this.showCallback = showCallback;
    }

    /**
     * An ad shows once. Closing the dialog (button or back) reports onAdDismissed.
     */
    public void show(Activity activity) {
        if (!loaded) {
            showCallback.onAdFailedToShow(new ShowError(1, "Ad not loaded"));
            return;
        }
        loaded = false;

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                showCallback.onAdDismissed();
            }
        });
        dialog.show();
        showCallback.onAdShown();
    }
}
