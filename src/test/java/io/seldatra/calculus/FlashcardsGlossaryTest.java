/*
 * Robolectric tests that drive MainActivity's Flashcards, Glossary and Study tabs and the
 * ViewPagerActivity those tabs launch, checking visible rows, pager headers, toasts, dialogs and
 * stored saved marks. Each test builds a fresh MainActivity through tab, then acts through helpers
 * that click rows or menu items and lay the window out again. It reads a launched pager with
 * pager, which consumes the next started intent and checks its destination. Saved marks persist
 * through AppStore and premium through BillingClient, so free resets premium after every test; the
 * glossary list loads off the main thread and is polled by awaitRows.
 */
package io.seldatra.calculus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.assessment.StudyPagerAdapter;
import app.model.ContentItem;
import app.model.GlossaryTerm;
import app.res.AppStore;
import app.res.Navigator.Destination;
import app.study.FlashcardFragment;
import app.study.FlashcardsFragment;
import app.study.GlossaryFragment;
import app.study.GlossaryListFragment;
import app.study.StudyFragment;
import billing.BillingClient;
import io.seldatra.android.activity.MainActivity;
import io.seldatra.android.activity.ViewPagerActivity;
import io.seldatra.android.database.DatabaseContract;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import saved.SavedUpdate;

/** Jobs 9, 10 and 11: the Flashcards tab, the flashcard pager, the Glossary tab and the glossary pager. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardsGlossaryTest {
    /**
     * Destination that every flashcard row must open; pager checks the started intent against it.
     */
    private static final Destination CARDS = Destination.ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS;
    /**
     * Unfiltered Flashcards tab rows: 12 cards, four in each unit, so the all row equals the sum
     * of the three units.
     */
    private static final List<String> TOP = Arrays.asList("All flashcards (12)", "Limits (4)", "Derivatives (4)", "Integrals (4)");

    /**
     * Replaced on every tab call, so a test can pause and resume the activity it built last.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void free() {
        // The premium switch outlives a test, so it is turned off here; otherwise a test that buys
        // premium would change the next one.
        BillingClient.setPurchasedForTest("premium", false);
    }

    // Job 9: the all-flashcards row and the units with counts; tapping a row opens the flashcard pager.
    @Test
    public void flashcardsTabListsCountsAndOpensPager() {
        // Page 3 of the main pager is the Flashcards tab.
        MainActivity main = tab(3);
        assertEquals(TOP, rows(main, FlashcardsFragment.class));
        click(main, FlashcardsFragment.class, "All flashcards");
        ViewPagerActivity pager = pager(main, CARDS);
        // The header shows the 1-based position over the total, so the first of 12 cards reads 1 /
        // 12.
        assertEquals("1 / 12", header(pager));
        assertEquals("Flashcards", pager.getTitle().toString());
    }

    // Job 9: the filter cycles everything -> saved -> unsaved -> everything, names itself, and the counts follow.
    @Test
    public void filterCyclesAndCountsFollowSavedCards() {
        MainActivity main = tab(3);
        // Saves cards 1 and 6; the saved counts below show one of them in Limits and one in
        // Derivatives.
        save(main, 1);
        save(main, 6);
        // The first tap moves the filter from everything to saved; filter returns the item after
        // the tap, so its title names the new mode.
        assertEquals("Saved flashcards", filter(main).getTitle().toString());
        assertEquals(Arrays.asList("All flashcards (2)", "Limits (1)", "Derivatives (1)", "Integrals (0)"),
                rows(main, FlashcardsFragment.class));
        assertEquals("Unsaved flashcards", filter(main).getTitle().toString());
        // Unsaved counts are each unit's total minus its saved cards: 4-1, 4-1 and 4-0, with 12-2
        // for the all row.
        assertEquals(Arrays.asList("All flashcards (10)", "Limits (3)", "Derivatives (3)", "Integrals (4)"),
                rows(main, FlashcardsFragment.class));
        // A third tap completes the cycle, and the full counts return.
        assertEquals("All flashcards", filter(main).getTitle().toString());
        assertEquals(TOP, rows(main, FlashcardsFragment.class));
    }

    // Job 9: three levels: a top unit opens its sub-units; one with none under the filter toasts; the header goes back.
    @Test
    public void drillDownShowsSubUnitsAndEmptyUnitToasts() {
        MainActivity main = tab(3);
        // One saved card and one filter tap leave the tab in saved mode for the drill-down.
        save(main, 1);
        filter(main);
        click(main, FlashcardsFragment.class, "Limits");
        // The opened unit's own row heads the list, followed by its sub-units, all counted under
        // the saved filter.
        assertEquals(Arrays.asList("Limits (1)", "Limit definition (1)", "Continuity (0)"), rows(main, FlashcardsFragment.class));
        click(main, FlashcardsFragment.class, "Continuity");
        // Continuity holds no saved card, so the tap shows a toast and starts no activity.
        assertEquals("No flashcards available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, FlashcardsFragment.class, "Limit definition");
        ViewPagerActivity pager = pager(main, CARDS);
        assertEquals("1 / 1", header(pager));
        // The first row now names the opened unit, so clicking Limits again finds that row; the
        // tab returns to the top level with its counts still filtered to the one saved card.
        click(main, FlashcardsFragment.class, "Limits");
        assertEquals(Arrays.asList("All flashcards (1)", "Limits (1)", "Derivatives (0)", "Integrals (0)"),
                rows(main, FlashcardsFragment.class));
    }

    // Job 9: a premium unit's sub-units offer the upgrade to a free user and open for a premium one.
    @Test
    public void lockedPremiumUnitOffersUpgrade() {
        MainActivity main = tab(3);
        // Integrals holds the premium sub-unit; for a free user, tapping it shows a dialog and
        // starts nothing.
        click(main, FlashcardsFragment.class, "Integrals");
        click(main, FlashcardsFragment.class, "Antiderivatives");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Turns premium on and builds a new activity, so the new state is read from the start.
        BillingClient.setPurchasedForTest("premium", true);
        main = tab(3);
        click(main, FlashcardsFragment.class, "Integrals");
        click(main, FlashcardsFragment.class, "Antiderivatives");
        // The premium user gets the sub-unit's two cards.
        assertEquals("1 / 2", header(pager(main, CARDS)));
    }

    // Job 10: the card flips on tap and back; the heart saves and unsaves the card, the icon and the tab's counts follow.
    @Test
    public void flashcardPagerFlipsAndHeartSavesCard() {
        MainActivity main = tab(3);
        // Two taps move the filter to unsaved, so saving a card below lowers the tab's counts.
        filter(main);
        assertEquals("Unsaved flashcards", filter(main).getTitle().toString());
        click(main, FlashcardsFragment.class, "All flashcards");
        ViewPagerActivity pager = pager(main, CARDS);
        // The fragment for the pager's current page; its view holds both faces of the card.
        View card = current(pager, FlashcardFragment.class).getView();
        View front = card.findViewById(R.id.front_view);
        View back = card.findViewById(R.id.back_view);
        // The first tap hides the front and shows the back; the second tap restores the front.
        for (int visible : new int[] {View.INVISIBLE, View.VISIBLE}) {
            card.findViewById(R.id.card_view).performClick();
            // Idling the main looper for 500 ms lets the turn finish before visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visible, front.getVisibility());
            // VISIBLE is 0 and INVISIBLE is 4, so INVISIBLE - visible gives the opposite face's
            // state: 4 - 4 = 0 and 4 - 0 = 4.
            assertEquals(View.INVISIBLE - visible, back.getVisibility());
        }
        // A tap on the card's text while it turns starts no second turn.
        card.findViewById(R.id.web_name).performClick();
        card.findViewById(R.id.web_name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // If the second text tap had turned the card again, the front would already show here, and
        // this tap would leave the back showing.
        card.findViewById(R.id.card_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, front.getVisibility());

        // The item at adapter position 0, which is the card shown, since the pager opened on its
        // first page.
        long id = ((StudyPagerAdapter) viewPager(pager).getAdapter()).getItemAt(0).id;
        heart(pager);
        assertSaved(pager, id, true);
        // Pausing and resuming lets the tab reload its counts; the unsaved count drops to 11, with
        // one fewer in Limits.
        controller.pause().resume();
        assertEquals(Arrays.asList("All flashcards (11)", "Limits (3)", "Derivatives (4)", "Integrals (4)"),
                rows(main, FlashcardsFragment.class));
        // A second heart tap unsaves the card; the check covers both the store and the icon.
        heart(pager);
        assertSaved(pager, id, false);
    }

    // Job 10: the header and the heart follow the page shown; shuffle keeps the same cards.
    @Test
    public void flashcardPagerHeaderFollowsPageAndShuffleKeepsCards() {
        MainActivity main = tab(3);
        click(main, FlashcardsFragment.class, "All flashcards");
        ViewPagerActivity pager = pager(main, CARDS);
        // Saves the first card before paging, so the icon can be compared across pages.
        heart(pager);
        // Index 11 is the last of 12 cards, shown as 12 / 12; that card is unsaved, so the icon
        // shows the border.
        page(pager, 11);
        assertEquals("12 / 12", header(pager));
        assertSavedIcon(pager, false);
        page(pager, 0);
        assertSavedIcon(pager, true);

        // items returns sorted ids, so equal lists mean shuffle changed only the order, not which
        // cards are present.
        List<String> before = items(pager);
        menu(pager, R.id.action_shuffle);
        assertEquals(before, items(pager));
        // Shuffle returns the pager to its first page.
        assertEquals("1 / 12", header(pager));
    }

    // Job 11: terms by name; a tapped term opens the glossary pager at that term.
    @Test
    public void glossaryTabListsTermsAndOpensPagerAtTerm() {
        MainActivity main = tab(4);
        // The ten terms in the list's name order.
        List<String> all = Arrays.asList("Antiderivative", "Chain rule", "Continuity", "Critical point", "Definite integral",
                "Derivative", "Intermediate value theorem", "Limit", "Product rule", "Riemann sum");
        // Waits until the background loader has filled all ten rows.
        assertEquals(all, awaitRows(main, 10));
        click(main, GlossaryListFragment.class, "Chain rule");
        ViewPagerActivity pager = pager(main, Destination.ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY);
        // Chain rule is second in the list, so the pager opens at index 1, shown as 2 / 10.
        assertEquals("2 / 10", header(pager));
        assertEquals("Chain rule", term(pager));
    }

    // Job 11: a submitted search restarts the loader; the pager opens over that search at the term; shuffle keeps it; "" shows all.
    @Test
    public void glossarySearchFiltersAndPagerKeepsTheSearch() {
        MainActivity main = tab(4);
        awaitRows(main, 10);
        SearchView search = fragment(main, GlossaryListFragment.class).getView().findViewById(R.id.search_view);
        // Submitting the query restarts the loader, and only the two rule terms remain.
        search.setQuery("rule", true);
        assertEquals(Arrays.asList("Chain rule", "Product rule"), awaitRows(main, 2));
        click(main, GlossaryListFragment.class, "Product rule");
        // Peeking leaves the intent queued, so pager can still consume it below.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        Bundle args = intent.getBundleExtra("args_intent_extra");
        // The intent carries the search and the tapped term's position within the searched list:
        // index 1 for the second of two.
        assertEquals("rule", args.getString("args_query"));
        assertEquals(1, args.getInt("args_index"));
        ViewPagerActivity pager = pager(main, Destination.ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY);
        assertEquals("2 / 2", header(pager));
        assertEquals("Product rule", term(pager));
        menu(pager, R.id.action_shuffle);
        // Shuffle still yields only the two searched terms, so the pager pages over the search and
        // not the full list.
        assertEquals(Arrays.asList("Chain rule", "Product rule"), items(pager));

        fragment(main, GlossaryListFragment.class).onQueryTextSubmit("");
        assertEquals(10, awaitRows(main, 10).size());
    }

    // Job 11: the list ignores case in its order, so the pager must page in the same order to open at the tapped term.
    @Test
    public void glossaryPagerOpensAtTappedTermWhateverItsCase() {
        // Inserts a lowercase term through the content provider. A case-insensitive order puts it
        // right after Antiderivative, at index 1; a case-sensitive order would put it after every
        // capitalized name.
        ContentValues values = new ContentValues();
        values.put("id", 11);
        values.put("unit_id", 4);
        values.put("name", "arc length");
        values.put("content", "<p>The length of a curve.</p>");
        MainActivity main = tab(4);
        main.getContentResolver().insert(DatabaseContract.GlossaryTable.contentUri, values);
        // Submitting a search again restarts the loader, so the inserted row appears.
        fragment(main, GlossaryListFragment.class).onQueryTextSubmit("");
        assertEquals("arc length", awaitRows(main, 11).get(1));
        click(main, GlossaryListFragment.class, "arc length");
        assertEquals("arc length", term(pager(main, Destination.ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY)));
    }

    // Job 11: the Study tab's glossary row pages over that unit's terms; shuffle keeps them.
    @Test
    public void studyGlossaryRowPagesOverUnitTerms() {
        // Page 1 is the Study tab; tapping Limits lists that unit's rows, including a glossary row
        // with its term count.
        MainActivity main = tab(1);
        click(main, StudyFragment.class, "Limits");
        assertTrue(rows(main, StudyFragment.class).contains("Glossary (3)"));
        click(main, StudyFragment.class, "Glossary");
        ViewPagerActivity pager = pager(main, Destination.ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS);
        assertEquals("1 / 3", header(pager));
        assertNotNull(current(pager, GlossaryFragment.class));
        // Glossary pages carry no saved mark, so the heart icon is gone.
        assertEquals(View.GONE, pager.findViewById(R.id.icon_saved).getVisibility());
        // The unit's three terms, sorted as items returns them.
        List<String> terms = Arrays.asList("Continuity", "Intermediate value theorem", "Limit");
        assertEquals(terms, items(pager));
        menu(pager, R.id.action_shuffle);
        assertEquals(terms, items(pager));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending main-looper work, then measures and lays out the window at a fixed 1080x1920 so
     * RecyclerViews create their rows. It idles again afterwards for any work the layout posted.
     */
    private static <T extends Activity> T layout(T activity) {
        idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
        return activity;
    }

    /**
     * Builds a fresh MainActivity, replacing controller, and selects the tab without animation
     * before laying it out.
     */
    private MainActivity tab(int page) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        return layout(main);
    }

    /**
     * Returns the first fragment of that type in the activity's fragment manager, and fails the
     * test when there is none.
     */
    private static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // The shown rows as "name (count)", or the name alone where a row has no count.
    private static List<String> rows(MainActivity main, Class<? extends Fragment> type) {
        layout(main);
        RecyclerView list = fragment(main, type).getView().findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        // Only the list's attached children are read, so rows outside the laid-out 1920-pixel
        // height are not returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_name);
            TextView extra = list.getChildAt(i).findViewById(R.id.extra_info);
            if (name != null) {
                // A count is added only when its view exists and is shown; for example, "Limits"
                // and "(4)" give "Limits (4)".
                rows.add(name.getText() + (extra != null && extra.isShown() ? " " + extra.getText() : ""));
            }
        }
        return rows;
    }

    private static void click(MainActivity main, Class<? extends Fragment> type, String name) {
        RecyclerView list = fragment(main, type).getView().findViewById(R.id.recycler_view);
        layout(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text_name);
            if (text != null && text.getText().toString().equals(name)) {
                // Clicks the row's card view if the row has one, otherwise the row itself, then
                // lays out again so the click's result is visible.
                View card = row.findViewById(R.id.card_view);
                (card != null ? card : row).performClick();
                layout(main);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    // The glossary loader runs on a background thread: waits (bounded) until the list holds that many terms.
    private static List<String> awaitRows(MainActivity main, int count) {
        // Polls at most 300 times, 10 ms apart, or about three seconds; if the count never arrives
        // it returns whatever is shown, so the caller's assert reports the mismatch.
        for (int i = 0; i < 300 && rows(main, GlossaryListFragment.class).size() != count; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return rows(main, GlossaryListFragment.class);
    }

    private static MenuItem menu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item has that id, which fails the test.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        layout(activity);
        return toolbar.getMenu().findItem(id);
    }

    private static MenuItem filter(MainActivity main) {
        return menu(main, R.id.action_filter);
    }

    /**
     * Marks a card saved directly through AppStore, without going through the UI.
     */
    private static void save(Activity activity, long id) {
        SavedUpdate update = new SavedUpdate();
        update.itemId = id;
        update.saved = true;
        AppStore.updateSaved(activity, update);
    }

    private static ViewPagerActivity pager(Activity from, Destination destination) {
        // Consumes the next started intent, so each launch can be read only once; the destination
        // check catches a row that opened the wrong pager.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(destination, intent.getBundleExtra("args_intent_extra").getSerializable("args_destination"));
        // Starts the pager activity from that intent and lays it out.
        return layout(Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get());
    }

    private static ViewPager viewPager(ViewPagerActivity pager) {
        return pager.findViewById(R.id.view_pager);
    }

    private static void page(ViewPagerActivity pager, int index) {
        viewPager(pager).setCurrentItem(index, false);
        layout(pager);
    }

    private static String header(ViewPagerActivity pager) {
        return ((TextView) pager.findViewById(R.id.text_index)).getText().toString();
    }

    private static <F extends Fragment> F current(ViewPagerActivity pager, Class<F> type) {
        int index = viewPager(pager).getCurrentItem();
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // Pages are matched on their args_index argument against the current item, because the
            // fragment manager also holds neighbouring pages.
            if (type.isInstance(f) && f.getArguments().getInt("args_index") == index) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static String term(ViewPagerActivity pager) {
        // The term is read from the page's arguments rather than from its view.
        GlossaryTerm term = current(pager, GlossaryFragment.class).getArguments().getParcelable("args_asset_1");
        return term.name;
    }

    // The pager's items, sorted, by name where they have one.
    private static List<String> items(ViewPagerActivity pager) {
        StudyPagerAdapter adapter = (StudyPagerAdapter) viewPager(pager).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ContentItem item = adapter.getItemAt(i);
            // Items that are not glossary terms are listed by id; the sort below makes the result
            // independent of shuffle.
            items.add(item instanceof GlossaryTerm ? ((GlossaryTerm) item).name : String.valueOf(item.id));
        }
        Collections.sort(items);
        return items;
    }

    private static void heart(ViewPagerActivity pager) {
        // Taps the heart, then lays out so the icon's new drawable is set.
        pager.findViewById(R.id.icon_saved).performClick();
        layout(pager);
    }

    private static void assertSaved(ViewPagerActivity pager, long id, boolean saved) {
        // Reads the card back from AppStore, so the stored mark is checked and not just the icon.
        assertEquals(saved, AppStore.getFlashcard(pager, id).state_saved);
        assertSavedIcon(pager, saved);
    }

    private static void assertSavedIcon(ViewPagerActivity pager, boolean saved) {
        ImageView icon = pager.findViewById(R.id.icon_saved);
        // Compares the resource the drawable was created from: filled for saved, border for
        // unsaved.
        assertEquals(saved ? R.drawable.ic_favorite_white : R.drawable.ic_favorite_border_white,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }
}
