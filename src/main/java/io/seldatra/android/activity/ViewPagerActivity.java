/*
 * A swipeable pager that shows study items one per page, using a StudyPagerAdapter built from the
 * base activity's destination, assets, asset1 and query, and opening at the passed index. The
 * shared index field is updated on every page selection. toggleSaved, next and the header all read
 * it, so they always act on the visible page. The QuizNavigator callbacks show or hide the "i / n"
 * header and the Next/Done button, and turn swiping on or off. For flashcard destinations, a heart
 * icon shows and toggles whether the current card is saved.
 */
package io.seldatra.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import io.seldatra.android.ui.CustomViewPager;
import io.seldatra.android.ui.PieChart;

import app.assessment.StudyPagerAdapter;
import app.model.ContentItem;
import app.model.Flashcard;
import io.seldatra.calculus.R;
import app.res.AppLog;
import app.res.AppStore;
import app.res.QuizNavigator;
import saved.SavedUpdate;

public class ViewPagerActivity
    extends BaseActivity
    implements QuizNavigator
{

  private TextView indexText;

  private PieChart chartProgress;

  private ImageView checkIcon;

  private View progressHolder;

  private TextView navigationText;

  /**
   * A ViewPager subclass whose swiping can be switched off through setPagingEnabled.
   */
  private CustomViewPager viewPager;

  private StudyPagerAdapter adapter;

  private ImageView savedIcon;

  @Override public int getLayoutId ()
  {
    return R.layout.activity_viewpager;
  }

  @Override protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppLog.trace();

    // The base activity maps the home item to onBackPressed.
    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    progressHolder = findViewById(R.id.progress_holder);
    // The header, navigation button and saved icon start hidden. Callbacks reveal the first two,
    // and updateUi reveals the icon only for flashcard destinations.
    progressHolder.setVisibility(View.GONE);

    navigationText = findViewById(R.id.navigation_text);
    navigationText.setVisibility(View.GONE);
    navigationText.setOnClickListener(this);

    savedIcon = findViewById(R.id.icon_saved);
    savedIcon.setVisibility(View.GONE);
    savedIcon.setOnClickListener(this);

    chartProgress = findViewById(R.id.chart_progress);

    checkIcon = findViewById(R.id.chart_check);

    indexText = findViewById(R.id.text_index);

    // Built after super.onCreate, which fills destination, assets, asset1 and query from the
    // intent.
    adapter = new StudyPagerAdapter(context,
                                    fragmentManager,
                                    destination,
                                    assets,
                                    asset1,
                                    query);
    viewPager = findViewById(R.id.view_pager);
    viewPager.setAdapter(adapter);
    // Keeps two pages on each side of the current one alive.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setCurrentItem(index);
    // The listener is added after setCurrentItem, so the initial position never reaches
    // onPageSelected; the updateUi call at the end covers it.
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override public void onPageScrolled (int position,
                                              float positionOffset,
                                              int positionOffsetPixels) { }

      // Page selected: remember the index and refresh the header
      @Override public void onPageSelected (int position)
      {
        index = position;
        updateUi();
      }

      @Override public void onPageScrollStateChanged (int value) { }
    });

    updateUi();
  }

  @Override public boolean onCreateOptionsMenu (Menu menu)
  {
    AppLog.trace();
    switch (destination)
    {
      case ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS:
      case ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS:
      case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY:
        // The shuffle action appears only for these three destinations; super then adds the shared
        // overflow items.
        getMenuInflater().inflate(R.menu.menu_shuffle, menu);
        break;
      default: break;
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected (MenuItem item)
  {
    int id = item.getItemId();
    switch (id)
    {
      case R.id.action_shuffle:

        // Refreshes the header and heart icon after reshuffling, since a different item may now
        // sit at the current index.
        adapter.reshuffle();
        updateUi();
        return true;

      default: return super.onOptionsItemSelected(item);
    }
  }

  @Override public void updateNavigation (boolean showNavigation)
  {
    AppLog.traceValue(showNavigation);
    navigationText.setVisibility(showNavigation ? View.VISIBLE : View.GONE);
    // With 5 items, index 4 gives "Done" and any lower index gives "Next".
    navigationText.setText(isLastPage() ? R.string.done : R.string.next);
  }

  @Override public void setSwipeEnabled (boolean isEnabled)
  {
    AppLog.traceValue(isEnabled);
    viewPager.setPagingEnabled(isEnabled);
  }

  @Override public void showTabs (boolean show)
  {
    AppLog.traceValue(show);
    // The "i / n" progress header.
    progressHolder.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * Showing or hiding a question toggles the header and the navigation button together.
   */
  @Override public void setQuestionActive (boolean active)
  {
    AppLog.traceValue(active);
    showTabs(active);
    updateNavigation(active);
  }

  @Override public void setShareEnabled (boolean enabled)
  {
    // No share action exists, so this only logs.
    AppLog.traceValue(enabled);
  }

  @Override public void next ()
  {
    AppLog.trace();
    // On the last page, finishes the activity. Otherwise moves one page forward, and
    // onPageSelected then updates index: index 2 of 5 goes to page 3.
    if (isLastPage())
    {
      finish();
    }
    else
    {
      viewPager.setCurrentItem(index + 1);
    }
  }

  @Override public void onClick (View v)
  {
    AppLog.trace();
    switch (v.getId())
    {
      case R.id.icon_saved:
        toggleSaved();
        break;
      case R.id.navigation_text:
        next();
        break;
    }
  }

  /**
   * Ignores pages that are not flashcards. For a flashcard, it flips the saved flag on the
   * in-memory card, stores the change through AppStore, redraws the icon and reloads the adapter
   * so the pages reflect it.
   */
  private void toggleSaved ()
  {
    AppLog.trace();
    ContentItem contentItem = adapter.getItemAt(index);
    if (contentItem instanceof Flashcard)
    {
      Flashcard flashcard = (Flashcard) contentItem;
      boolean saved = !flashcard.state_saved;
      AppLog.debug("saved: %b", saved);

      flashcard.state_saved = saved;

      SavedUpdate savedUpdate = new SavedUpdate();
      savedUpdate.saved = saved;
      savedUpdate.itemId = flashcard.id;
      AppStore.updateSaved(context, savedUpdate);

      setSavedIcon(saved);
      adapter.reload(false, false);
    }
  }

  private void updateUi ()
  {
    // Index 0 with 10 items reads "1 / 10".
    indexText.setText((index + 1) + " / " + adapter.getCount());

    switch (destination)
    {
      case ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS:
        // Once shown, the icon stays visible, since the destination never changes for this
        // activity.
        savedIcon.setVisibility(View.VISIBLE);
        updateSavedIcon();
        break;
      default: break;
    }
  }

  private void updateSavedIcon ()
  {
    AppLog.trace();
    ContentItem contentItem = adapter.getItemAt(index);
    if (contentItem instanceof Flashcard)
    {
      setSavedIcon(((Flashcard) contentItem).state_saved);
    }
  }

  private boolean isLastPage ()
  {
    // With an empty adapter the last index is -1, so no page counts as last.
    return index == adapter.getCount() - 1;
  }

  private void setSavedIcon (boolean saved)
  {
    AppLog.debug("index: %d, saved: %b", index, saved);
    if (saved)
    {
      savedIcon.setImageResource(R.drawable.ic_favorite_white);
    }
    else
    {
      savedIcon.setImageResource(R.drawable.ic_favorite_border_white);
    }
  }
}
