/*
 * Takes the launch values that BaseActivity unpacked, builds the page through
 * Navigator.createFragment and places it in fragment_container once.
 */
package io.seldatra.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.res.AppLog;
import app.res.Navigator;
import io.seldatra.calculus.R;

/**
 * Holds the one fragment that Navigator builds for a FRAGMENT_* destination.
 */
public class SingleFragmentActivity
    extends BaseActivity
{

  @Override public int getLayoutId ()
  {
    return R.layout.activity_fragment;
  }

  @Override protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppLog.trace();

    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    // After a recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null)
    {
      // destination, asset1, asset2 and the other arguments are the base class's copies of the
      // bundle values; the destination decides which fragment class is built.
      Fragment fragment = Navigator.createFragment(destination, asset1, asset2, flag, index, title);
      // commit is asynchronous, so the fragment is attached only after onCreate returns.
      fragmentManager.beginTransaction()
          .add(R.id.fragment_container, fragment)
          .commit();
    }
  }
}
