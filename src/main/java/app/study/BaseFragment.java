/*
 * Gives every fragment the same start. onAttach stores the host, onCreate unpacks the arguments
 * bundle and fetches the preferences and Firebase handles, and onDetach drops the host again.
 * Subclasses read these protected fields instead of querying for them, so they depend on this
 * order.
 */
package app.study;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.model.ContentItem;
import app.res.AppLog;
import app.res.Navigator;

/**
 * Base of the app's fragments: holds the host, the newInstance arguments, preferences and the
 * Firebase handles. Subclasses inflate into rootView.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Both are set in onAttach and are null after onDetach; only code running between those two
     * calls can use them.
     */
    protected Context context;
    protected Activity activity;
    protected View rootView;

    /**
     * These are copies of the values a subclass's newInstance put in its arguments. Subclasses can
     * read them from onCreate onward.
     */
    protected ContentItem firstAsset;
    protected ContentItem secondAsset;
    protected Navigator.Destination destination;
    protected int index;
    protected String title;

    protected SharedPreferences preferences;
    protected FirebaseAnalytics analytics;
    protected FirebaseRemoteConfig remoteConfig;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.trace();

        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.trace();

        // Cleared so delayed work can tell the fragment has left its host.
        context = null;
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.trace();

        // The keys newInstance writes; absent ones leave null or 0.
        Bundle args = getArguments();
        if (args != null) {
            firstAsset = args.getParcelable("args_asset_1");
            secondAsset = args.getParcelable("args_asset_2");
            destination = (Navigator.Destination) args.getSerializable("args_destination");
            index = args.getInt("args_index");
            title = args.getString("args_title");
        }

        // Uses the context stored in onAttach, which the fragment lifecycle runs before onCreate.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        analytics = FirebaseAnalytics.getInstance(context);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Without this call, the menu callbacks of subclasses such as FlashcardsFragment would
        // never run.
        setHasOptionsMenu(true);
    }

    /**
     * Only logs; subclasses that register themselves as a click listener override it.
     */
    @Override
    public void onClick(View view) {
        AppLog.trace();
    }
}
