/*
 * An abstract base activity that builds the screen from the subclass's layout and sets up the
 * toolbar, analytics and remote config. It then copies navigation arguments from the intent's
 * "args_intent_extra" bundle into protected fields. Subclasses read those fields after calling
 * super.onCreate. The shared overflow menu handles upgrade, privacy policy, app version and the up
 * arrow. An interstitial ad is preloaded into adState for non-premium users. showInterstitial
 * plays that ad once before running a caller's continuation, then starts loading the next one.
 */
package io.seldatra.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

import ads.ShowCallback;
import ads.ShowError;
import app.model.ContentItem;
import app.model.Unit;
import io.seldatra.calculus.R;
import app.res.AppLog;
import app.res.Formats;
import app.res.LessonLauncher;
import app.res.LessonLauncher.AdState;
import app.res.LessonLauncher.LaunchCallback;
import app.res.Navigator;
import app.res.Premium;
import app.study.AssessmentLauncher;

/**
 * Base App Activity.
 */
public abstract class BaseActivity
    extends AppCompatActivity
    implements View.OnClickListener
{

  /**
   * Set in onCreate only when the intent carries the "args_intent_extra" bundle, as are
   * destination, index, title, asset1, asset2, flag and assets; otherwise they keep their defaults
   * of null, 0 and false.
   */
  protected String query;
  protected FirebaseRemoteConfig
      remoteConfig;
  protected FirebaseAnalytics analytics;

  /**
   * Points at this activity itself, assigned in onCreate before any use. The cast in
   * showInterstitial relies on this.
   */
  protected Context context;
  protected boolean flag;
  protected int index;
  protected String title;

  protected FragmentManager fragmentManager;
  protected Navigator.Destination destination;
  protected ContentItem asset1;
  protected ContentItem asset2;

  protected Toolbar toolbar;

  protected ArrayList assets;

  /**
   * Holds the preloaded interstitial; a null ad means none is ready, so showInterstitial proceeds
   * at once.
   */
  private AdState adState = new AdState();

  /**
   * Resource handed to setContentView in onCreate; the layout may omit a toolbar.
   */
  public abstract int getLayoutId();

  /**
   * Only logs here; subclasses override it to dispatch their own views.
   */
  @Override public void onClick (View v)
  {
    AppLog.trace();
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    // Handled items return true to consume the event; unknown ids fall through to the framework.
    switch (item.getItemId())
    {
      case R.id.action_upgrade:
        openUpgrade();
        return true;
      case R.id.action_privacy_policy:
        openPrivacyPolicy();
        return true;
      case R.id.action_app_version:
        showAppVersion();
        return true;
      // The toolbar's up arrow acts exactly like the back button.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public boolean onCreateOptionsMenu (Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_overflow, menu);

    // Shown only to non-premium users. onResume invalidates the menu, so this check runs again
    // each time the activity returns to the foreground.
    MenuItem upgradeItem = menu.findItem(R.id.action_upgrade);
    if (upgradeItem != null)
    {
      boolean enable = !Premium.getInstance().isPremium(context);
      upgradeItem.setVisible(enable);
    }

    return true;
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    AppLog.trace();

    // Only request code 50 is handled; the results of other requests are just logged.
    switch (requestCode)
    {
      // Custom assessment result
      case 50:

        AppLog.trace();
        // On success, the unit and item list sent back in the result bundle are used to start a
        // new assessment titled with the formatted custom-assessment name.
        if (resultCode == Activity.RESULT_OK)
        {
          Bundle args =
              data.getBundleExtra("args_intent_extra");
          Unit asset1 = args.getParcelable("args_asset_1");
          ArrayList assets =
              args.getParcelableArrayList("args_assets");

          AssessmentLauncher.launchAssessment(context,
                                              assets,
                                              asset1,
                                              false,
                                              0,
                                              Formats.formatName(getString(R.string.custom_assessment)));
        }
        break;

      default:
    }
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come first so the findViewById calls below can find views in the subclass layout.
    setContentView(getLayoutId());

    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null)
    {
      setSupportActionBar(toolbar);
    }

    context = this;
    fragmentManager = getSupportFragmentManager();
    analytics = FirebaseAnalytics.getInstance(context);
    remoteConfig = FirebaseRemoteConfig.getInstance();

    Bundle args = getIntent().getBundleExtra("args_intent_extra");
    // Without the bundle no field is touched, so subclasses must cope with a null destination,
    // title and assets.
    if (args != null)
    {
      destination =
          (Navigator.Destination) args.getSerializable("args_destination");
      index =
          args.getInt("args_index");
      title =
          args.getString("args_title");
      asset1 =
          args.getParcelable("args_asset_1");
      asset2 =
          args.getParcelable("args_asset_2");
      flag =
          args.getBoolean("args_boolean");
      assets =
          args.getParcelableArrayList("args_assets");
      query =
          args.getString("args_query");
    }

    AppLog.debug("title: %s", title);
    // Keeps the activity's default label when no title was passed.
    if (title != null)
    {
      setTitle(title);
    }

    // Interstitial ad
    loadInterstitialAd();
  }

  @Override protected void onResume ()
  {
    super.onResume();
    AppLog.trace();
    // Forces onCreateOptionsMenu to run again, refreshing the upgrade item's visibility.
    invalidateOptionsMenu();
  }

  private void loadInterstitialAd ()
  {
    AppLog.trace();
    // Premium users never load an ad, leaving adState.ad null.
    if (Premium.getInstance().isPremium(context))
    {
      return;
    }
    LessonLauncher.loadInterstitial(context, remoteConfig, adState);
  }

  /**
   * Runs launchCallback.proceed after an ad is dismissed or fails to show, or immediately when no
   * ad is loaded. Proceed is not called when the ad is merely shown.
   */
  public void showInterstitial (final LaunchCallback launchCallback)
  {
    AppLog.debug("Interstitial ad: %s", adState.ad);
    AppLog.trace();
    if (adState.ad != null)
    {
      adState.ad.setShowCallback(new ShowCallback()
      {
        @Override public void onAdDismissed ()
        {
          AppLog.traceValue("Interstitial ad was dismissed.");
          launchCallback.proceed();
        }

        @Override public void onAdFailedToShow (ShowError showError)
        {
          AppLog.traceValue("Interstitial ad failed to show.");
          launchCallback.proceed();
        }

        @Override public void onAdShown ()
        {
          AppLog.traceValue("Interstitial ad displayed.");
          // Each loaded ad is shown at most once; clearing it and reloading prepares the next
          // interstitial.
          adState.ad = null;
          loadInterstitialAd();
        }
      });
      adState.ad.show((Activity) context);
    }
    else
    {
      launchCallback.proceed();
    }
  }

  public void showAppVersion ()
  {
    AppLog.trace();
    String premiumStatus = Premium.getInstance().isPremium(context)
        ? getString(R.string.premium)
        : getString(R.string.free);
    String fmt = getString(R.string.app_version_x);
    // Fills the app_version_x format with the fixed version text and the premium or free label.
    String text = String.format(fmt, "1.47.47", premiumStatus);
    Toast.makeText(context, text, Toast.LENGTH_LONG)
        .show();
  }

  public void openPrivacyPolicy ()
  {
    AppLog.trace();

    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("http://app.example/privacy"));

    // Starts the browser only if some app can handle the view intent; otherwise the menu tap does
    // nothing.
    if (viewIntent.resolveActivity(context.getPackageManager()) != null)
    {
      startActivity(viewIntent);
    }
  }

  public void openUpgrade ()
  {
    AppLog.trace();
    Navigator.showUpgrade(context);
  }
}
