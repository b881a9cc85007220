/*
 * Routes the app's screen changes. navigate picks the activity class for a Destination, packs
 * every argument into a single bundle and starts that activity. The FRAGMENT_* destinations land
 * in SingleFragmentActivity, whose onCreate calls createFragment with the unpacked values to build
 * the page. The enum is the vocabulary shared by both methods and is itself stored in the bundle.
 * showUpgrade stands apart: it shows the premium dialog and hands a purchase to the billing
 * client.
 */
package app.res;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.model.ContentItem;
import app.model.Flashcard;
import app.model.GlossaryTerm;
import app.model.Lesson;
import app.model.Question;
import app.model.Unit;
import app.study.FlashcardFragment;
import app.study.GlossaryFragment;
import app.study.LessonFragment;
import app.study.QuestionFragment;
import billing.BillingClient;
import io.seldatra.android.activity.AssessmentBuilderActivity;
import io.seldatra.android.activity.AssessmentSummaryActivity;
import io.seldatra.android.activity.SingleFragmentActivity;
import io.seldatra.android.activity.ViewPagerActivity;
import io.seldatra.calculus.R;

/**
 * Opens screens and builds their fragments. Every launch argument travels in one bundle under
 * "args_intent_extra", which BaseActivity.onCreate reads.
 */
public class Navigator {

    /**
     * FRAGMENT_* values name single pages that createFragment builds, and ACTIVITY_* values pick a
     * host activity in navigate. FRAGMENT_QUESTION and FRAGMENT_QUESTION_REVIEW build the same
     * fragment, which receives the value so it can tell them apart.
     */
    public enum Destination {
        FRAGMENT_LESSON,
        FRAGMENT_QUESTION,
        FRAGMENT_QUESTION_REVIEW,
        FRAGMENT_FLASHCARD,
        FRAGMENT_GLOSSARY,
        ACTIVITY_VIEWPAGER_QUESTIONS,
        ACTIVITY_VIEWPAGER_QUESTIONS_REVIEW,
        ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS,
        ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS,
        ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY,
        ACTIVITY_VIEW_ASSESSMENT_SUMMARY,
        ACTIVITY_CUSTOM_ASSESSMENT
    }

    /**
     * The custom assessment builder is started for result 50, which BaseActivity.onActivityResult
     * handles, so the context must be an Activity for that destination.
     */
    public static void navigate(Context context, Destination destination, ContentItem asset1,
                                ArrayList assets, String query, boolean flag, int index, String title) {
        AppLog.debug("destination: %s, asset: %s, index: %d", destination, asset1, index);

        // Every value not listed here, that is each FRAGMENT_* one, falls through to
        // SingleFragmentActivity. A new ACTIVITY_* value must therefore be added to this switch,
        // or it opens the single-fragment host.
        Class<?> activityClass;
        switch (destination) {
            case ACTIVITY_VIEWPAGER_QUESTIONS:
            case ACTIVITY_VIEWPAGER_QUESTIONS_REVIEW:
            case ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS:
            case ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS:
            case ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY:
                activityClass = ViewPagerActivity.class;
                break;
            case ACTIVITY_VIEW_ASSESSMENT_SUMMARY:
                activityClass = AssessmentSummaryActivity.class;
                break;
            case ACTIVITY_CUSTOM_ASSESSMENT:
                activityClass = AssessmentBuilderActivity.class;
                break;
            default:
                activityClass = SingleFragmentActivity.class;
                break;
        }

        // All seven keys are always written, null or not, so the receiver always sees the same key
        // set. For example, the custom Start in AssessmentSummaryActivity passes null for the
        // asset, the list and the query. The enum goes in as Serializable and is cast back on the
        // reading side.
        Bundle args = new Bundle();
        args.putSerializable("args_destination", destination);
        args.putParcelable("args_asset_1", asset1);
        args.putParcelableArrayList("args_assets", assets);
        args.putString("args_query", query);
        args.putBoolean("args_boolean", flag);
        args.putInt("args_index", index);
        args.putString("args_title", title);

        Intent intent = new Intent(context, activityClass);
        intent.putExtra("args_intent_extra", args);

        // Only the builder destination expects a result. A Context that is not an Activity throws
        // ClassCastException at this cast.
        if (destination == Destination.ACTIVITY_CUSTOM_ASSESSMENT) {
            ((Activity) context).startActivityForResult(intent, 50);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Gives null for destinations that are not fragments.
     */
    public static Fragment createFragment(Destination destination, ContentItem item, ContentItem source,
                                          boolean flag, int index, String title) {
        AppLog.debug("destination: %s, item: %s, index: %d", destination, item, index);

        // The casts assume the item matches the destination; FRAGMENT_LESSON, for example, needs a
        // Lesson. A mismatched item throws ClassCastException, while a null item passes the cast.
        switch (destination) {
            case FRAGMENT_LESSON:
                return LessonFragment.newInstance((Lesson) item, index, title);
            case FRAGMENT_QUESTION:
            case FRAGMENT_QUESTION_REVIEW:
                // Only the question pages use the second item, and they cast it to Unit.
                return QuestionFragment.newInstance((Question) item, (Unit) source, destination, index);
            case FRAGMENT_FLASHCARD:
                return FlashcardFragment.newInstance((Flashcard) item, index);
            case FRAGMENT_GLOSSARY:
                return GlossaryFragment.newInstance((GlossaryTerm) item, index);
            default:
                return null;
        }
    }

    /**
     * The upgrade offer. Buying goes to the billing client, and an unpaid answer is reported with
     * a toast. The context must be an Activity.
     */
    public static void showUpgrade(final Context context) {
        AppLog.trace();

        // The Cancel button gets a null listener, so pressing it only dismisses the dialog. The
        // purchase call receives the same context cast to Activity when the positive button is
        // pressed.
        new AlertDialog.Builder(context)
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_message)
                .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.info("purchase premium");
                        BillingClient.purchase((Activity) context, "premium", new BillingClient.PurchaseListener() {
                            @Override
                            public void onPurchaseResult(boolean purchased) {
                                AppLog.debug("purchased: %b", purchased);
                                // A successful purchase shows no message here; the next Premium
                                // check picks up the new status.
                                if (!purchased) {
                                    Toast.makeText(context, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
