/*
 * Shows the unit tree through UnitListAdapter2. The adapter is created along with the view and
 * rebound whenever the tab resumes, and its ads are released in onDestroy.
 */
package app.study;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assessment.UnitListAdapter2;
import app.res.AppLog;

import io.seldatra.calculus.R;

/**
 * The Study tab: the unit tree with its lessons and sections, in a vertical RecyclerView.
 */
public class StudyFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private UnitListAdapter2 adapter;

    /**
     * The arguments bundle is empty, so none of BaseFragment's argument fields are set.
     */
    public static StudyFragment newInstance() {
        StudyFragment fragment = new StudyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace();

        // Uses the same layout as FlashcardsFragment; only the adapter differs.
        rootView = inflater.inflate(R.layout.fragment_recycle_view, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // A new LinearLayoutManager lays the rows out vertically by default.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The adapter gets the activity stored in onAttach, which is already set by the time
        // onCreateView runs.
        adapter = new UnitListAdapter2(activity);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows so the progress pies show what a lesson just stored.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.trace();
        // The view may never have been created, so the adapter can be null.
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

}
