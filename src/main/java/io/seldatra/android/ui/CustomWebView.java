/*
 * Does two jobs: it forwards onScrollChanged to one optional listener, and it loads an asset page
 * with a HighlightBridge attached, so the page's script can store highlights per lesson through
 * AppStore.
 */
package io.seldatra.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.res.AppStore;

/**
 * A WebView that reports its scrolling and loads lessons from the assets with their highlights.
 */
public class CustomWebView extends WebView {

    public interface ScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private ScrollListener scrollListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // No listener is set by default, hence the null check.
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    /**
     * Exposes the protected scroll range, which is the content height in pixels, so callers can
     * compare the listener's t value against it.
     */
    public int getMaxVerticalScroll() {
        return computeVerticalScrollRange();
    }

    /**
     * Loads a lesson page such as "lessons/limit_definition.html". Its highlight.js reads and
     * writes the lesson's highlights through HighlightBridge.load() and save(json).
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void loadLesson(String url, long lessonId) {
        getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl. The name is the global object the page's script uses, and
        // each bridge is bound to one lessonId.
        addJavascriptInterface(new HighlightBridge(getContext(), lessonId), "HighlightBridge");
        // url is relative to the app's assets folder.
        loadUrl("file:///android_asset/" + url);
    }

    /**
     * Keeps one lesson's highlights in highlight_state.
     */
    public static class HighlightBridge {
        private final Context context;
        private final long lessonId;

        public HighlightBridge(Context context, long lessonId) {
            this.context = context;
            this.lessonId = lessonId;
        }

        /**
         * Only methods with this annotation are reachable from the page. The WebView calls them on
         * a background thread, not on the UI thread.
         */
        @JavascriptInterface
        public String load() {
            return AppStore.getHighlights(context, lessonId);
        }

        @JavascriptInterface
        public void save(String state) {
            AppStore.saveHighlights(context, lessonId, state);
        }
    }
}
