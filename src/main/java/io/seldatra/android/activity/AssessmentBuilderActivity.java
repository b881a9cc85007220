/*
 * Shows one list whose adapter does the building; the activity itself only supplies the layout,
 * the up button and the adapter.
 */
package io.seldatra.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assessment.AssessmentBuilderAdapter;
import app.res.AppLog;
import io.seldatra.calculus.R;

/**
 * Builds the custom assessment. The adapter's Start sets the result (request 50) and finishes.
 */
public class AssessmentBuilderActivity
    extends BaseActivity
{

  private RecyclerView recyclerView;

  @Override public int getLayoutId ()
  {
    return R.layout.activity_assessment_builder;
  }

  @Override protected void onCreate (Bundle savedInstanceState)
  {
    // super.onCreate runs before the lookups below, which need the content view to be in place.
    super.onCreate(savedInstanceState);
    AppLog.trace();

    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The adapter receives this activity because it needs it to set the result and finish.
    recyclerView.setAdapter(new AssessmentBuilderAdapter(this));
  }
}
