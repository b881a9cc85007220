/*
 * Static helpers around ads for screens that open lessons. loadInterstitial stores a fresh
 * interstitial in the caller's AdState, loadAd swaps the banner in a container, and launch hands
 * the go-ahead to the activity's showInterstitial together with the callback.
 */
package app.res;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ads.BannerView;
import ads.InterstitialAd;
import io.seldatra.android.activity.BaseActivity;

/**
 * Loads the banner and interstitial ads, and starts a lesson once the interstitial is closed.
 * The remote config is taken as callers pass it; no ad value is read from it.
 */
public class LessonLauncher {

    /**
     * Holds the interstitial of one activity; null when none is loaded.
     */
    public static class AdState {
        public InterstitialAd ad;
    }

    public interface LaunchCallback {
        void proceed();
    }

    public static void loadInterstitial(Context context, FirebaseRemoteConfig remoteConfig, AdState adState) {
        AppLog.trace();
        InterstitialAd ad = new InterstitialAd();
        ad.load(context);
        // Replaces any earlier ad in the holder; the holder is set as soon as load returns.
        adState.ad = ad;
    }

    /**
     * Replaces whatever the container holds with a new banner. Premium users get none.
     */
    public static void loadAd(Context context, FirebaseRemoteConfig remoteConfig, FrameLayout container) {
        AppLog.trace();
        // Checked first, so for premium users any banner already in the container stays as it is.
        if (Premium.getInstance().isPremium(context)) {
            return;
        }

        // Each old banner gets destroy before removeAllViews, which only detaches the views.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof BannerView) {
                ((BannerView) child).destroy();
            }
        }
        container.removeAllViews();
        container.addView(new BannerView(context));
    }

    /**
     * The context must be a BaseActivity; it shows its interstitial, if any, then calls back.
     */
    public static void launch(Context context, LaunchCallback callback) {
        // A context that is not a BaseActivity makes the cast below throw ClassCastException.
        AppLog.trace();
        ((BaseActivity) context).showInterstitial(callback);
    }
}
