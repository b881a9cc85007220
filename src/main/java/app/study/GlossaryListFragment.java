/*
 * Lists glossary terms in a RecyclerView with a search box that filters them. A single loader with
 * id 0 queries the glossary content provider and hands each cursor to the adapter. Submitting a
 * query stores it in filterQuery and restarts that loader. onCreateLoader then picks the search
 * URI or the full-table URI from filterQuery, and the filter also goes to the adapter with each
 * new cursor.
 */
package app.study;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assessment.GlossaryAdapter;
import app.model.GlossaryTerm;
import app.res.AppLog;
import io.seldatra.android.database.DatabaseContract;
import io.seldatra.calculus.R;

public class GlossaryListFragment extends BaseFragment
    implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>
{
    private SearchView searchView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private GlossaryAdapter adapter;
    private LoaderManager loaderManager;
    private String filterQuery;

    public GlossaryListFragment ()
    {
        // Required empty public constructor
    }

    public static GlossaryListFragment newInstance ()
    {
        AppLog.trace();

        GlossaryListFragment fragment = new GlossaryListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate (Bundle state)
    {
        // onCreate starts loader 0 and then applies filterQuery, which is still null on first
        // creation; the submit call therefore leaves it null and restarts the loader for the full,
        // unfiltered list.
        super.onCreate(state);
        AppLog.trace();

        // Initialize the Loader
        loaderManager = LoaderManager.getInstance(GlossaryListFragment.this);
        // Loader id 0 is the only loader; onQueryTextSubmit() restarts this same id.
        loaderManager.initLoader(0, null, this);

        // Apply the current filter
        onQueryTextSubmit(filterQuery);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        AppLog.trace();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab_glossary, container, false);

        // SearchView
        searchView = rootView.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);

        // Recyclerview
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Fixed size tells RecyclerView that changes to the items do not change its own size, so
        // it can skip resizing the list when data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // Rows are separated vertically by the app's divider drawable instead of the default one.
        DividerItemDecoration divider = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat
                .getDrawable(context, R.drawable.divider));
        recyclerView.addItemDecoration(divider);

        // The adapter starts with no cursor; it receives one through updateResults, or null
        // through onLoaderReset.
        adapter = new GlossaryAdapter(context);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onLoaderReset (Loader<Cursor> loader)
    {
        // Passing null drops the adapter's hold on the cursor the loader is about to release, and
        // clears the filter it was given.
        adapter.swapCursor(null, null);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        AppLog.trace();
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Only logs; typing does not reload, and only onQueryTextSubmit() restarts the loader.
        AppLog.traceValue(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        AppLog.traceValue(query);

        // Null or empty text becomes null, which selects the full table: submitting "" clears the
        // filter, while "lim" uses the search URI.
        filterQuery = (TextUtils.isEmpty(query)) ? null : query;
        // restartLoader discards the current load and calls onCreateLoader again, which reads the
        // new filterQuery.
        loaderManager.restartLoader(0, null, this);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        AppLog.debug("filter: %s", filterQuery);

        // For example, filterQuery "lim" queries buildSearchUri("lim"), while null queries the
        // whole table's contentUri.
        Uri uri = (filterQuery != null) ?
                DatabaseContract.GlossaryTable.buildSearchUri(filterQuery) :
                DatabaseContract.GlossaryTable.contentUri;

        // Sort by name, ignoring case
        String order = "name COLLATE NOCASE";
        // COLLATE NOCASE is SQLite's case-insensitive ordering, so "area" and "Area" sort
        // together; selection is null, so any filtering comes only from the URI.
        CursorLoader loader = new CursorLoader(context, uri,
                GlossaryTerm.PROJECTION,
                null, null, order);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        updateResults(loader, cursor);
    }

    /**
     * Called by onLoadFinished; passes the cursor along with the current filterQuery to the
     * adapter.
     */
    public void updateResults(Loader<Cursor> loader, Cursor cursor)
    {
        AppLog.trace();

        // Insert a new cursor
        adapter.swapCursor(cursor, filterQuery);
    }
}
