/*
 * Lists units through UnitListAdapter and keeps a filter in a field. onCreateView hands the filter
 * to a new adapter. Each press of the options item moves the filter one step and pushes it to both
 * the adapter and the item's title. onResume rebinds the rows, and onDestroy releases the
 * adapter's ads.
 */
package app.study;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assessment.UnitListAdapter;
import app.res.AppLog;

import io.seldatra.calculus.R;

/**
 * The Flashcards tab: units with their flashcard counts under a saved filter, which the one
 * options item cycles.
 */
public class FlashcardsFragment extends BaseFragment {

    /**
     * The cycle below never produces UNSET. If it were ever the current value, both the next press
     * and the title would treat it as EVERYTHING.
     */
    public enum SavedFilter { UNSET, SAVED_ONLY, UNSAVED_ONLY, EVERYTHING }

    private RecyclerView recyclerView;
    private UnitListAdapter adapter;
    /**
     * Lives only in this instance: a newly created fragment starts at EVERYTHING again, while a
     * recreated view picks up the current value in onCreateView.
     */
    private SavedFilter filter = SavedFilter.EVERYTHING;

    /**
     * Sets an empty bundle, so BaseFragment's argument fields stay null or 0.
     */
    public static FlashcardsFragment newInstance() {
        FlashcardsFragment fragment = new FlashcardsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace();

        rootView = inflater.inflate(R.layout.fragment_recycle_view, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The filter is applied before the adapter is attached, so the very first bind already
        // uses it.
        adapter = new UnitListAdapter(activity);
        adapter.setState(filter);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_flashcards, menu);
        // Shows the filter now in force, for example the all title for EVERYTHING.
        menu.findItem(R.id.action_filter).setTitle(getFilterTitle());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // EVERYTHING -> SAVED_ONLY -> UNSAVED_ONLY -> EVERYTHING
            switch (filter) {
                case EVERYTHING:
                    filter = SavedFilter.SAVED_ONLY;
                    break;
                case SAVED_ONLY:
                    filter = SavedFilter.UNSAVED_ONLY;
                    break;
                default:
                    filter = SavedFilter.EVERYTHING;
                    break;
            }
            AppLog.debug("filter: %s", filter);
            adapter.setState(filter);
            // Updates the existing item directly, so the menu does not need to be rebuilt.
            item.setTitle(getFilterTitle());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a string resource id, which setTitle resolves.
     */
    private int getFilterTitle() {
        switch (filter) {
            case SAVED_ONLY:
                return R.string.flashcards_selected_saved;
            case UNSAVED_ONLY:
                return R.string.flashcards_selected_unsaved;
            default:
                return R.string.flashcards_selected_all;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.trace();
        // Saving a card in the pager changes the counts shown here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.trace();
        // The adapter is null if the view was never created.
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

}
