/*
 * Shows a vertical list of unit summaries in a RecyclerView backed by UnitSummaryAdapter.
 * onCreateView creates the adapter, onResume rebinds all rows, onDestroy calls destroyAds on it,
 * and a configuration change rebinds the first item only.
 */
package app.study;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assessment.UnitSummaryAdapter;
import app.res.AppLog;

import io.seldatra.calculus.R;

public class UnitListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private UnitSummaryAdapter adapter;

    public static UnitListFragment newInstance() {
        UnitListFragment fragment = new UnitListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.trace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace();

        rootView = inflater.inflate(R.layout.fragment_recycle_view, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Tells the RecyclerView that its own size does not depend on adapter contents, so item
        // changes need no full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new UnitSummaryAdapter(activity);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.trace();
        // adapter exists only once onCreateView has run, so it may still be null here.
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No null check here: the adapter is expected to exist, having been created in onCreateView.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.trace();
        // Same null guard, because a configuration change can arrive before onCreateView has run.
        if (adapter != null) {
            // Rebinds only item 0; every other row keeps its current binding until the next
            // onResume.
            adapter.notifyItemChanged(0);
        }
    }

}
