/*
 * Supplies the pages of a ViewPager whose content depends on the destination given at
 * construction. For the glossary search destination the pages come from a content-provider cursor
 * that reload opens and replaces. For the other destinations they come from the item list passed
 * in, which reload can shuffle in place. getItem turns each position into a ContentItem through
 * getItemAt and asks Navigator for the fragment type that matches the destination. Because
 * getItemPosition reports POSITION_NONE, each notifyDataSetChanged rebuilds all pages, so a
 * reshuffle shows the new order.
 */
package app.assessment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.res.AppLog;
import app.res.AppStore;
import app.res.Navigator;

import io.seldatra.android.database.DatabaseContract;

import app.model.ContentItem;
import app.model.GlossaryTerm;

import java.util.ArrayList;
import java.util.Collections;

public class StudyPagerAdapter extends FragmentStatePagerAdapter
{
    private Context context;
    private Cursor cursor;
    /**
     * Entries are cast to ContentItem when read. Collections.shuffle reorders this same list
     * object, so the caller's list changes order too.
     */
    private ArrayList items;
    private Navigator.Destination destination;
    private ContentItem source;
    private String query;

    public StudyPagerAdapter(Context context, FragmentManager fm,
                             Navigator.Destination destination,
                             ArrayList items, ContentItem source, String query)
    {
        super(fm);
        this.context = context;
        this.destination = destination;
        this.items = items;
        this.source = source;
        this.query = query;

        AppLog.debug("destination: %s", destination);

        // Only the glossary search needs its cursor loaded up front; without it, cursor would
        // still be null when getCount calls it.
        switch (this.destination) {
            case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY:
                reload(false, true);
                break;
            default:
                break;
        }

    }

    @Override
    public int getCount() {
        switch (this.destination) {
            case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY:
                return cursor.getCount();
            default:
                // A null list gives zero pages.
                return items != null ? items.size() : 0;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as stale, so after reload or reshuffle the pager replaces its
        // fragments instead of keeping ones built for the old order.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        AppLog.traceValue(position);

        Fragment fragment = null;
        switch (this.destination) {
            case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY:
                fragment = Navigator.createFragment(Navigator.Destination.FRAGMENT_GLOSSARY, getItemAt(position), null, false, position, null);
                break;
            case ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS:
                fragment = Navigator.createFragment(Navigator.Destination.FRAGMENT_GLOSSARY, getItemAt(position), null, false, position, null);
                break;
            case ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS:
                fragment = Navigator.createFragment(Navigator.Destination.FRAGMENT_FLASHCARD, getItemAt(position), null, false, position, null);
                break;
            case ACTIVITY_VIEWPAGER_QUESTIONS:
                fragment = Navigator.createFragment(Navigator.Destination.FRAGMENT_QUESTION, getItemAt(position), source, false, position, null);
                break;
            case ACTIVITY_VIEWPAGER_QUESTIONS_REVIEW:
                fragment = Navigator.createFragment(Navigator.Destination.FRAGMENT_QUESTION_REVIEW, getItemAt(position), source, false, position, null);
                break;
        }

        // A destination with no case above gets a blank Fragment, so the pager never receives
        // null.
        if (fragment == null) {
            fragment = new Fragment();
        }

        return fragment;
    }

    public ContentItem getItemAt(int position) {
        ContentItem item = null;
        AppLog.debug("position: %d", position);

        switch (this.destination) {
            case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY: {
                // Moves the shared cursor, so the term is built from the row at position.
                cursor.moveToPosition(position);
                item = new GlossaryTerm(cursor);
                break;
            }
            case ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS:
                item = (ContentItem) this.items.get(position);
                break;
            case ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS:
                // Only the id of the list entry is used; the flashcard shown is the one AppStore
                // returns for that id.
                item = AppStore.getFlashcard(context, ((ContentItem) this.items.get(position)).id);
                break;
            case ACTIVITY_VIEWPAGER_QUESTIONS:
                item = (ContentItem) this.items.get(position);
                break;
            case ACTIVITY_VIEWPAGER_QUESTIONS_REVIEW:
                item = (ContentItem) this.items.get(position);
                break;
        }

        return item;
    }

    public void reshuffle() {
        AppLog.trace();
        reload(true, true);
    }

    public void reload(boolean shuffle, boolean notify)
    {
        AppLog.debug("shuffle: %b, notify: %b", shuffle, notify);

        switch (this.destination) {
            case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY: {
                Uri queryUri = DatabaseContract.GlossaryTable.contentUri;
                // query must not be null for this destination. An empty string selects the whole
                // glossary table, and any other text selects a search URI built from it.
                if (!query.isEmpty()) {
                    queryUri = DatabaseContract.GlossaryTable.buildSearchUri(query);
                }

                String orderBy = null;
                if (shuffle) {
                    // The database does the shuffling through the sort order, so each reshuffle
                    // queries again and gets a new random page order.
                    orderBy = "RANDOM()";
                }
                else {
                    // The same order as the glossary list, so a tapped term's index finds it here.
                    orderBy = "name COLLATE NOCASE";
                }

                if (this.cursor != null) {
                    // The old cursor is closed before the new one replaces it, so its resources
                    // are not left open.
                    this.cursor.close();
                }
                this.cursor = this.context.getContentResolver().query(
                        queryUri,
                        GlossaryTerm.PROJECTION,
                        null,
                        null,
                        orderBy);
                break;
            }
            case ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS: {
                if (shuffle) {
                    Collections.shuffle(this.items);
                }
                break;
            }
            case ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS: {
                if (shuffle) {
                    Collections.shuffle(this.items);
                }
                break;
            }
            case ACTIVITY_VIEWPAGER_QUESTIONS: {
                // Question pages keep their order, and the review destination matches no case, so
                // reload leaves it unchanged.
                break;
            }
        }

        // With notify false the data is reordered but the pages are not refreshed until a later
        // notifyDataSetChanged.
        if (notify) {
            notifyDataSetChanged();
        }
    }


}
