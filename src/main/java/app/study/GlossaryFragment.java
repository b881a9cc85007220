/*
 * Shows one glossary term, with its name in bold in one web view and its definition in another.
 * newInstance stores the term and its index in the arguments. onCreate takes the term from
 * firstAsset and casts the host to QuizNavigator, and onCreateView loads both web views from that
 * term. onDestroyView destroys the web views.
 */
package app.study;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.GlossaryTerm;
import app.res.AppLog;
import app.res.QuizNavigator;
import io.seldatra.android.ui.CustomWebView;
import io.seldatra.calculus.R;

public class GlossaryFragment extends BaseFragment
{
    private QuizNavigator toolbarHost;
    private CustomWebView nameWebView;
    private CustomWebView contentWebView;
    private GlossaryTerm term;

    public GlossaryFragment ()
    {

    }

    public static GlossaryFragment newInstance (GlossaryTerm asset, int index)
    {
        AppLog.debug("index: %d, glossary: %s", index, asset);

        GlossaryFragment fragment = new GlossaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("args_asset_1", asset);
        args.putInt("args_index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate (Bundle state)
    {
        super.onCreate(state);
        AppLog.trace();

        // firstAsset comes from the base class and must be a GlossaryTerm, or this cast throws
        // ClassCastException.
        term = (GlossaryTerm) firstAsset;
        // The host context must implement QuizNavigator; otherwise this cast throws
        // ClassCastException.
        toolbarHost = (QuizNavigator) context;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // term is set in onCreate, which must run before this reads term.name.
        AppLog.traceValue(term.name);

        toolbarHost.showTabs(true);

        toolbarHost.setShareEnabled(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        AppLog.trace();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_glossary, container, false);

        // Set the name web view
        nameWebView = rootView.findViewById(R.id.web_name);
        // The asset base URL resolves relative references in the HTML against the app's assets
        // folder; the name is wrapped in strong tags so it renders bold.
        nameWebView.loadDataWithBaseURL("file:///android_asset/", "<strong>"+term.name+"</strong></br>",
                null, null, null);

        contentWebView = rootView.findViewById(R.id.web_content);
        contentWebView.loadDataWithBaseURL("file:///android_asset/", term.content,
                null, null, null);

        return rootView;
    }

    @Override
    public void onDestroyOptionsMenu ()
    {
        super.onDestroyOptionsMenu();
        // Reads term.name, so this relies on onCreate having set term.
        AppLog.traceValue(term.name);
    }
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        // Each web view is null if onCreateView never ran; destroy releases its internal resources
        // when the view is torn down.
        AppLog.trace();

        // Destroy the web views
        if(nameWebView != null)
            nameWebView.destroy();

        if(contentWebView != null)
            contentWebView.destroy();
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        AppLog.trace();
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        AppLog.trace();
    }
}
