/*
 * Base RecyclerView adapter that reserves row 0 for a banner ad and leaves the other rows and the
 * item count to subclasses. getItemViewType marks row 0 as type 1, and subclasses send that type
 * to this class's onCreateViewHolder and onBindViewHolder. The holder last created or bound is
 * kept in adHolder, so destroyAds can later find and destroy the banner views in its container.
 * Premium users get no ad, and the adLoaded flag stops a rebound holder from loading a second one.
 */
package app.assessment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import io.seldatra.calculus.R;

import ads.BannerView;

import app.res.AppLog;
import app.res.LessonLauncher;
import app.res.Premium;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public abstract class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    public static class AdViewHolder extends RecyclerView.ViewHolder
    {
        FrameLayout container;

        /**
         * Set when an ad load starts for this holder, so later binds of the same holder skip
         * loading; destroyAds clears it.
         */
        boolean adLoaded = false;

        AdViewHolder(Context context, View view) {
            super(view);
            container = view.findViewById(R.id.adview_container);
        }
    }

    Context context;
    private AdViewHolder adHolder;

    AdAdapter(Context context) {
        AppLog.trace();

        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppLog.trace();

        // A new holder each time: a change animation asks for a second one while the first is
        // still shown. onBindViewHolder keeps the bound one, so destroyAds() reaches its banner.
        adHolder = new AdViewHolder(context, LayoutInflater.from(context).inflate(R.layout.adview_container, parent, false));

        return adHolder;
    }

    public void destroyAds()
    {
        AppLog.trace();

        // Only the holder last created or bound is reached, and with no holder yet nothing
        // happens.
        if (adHolder != null && adHolder.container != null) {
            int childCount = adHolder.container.getChildCount();
            AppLog.debug("size: %d", childCount);

            if (childCount > 0) {
                for (int index = 0; index < childCount; index++) {
                    final View childView = adHolder.container.getChildAt(index);

                    if (childView instanceof BannerView) {
                        AppLog.debug("destroying AdView");
                        ((BannerView) childView).destroy();
                    }
                }

                // Cleared only when the container had children, so the next bind of this holder
                // loads a fresh ad.
                adHolder.adLoaded = false;
            }
        }
    }

    // The first row is reserved for the ad.
    @Override
    public int getItemViewType(int position)
    {
        int type = 2;
        if (position == 0) {
            type = 1;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        AppLog.debug("mAddView");

        // Premium users keep an empty container, and adHolder is left pointing at the previous
        // holder.
        if (Premium.getInstance().isPremium(context)) {
            return;
        }

        adHolder = (AdViewHolder) holder;
        if (!adHolder.adLoaded) {
            adHolder.adLoaded = true;

            LessonLauncher.loadAd(context,
                    FirebaseRemoteConfig
                            .getInstance(), adHolder.container);
        }
    }

}
