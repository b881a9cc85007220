/*
 * Shows one lesson in a web view and records how long it has been read. onCreate loads the
 * lesson's StudyProgress, creates and saves one when none exists, and logs a view event. onResume
 * marks a start time, and onPause adds the elapsed time to progress, derives a read percent and
 * saves it. A scroll listener moves a side indicator in step with the page, and the options menu
 * changes a font size kept in preferences. A highlighting tip dialog is posted after each onResume
 * until its callback marks it viewed.
 */
package app.study;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.dialog.HighlightTipDialog;
import app.model.Lesson;
import app.progress.StudyProgress;
import app.res.AppLog;
import app.res.AppStore;
import io.seldatra.android.ui.CustomWebView;
import io.seldatra.calculus.R;

public class LessonFragment extends BaseFragment
{
    private CustomWebView webView;
    private View scrollContainer;
    private ImageView scrollIndicator;

    private Lesson lesson;
    private StudyProgress progress;

    private long resumeTime;

    public LessonFragment ()
    {

    }

    public static LessonFragment newInstance (Lesson asset, int index, String title)
    {
        AppLog.debug("lesson: %s", asset);

        LessonFragment fragment = new LessonFragment();
        Bundle args = new Bundle();
        args.putParcelable("args_asset_1", asset);
        args.putString("args_title", title);
        args.putInt("args_index", index);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle state)
    {
        super.onCreate(state);
        AppLog.trace();

        lesson = (Lesson) firstAsset;

        // Load the lesson progress
        progress = AppStore.getStudyProgress(context, lesson.id);
        // progress is null when nothing is stored for this lesson id; onPause dereferences it,
        // which the block below makes safe to rely on.
        AppLog.debug("State: %s", progress);

        // Build a new instance if nothing exists
        if(progress == null)
        {
            // A fresh record is saved at once, so a stored record exists for this lesson even if
            // it is left before any pause.
            progress = new StudyProgress();
            progress.lessonId = lesson.id;
            AppStore.saveStudyProgress(context, progress);
        }

        // Log that the lesson is being viewed
        Bundle params = new Bundle();
        // The "item_name" parameter carries the lesson name with the view event.
        params.putString("item_name", lesson.name);
        analytics.logEvent(getString(R.string.analytics_event_view_lesson),
                params);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        AppLog.trace();

        // Inflate the menu
        inflater.inflate(R.menu.menu_lesson, menu);
        // The lesson menu supplies the font decrease and increase items that onOptionsItemSelected
        // handles.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        AppLog.trace();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lesson, container, false);

        // Set up the scroll indicator
        scrollContainer = rootView.findViewById(R.id.scroll_container);
        scrollIndicator = rootView.findViewById(R.id.scroll_indicator);

        webView = rootView.findViewById(R.id.web_content);
        // Starts at the stored size, or 16 if none is stored; setFontSize also writes the value
        // back to preferences.
        setFontSize(preferences.getInt("key_web_font_size", 16));

        webView.setScrollListener(new CustomWebView.ScrollListener()
        {
            public void onScroll(int l, int t, int oldl, int oldt)
            {
                AppLog.debug("scrollY: %d", t);

                // Update the vertical position of the scroll indicator
                float maxScrollY = webView.getMaxVerticalScroll() - webView.getMeasuredHeight();
                // The scroll range is content height minus visible height. Example: content 3000
                // and view 1000 give 2000, so t = 500 is 25 percent; with an 800 px container and
                // an 80 px indicator, the indicator moves to 720 / 100 * 25 = 180.
                float scrollPercent = (t / maxScrollY) * 100;
                float y = ((float) scrollContainer.getMeasuredHeight() - scrollIndicator.getMeasuredHeight())
                        / 100 * scrollPercent;
                AppLog.debug("scrollPercent: %s", scrollPercent);
                scrollIndicator.setY(y);
            }
        });
        webView.loadLesson(lesson.url, lesson.id);

        return rootView;
    }

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        AppLog.trace();

        // Destroy the webview
        if(webView != null)
            webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_font_decrease:
                decreaseFontSize();
                return true;
            case R.id.action_font_increase:
                increaseFontSize();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        // readTime accumulates across visits: a pause 12000 ms after the last onResume adds 12000
        // ms.
        AppLog.trace();

        // Update the read time
        progress.readTime += System.currentTimeMillis() - resumeTime;
        // The percent is derived from the accumulated read time, not from the scroll position.
        progress.readPercent = computeReadPercent();
        AppStore.saveStudyProgress(context, progress);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        AppLog.trace();

        // Show the highlighting tip once
        boolean hasViewedHighlightTip = preferences
                .getBoolean("key_prefs_highlight_tip", false);
        AppLog.debug("hasViewedHighlightTip: %b", hasViewedHighlightTip);

        if (!hasViewedHighlightTip)
        {
            Runnable showTip = new Runnable()
            {
                private void markHighlightTipViewed()
                {
                    AppLog.trace();
                    preferences.edit().putBoolean("key_prefs_highlight_tip", true).apply();
                }
                @Override
                public void run()
                {
                    AppLog.trace();

                    // The task runs 2000 ms after posting, when the fragment may no longer be
                    // attached; in that case it returns without showing anything.
                    if (context == null ||
                            preferences == null ||
                            !isAdded())
                        return;

                    HighlightTipDialog dialog = HighlightTipDialog.newInstance();
                    // Marked viewed only when the dialog calls back; otherwise the tip is offered
                    // again on the next onResume.
                    dialog.setCallback(() -> markHighlightTipViewed());
                    // Shown through the activity's framework FragmentManager, so context must be
                    // an Activity here or the cast throws.
                    dialog.show(((Activity)context).getFragmentManager(), "HighlightTipDialog");
                }
            };

            // Delayed 2000 ms after onResume.
            rootView.postDelayed(showTip, 2000);
        }

        // Set last, so onPause measures the read time from this moment.
        resumeTime = System.currentTimeMillis();
    }

    private void decreaseFontSize()
    {
        AppLog.trace();
        // Each step starts from the web view's current size, not from preferences: 16 becomes 15.
        int currentFontSize = webView.getSettings().getDefaultFontSize();
        setFontSize(currentFontSize - 1);
    }
    private void increaseFontSize()
    {
        AppLog.trace();
        int currentFontSize = webView.getSettings().getDefaultFontSize();
        setFontSize(currentFontSize + 1);
    }

    private void setFontSize(int size)
    {
        AppLog.traceValue(size);
        webView.getSettings().setDefaultFontSize(size);
        // Saved on every change, so the next lesson view opens at this size.
        preferences.edit().putInt("key_web_font_size", size).apply();
    }

    public float computeReadPercent ()
    {
        // Convert the read time in ms to a percent of 50 seconds
        float total = ((float) progress.readTime / 50000.0F) * 100;

        // 50000 ms of reading counts as 100 percent: 12000 ms gives 24, and 60000 ms gives 120,
        // which this clamps to 100.
        if(total > 100)
            total = 100;

        AppLog.debug("total: %s", total);

        return total;
    }
}
