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

/**
 * Lists unit summaries in a vertical RecyclerView.
 */
public class UnitListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private UnitSummaryAdapter adapter;

    public static UnitListFragment newInstance() {
        UnitListFragment fragment = new UnitListFragment();
        Bundle args = new Bundle();
        fragment.R1(args);
        return fragment;
    }

    @Override
    public void J0(Bundle savedInstanceState) {
        super.J0(savedInstanceState);
        AppLog.trace();
    }

    @Override
    public View N0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace();

        rootView = inflater.inflate(R.layout.fragment_recycle_view, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Adapter changes do not resize the RecyclerView itself, so it can skip measuring its own
        // bounds again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new UnitSummaryAdapter(activity);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void O0() {
        super.O0();
        AppLog.trace();
        // adapter exists only once N0 has run, so it may still be null here.
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

    @Override
    public void e1() {
        super.e1();
        // No null check here: the adapter is expected to exist, having been created in N0.
        adapter.r();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.trace();
        // Same null guard, because a configuration change can arrive before N0 has run.
        if (adapter != null) {
            adapter.s(0);
        }
    }

}
