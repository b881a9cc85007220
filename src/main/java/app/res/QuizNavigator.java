/*
 * The host activity implements these methods; pages call the setters to change its controls and
 * call next to advance, without knowing the activity's class.
 */
package app.res;

/**
 * What a pager's pages may ask of their host activity: the Next/Done text, swiping, moving on and
 * the header.
 */
public interface QuizNavigator {

    void updateNavigation(boolean showNavigation);

    void setSwipeEnabled(boolean isEnabled);

    void next();

    void showTabs(boolean show);

    void setShareEnabled(boolean enabled);

    void setQuestionActive(boolean active);
}
