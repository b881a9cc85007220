/*
 * Hosts the main tabs in a pager whose adapter creates one fragment per position and labels each
 * tab from TAB_TITLES.
 */
package io.seldatra.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.res.AppLog;
import app.study.DashboardFragment;
import app.study.FlashcardsFragment;
import app.study.GlossaryListFragment;
import app.study.StudyFragment;
import app.study.UnitListFragment;
import io.seldatra.calculus.R;

/**
 * Launcher: five tabs (Dashboard, Study, Practice, Flashcards, Glossary) over a pager.
 */
public class MainActivity
    extends BaseActivity
{

  /**
   * The order must match getItem's positions, and the array's length is the tab count. For
   * example, adding a sixth title without a new case would show a second Glossary tab.
   */
  private static final int[] TAB_TITLES = {
      R.string.tab_dashboard,
      R.string.tab_study,
      R.string.tab_practice,
      R.string.tab_flashcards,
      R.string.tab_glossary
  };

  private ViewPager viewPager;

  @Override public int getLayoutId ()
  {
    return R.layout.activity_main;
  }

  @Override protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppLog.trace();

    setTitle(R.string.app_name);

    viewPager = findViewById(R.id.view_pager);
    // fragmentManager is inherited from the base class, since nothing in this class declares it.
    viewPager.setAdapter(new TabsAdapter(fragmentManager));
  }

  /**
   * Only the visible page gets its menu shown: the adapter sets the menu visibility of the
   * primary page, and the user visible hint behaviour keeps the other pages resumed.
   */
  private class TabsAdapter
      extends FragmentPagerAdapter
  {

    TabsAdapter (FragmentManager fm)
    {
      super(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    /**
     * FragmentPagerAdapter calls this only when it has no fragment for the position, so each
     * newInstance runs once per position while the manager keeps that fragment.
     */
    @Override public Fragment getItem (int position)
    {
      switch (position)
      {
        case 0:
          return DashboardFragment.newInstance();
        case 1:
          return StudyFragment.newInstance();
        case 2:
          return UnitListFragment.newInstance();
        case 3:
          return FlashcardsFragment.newInstance();
        // Position 4, the last tab.
        default:
          return GlossaryListFragment.newInstance();
      }
    }

    @Override public int getCount ()
    {
      return TAB_TITLES.length;
    }

    @Override public CharSequence getPageTitle (int position)
    {
      // position ranges over 0 to getCount() - 1, so the index is always in bounds.
      return getString(TAB_TITLES[position]);
    }
  }
}
