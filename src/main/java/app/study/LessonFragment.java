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

/**
 * Shows a lesson in a web view, tracks read time into StudyProgress, and keeps a scroll indicator
 * in step with the page.
 */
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
        AppLog.logf("lesson: %s", asset);

        LessonFragment fragment = new LessonFragment();
        Bundle args = new Bundle();
        args.putParcelable("args_asset_1", asset);
        args.putString("args_title", title);
        args.putInt("args_index", index);

        fragment.R1(args);
        return fragment;
    }

    @Override
    public void J0 (Bundle state)
    {
        super.J0(state);
        AppLog.trace();

        lesson = (Lesson) asset;

        // Load the lesson progress
        progress = AppStore.getStudyProgress(context, lesson.id);
        AppLog.logf("State: %s", progress);

        // Build a new instance if nothing exists
        if(progress == null)
        {
            progress = new StudyProgress();
            progress.lessonId = lesson.id;
            AppStore.saveStudyProgress(context, progress);
        }

        // Log that the lesson is being viewed
        Bundle params = new Bundle();
        params.putString("item_name", lesson.name);
        // The lesson name is logged under "item_name" with the view-lesson event.
        analytics.logEvent(k0(R.string.analytics_event_view_lesson),
                params);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        AppLog.trace();

        // Inflate the menu
        inflater.inflate(R.menu.menu_lesson, menu);
        // The lesson menu is inflated before the superclass adds its own items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        AppLog.trace();

        // Inflate the layout for this fragment
        container_view = inflater.inflate(R.layout.fragment_lesson, container, false);

        // Set up the scroll indicator
        scrollContainer = container_view.findViewById(R.id.scroll_container);
        scrollIndicator = container_view.findViewById(R.id.scroll_indicator);

        webView = (CustomWebView) container_view.findViewById(R.id.web_content);
        // Falls back to 16 when no font size has been stored.
        setFontSize(preferences.getInt("key_web_font_size", 16));

        webView.setScrollListener(new CustomWebView.ScrollListener()
        {
            public void onScroll(int l, int t, int oldl, int oldt)
            {
                AppLog.logf("scrollY: %d", t);

                // Update the vertical position of the scroll indicator
                float c = webView.getMaxVerticalScroll() - webView.getMeasuredHeight();
                float scrollPercent = (t / c) * 100;
                float y = ((float) scrollContainer.getMeasuredHeight() - scrollIndicator.getMeasuredHeight())
                        / 100 * scrollPercent;
                AppLog.logf("scrollPercent: %s", scrollPercent);
                scrollIndicator.setY(y);
            }
        });
        webView.loadLesson(lesson.url, lesson.id);

        return container_view;
    }

    @Override
    public void Q0 ()
    {
        super.Q0();
        AppLog.trace();

        // Destroy the webview
        if(webView != null)
            webView.destroy();
    }

    @Override
    public boolean X0(MenuItem item)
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
                return super.X0(item);
        }
    }

    @Override
    public void Z0 ()
    {
        super.Z0();
        AppLog.trace();

        // Update the read time
        progress.readTime += System.currentTimeMillis() - resumeTime;
        // Computed after readTime is updated so the new time counts.
        progress.readPercent = computeReadPercent();
        AppStore.saveStudyProgress(context, progress);
    }

    @Override
    public void e1 ()
    {
        super.e1();
        AppLog.trace();

        // Show the highlighting tip once
        boolean hasViewedHighlightTip = preferences
                .getBoolean("key_prefs_highlight_tip", false);
        AppLog.logf("hasViewedHighlightTip: %b", hasViewedHighlightTip);

        if (!hasViewedHighlightTip)
        {
            Runnable r = new Runnable()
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

                    // Rechecked on run because these can change during the 2 s wait.
                    if (context == null ||
                            preferences == null ||
                            !A0())
                        return;

                    HighlightTipDialog dialog = HighlightTipDialog.newInstance();
                    // Marked viewed only when the dialog calls back; otherwise the tip is offered
                    // again on the next e1.
                    dialog.setCallback(() -> markHighlightTipViewed());
                    dialog.show(((Activity)context).getFragmentManager(), "HighlightTipDialog");
                }
            };

            // Delayed 2000 ms after e1.
            container_view.postDelayed(r, 2000);
        }

        resumeTime = System.currentTimeMillis();
    }

    private void decreaseFontSize()
    {
        AppLog.trace();
        // Steps from the web view's current size, so each press changes it by exactly 1.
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
        AppLog.log(size);
        webView.getSettings().setDefaultFontSize(size);
        // Stored so the next onCreateView starts at this size.
        preferences.edit().putInt("key_web_font_size", size).apply();
    }

    public float computeReadPercent ()
    {
        // Convert the read time in ms to a percent of 50 seconds
        float total = ((float) progress.readTime / 50000.0F) * 100;

        if(total > 100)
            total = 100;

        AppLog.logf("total: %s", total);

        return total;
    }
}
