// Stand-in for an ad SDK's full-screen ad callback. No ad service is reached.
package ads;

public interface ShowCallback {

    void onAdShown();

    void onAdDismissed();

    void onAdFailedToShow(ShowError error);
}
