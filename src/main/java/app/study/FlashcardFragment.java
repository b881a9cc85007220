/*
 * Shows one flashcard as a two-sided card that turns over in 3D when tapped. The name is on the
 * front and the content on the back, each rendered in a web view. newInstance packs the card and
 * its index into the arguments. onCreate then replaces that card with the stored copy that has the
 * same id, so saved state is used. onCreateView builds both faces with the front visible and sets
 * showingFront, which flipCard and its animation listeners read and toggle. Taps on either web
 * view are passed to the card view, whose click reaches flipCard through onClick.
 */
package app.study;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.cardview.widget.CardView;

import app.model.Flashcard;
import app.res.AppLog;
import app.res.AppStore;
import app.res.QuizNavigator;
import io.seldatra.android.ui.CustomWebView;
import io.seldatra.calculus.R;

public class FlashcardFragment extends BaseFragment
{
    private CardView cardView;
    private View frontView;
    private View backView;
    private CustomWebView nameWebView;
    private CustomWebView contentWebView;
    private View cardHolder;
    private Flashcard flashcard;
    private QuizNavigator toolbarHost;
    private boolean showingFront;

    public FlashcardFragment ()
    {

    }

    /**
     * Stores the card under "args_asset_1" and its position under "args_index"; the framework
     * recreates the fragment through the empty constructor and gets these arguments back.
     */
    public static FlashcardFragment newInstance (Flashcard asset, int index)
    {
        AppLog.debug("index: %d, flashcard: %s", index, asset);

        FlashcardFragment fragment = new FlashcardFragment();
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

        // firstAsset comes from the base class; only its id matters here, because the next
        // statement swaps in the stored card with that id.
        flashcard = (Flashcard) firstAsset;

        // Load the flashcard with its saved state
        flashcard = AppStore.getFlashcard(context, flashcard.id);
        AppLog.debug("flashcard: %b", flashcard.state_saved);

        // The hosting context must implement QuizNavigator, or this cast throws
        // ClassCastException.
        toolbarHost = (QuizNavigator) context;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        AppLog.trace();

        toolbarHost.showTabs(true);

        toolbarHost.setShareEnabled(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        AppLog.trace();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_flashcard, container, false);

        // Set the card view before it is rotated
        cardHolder = rootView.findViewById(R.id.card_holder);
        float scale = context.getResources().getDisplayMetrics().density;
        // Camera distance is in pixels, so it is scaled by density: at density 2.0 it becomes
        // 6000. A distance this large keeps the card from looking stretched or clipped while it is
        // rotated.
        cardHolder.setCameraDistance(3000 * scale);

        // Add a flip animation
        cardView = rootView.findViewById(R.id.card_view);
        // The fragment itself is the listener; onClick routes the card_view id to flipCard.
        cardView.setOnClickListener(this);

        // Set the front view
        frontView = rootView.findViewById(R.id.front_view);
        // Front visible and back invisible matches the showingFront = true set below; INVISIBLE
        // keeps the back's layout space, so both faces sit in the same spot.
        frontView.setVisibility(View.VISIBLE);

        // Set the back view
        backView = rootView.findViewById(R.id.back_view);
        backView.setVisibility(View.INVISIBLE);

        // Set the front view name
        nameWebView = rootView.findViewById(R.id.web_name);
        // The asset base URL resolves relative references in the HTML against the app's assets
        // folder; a null MIME type lets WebView treat the data as text/html.
        nameWebView.loadDataWithBaseURL("file:///android_asset/", flashcard.name,
            null, null, null);
        nameWebView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.trace();
                // The web views take the touch, so it is passed on to the card to flip it, unless a
                // flip is still running.
                if (cardView.isClickable()) {
                    cardView.performClick();
                }
            }
        });

        // Set the back view content
        contentWebView = rootView.findViewById(R.id.web_content);
        contentWebView.loadDataWithBaseURL("file:///android_asset/", flashcard.content,
                null, null, null);
        contentWebView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.trace();
                // Same forwarding as the name view, for taps on the back content.
                if (cardView.isClickable()) {
                    cardView.performClick();
                }
            }
        });

        // Set after the faces are built, so a recreated view always starts on the front, whichever
        // side was shown before.
        showingFront = true;

        return rootView;
    }

    @Override
    public void onDestroyOptionsMenu ()
    {
        super.onDestroyOptionsMenu();
        AppLog.trace();
    }
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        // The web views are assigned only once onCreateView runs, so they can be null here;
        // destroy releases each web view's internal resources when the view is torn down.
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

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // A tap on the card flips it; any other id goes to the base class handler.
            case R.id.card_view:
                flipCard();
                break;
            default:
                super.onClick(v);
        }
    }

    private void flipCard ()
    {
        AppLog.trace();

        // Blocks a second tap until the whole set ends, so two flips never overlap and
        // showingFront toggles once per turn.
        cardView.setClickable(false);

        // Set the rotation axis
        cardHolder.setPivotX(cardHolder.getWidth()/2);
        // Pivot at the centre, using integer division: a holder 301 px wide pivots at x = 150, so
        // the card turns around its vertical middle line.
        cardHolder.setPivotY(cardHolder.getHeight()/2);

        // Rotate to the edge and swap the visible side
        ObjectAnimator turnToEdge = ObjectAnimator.ofFloat(cardHolder, "rotationY", 0, 90);
        // The first half turns from 0 to 90 degrees, where the card is edge-on and neither face
        // shows, so the face swap in its end listener is not seen.
        turnToEdge.setDuration(getResources().getInteger(R.integer.card_flip_time_half));
        turnToEdge.setInterpolator(new AccelerateInterpolator());
        turnToEdge.addListener(new Animator.AnimatorListener()
        {
            public void onAnimationStart(Animator animation)
            {
            }
            public void onAnimationEnd(Animator animation)
            {
                // Still holds the side shown before this flip, because it toggles only when the
                // whole set ends: true means hide the front and show the back.
                if (FlashcardFragment.this.showingFront)
                {
                    frontView.setVisibility(View.INVISIBLE);
                    backView.setVisibility(View.VISIBLE);
                }
                else
                {
                    frontView.setVisibility(View.VISIBLE);
                    backView.setVisibility(View.INVISIBLE);
                }
            }
            public void onAnimationCancel(Animator animation)
            {
            }
            public void onAnimationRepeat(Animator animation)
            {
            }
        });

        // Rotate back from the edge
        ObjectAnimator turnFromEdge = ObjectAnimator.ofFloat(cardHolder, "rotationY", -90, 0);
        // The second half starts at -90, the opposite edge, and eases to 0, so the new face turns
        // in facing the viewer instead of being seen from behind.
        turnFromEdge.setDuration(getResources().getInteger(R.integer.card_flip_time_half));
        turnFromEdge.setInterpolator(new DecelerateInterpolator());

        // Start
        AnimatorSet animatorSet = new AnimatorSet();
        // The return half starts only after the swap half has ended; with each half lasting
        // card_flip_time_half ms, a full flip takes twice that.
        animatorSet.playSequentially(turnToEdge, turnFromEdge);
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            public void onAnimationStart(Animator animation)
            {
            }
            public void onAnimationEnd(Animator animation)
            {
                AppLog.trace();
                // Toggled and re-enabled only here, after both halves: starting on the front,
                // showingFront becomes false and the next tap flips back.
                FlashcardFragment.this.showingFront = !FlashcardFragment.this.showingFront;
                cardView.setClickable(true);
            }
            public void onAnimationCancel(Animator animation)
            {
            }
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        animatorSet.start();
    }
}
