/*
 * Feeds a RecyclerView with a drill-down list of units. The list shows a detail row for the unit
 * opened last, the units of the current level, then section rows (lessons, practice, flashcards,
 * glossary) loaded from AppStore for that unit. The path list records the opened units from the
 * root down. Tapping a unit either pushes it or cuts the path back to it, and setItems then swaps
 * in that level's units and sections and redraws everything. Each row's lock state comes from the
 * root unit of the path, or from the row's own unit at the top level, together with the user's
 * premium status; one extra row is counted for ads and view type 1 is left to the superclass.
 */
package app.assessment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AppLog;
import app.res.AppStore;
import app.res.Formats;
import app.res.Navigator;
import app.res.Premium;

import io.seldatra.android.ui.PieChart;
import io.seldatra.calculus.R;

import java.util.ArrayList;
import java.util.List;

import app.study.FlashcardsFragment;
import app.study.QuestionFragment;

import app.model.Question;
import app.model.ContentItem;
import app.model.Lesson;
import app.model.Unit;

import app.chart.PieSlice;

public class UnitListAdapter2 extends AdAdapter {

    /**
     * Units of the level now shown: the root units at first, then the units AppStore returns for
     * the parent id chosen by the last unit tap.
     */
    private List units = new ArrayList<>();
    /**
     * Units opened so far, root first; empty at the top level. Its last element is shown as the
     * detail row, and its first element decides the premium lock for every row.
     */
    private List path = new ArrayList<>();
    /**
     * Section rows below the units; at the top level these are only lesson rows.
     */
    private List extras = new ArrayList<>();

    /**
     * Name of the last unit in path, or null at the top level; it is passed through
     * Formats.formatName as the title of the flashcard and glossary screens.
     */
    private String title;

    public UnitListAdapter2(Context context) {
        super(context);

        AppLog.trace();

        ArrayList<ListRow> lessonRows = new ArrayList<>();
        // Starts at the top level: lessons and units with parent id 0, an empty path and no title.
        ArrayList<Lesson> lessons = AppStore.getLessons(this.context, 0);
        for (final Lesson lesson : lessons) {
            // Anonymous ArrayList subclass holding just this lesson; kind 1 is a lesson row, with
            // count 1 and parent id 0 for a top-level row.
            ListRow row = new ListRow( 1, 1, 0, new ArrayList() { { add(lesson); } } );
            lessonRows.add(row);
        }

        setItems(AppStore.getUnits(this.context, 0), lessonRows, null);
    }

    /**
     * Draws a two-slice pie from a percentage, so the slices always sum to 100; for example, a
     * progress of 40 gives slices of 40 and 60.
     */
    private void bindPieChart(UnitViewHolder view, ContentItem item, float progress, boolean isClosed, int lockIcon) {
        AppLog.trace();

        ArrayList<PieSlice> list = new ArrayList<>();
        PieSlice firstSlice = new PieSlice();
        firstSlice.setPercentage(progress);
        list.add(firstSlice);
        PieSlice secondSlice = new PieSlice();
        secondSlice.setPercentage(100 - progress);
        list.add(secondSlice);

        // A finished item shows the check icon in place of the pie.
        if (progress == 100) {
            view.pieChart.setVisibility(View.GONE);
            view.checkIcon.setVisibility(View.VISIBLE);
        } else {
            view.pieChart.setVisibility(View.VISIBLE);
            view.checkIcon.setVisibility(View.GONE);
        }


        if (item instanceof Unit) {
            // An opened unit sits on a grey card, so its unfilled part uses card_light; other
            // units use light.
            if (path.contains(item)) {
                firstSlice.setColor(ContextCompat.getColor(context, R.color.button_blue_enabled)); // Progress
                secondSlice.setColor(ContextCompat.getColor(context, R.color.card_light)); // Background
                view.checkIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_blue));
            } else {
                firstSlice.setColor(ContextCompat.getColor(context, R.color.button_blue_enabled)); // Progress
                secondSlice.setColor(ContextCompat.getColor(context, R.color.light)); // Background
                view.checkIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_blue));
            }
        } else if (item instanceof Lesson) {
            // Lesson cards are blue, so lessons get the primary colour and the white check.
            firstSlice.setColor(ContextCompat.getColor(context, R.color.color_primary)); // Progress
            secondSlice.setColor(ContextCompat.getColor(context, R.color.light)); // Background
            view.checkIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white));
        }

        // Must run after the visibility choice above, because a locked row has to hide both pie
        // and check; done earlier, the 100% branch would show the check again.
        bindLockIcon(view, isClosed, lockIcon);

        view.pieChart.setCenterTextSize(0);
        view.pieChart.setPercentTextSize(0);
        view.pieChart.setAnimatedFlag(true);
        view.pieChart.setAnimatorDuration(400);
        view.pieChart.setStartAngle(270);
        view.pieChart.setPieData(list);
    }

    /**
     * Advances the flashcard filter kept in savedIcon's tag and redraws the heart and label for
     * the new filter: EVERYTHING goes to SAVED_ONLY, then UNSAVED_ONLY, then back to EVERYTHING.
     * The tag must be set before the call, because a switch on a null enum throws
     * NullPointerException; UnitViewHolder seeds it with UNSET.
     */
    private static void cycleSavedState(Context context, UnitViewHolder view) {
        AppLog.trace();

        FlashcardsFragment.SavedFilter state = (FlashcardsFragment.SavedFilter) view.savedIcon.getTag();

        AppLog.debug("state: %s", state);
        switch (state) {
            case SAVED_ONLY:

                // Next filter is unsaved-only, drawn as an outlined heart at high opacity.
                view.savedIcon.setAlpha(0.8f);
                view.savedIcon.setImageResource(R.drawable.ic_favorite_border_white);
                view.savedStatusText.setText(context.getString(R.string.flashcards_selected_unsaved));
                view.savedIcon.setTag(FlashcardsFragment.SavedFilter.UNSAVED_ONLY);
                break;

            // UNSET is seen only on a holder's first call, since no branch writes it back; it
            // reveals the filter views so that the first filter shown is EVERYTHING.
            case UNSET:

                view.savedIcon.setVisibility(View.VISIBLE);
                view.savedStatusText.setVisibility(View.VISIBLE);
                // first setup continues like the unsaved-only state

            case UNSAVED_ONLY:

                // A faint outline (alpha 0.2) marks the EVERYTHING filter.
                view.savedIcon.setAlpha(0.2f);
                view.savedIcon.setImageResource(R.drawable.ic_favorite_border_white);
                view.savedStatusText.setText(context.getString(R.string.flashcards_selected_all));
                view.savedIcon.setTag(FlashcardsFragment.SavedFilter.EVERYTHING);
                break;

            case EVERYTHING:

                // A filled heart marks the SAVED_ONLY filter.
                view.savedIcon.setAlpha(0.8f);
                view.savedIcon.setImageResource(R.drawable.ic_favorite_white);
                view.savedStatusText.setText(context.getString(R.string.flashcards_selected_saved));
                view.savedIcon.setTag(FlashcardsFragment.SavedFilter.SAVED_ONLY);
                break;
        }
    }

    /**
     * active means the row is locked: the given lock drawable replaces both pie and check. When
     * the row is not locked, only the lock icon is hidden, and the pie and check keep whatever
     * visibility the caller set.
     */
    private void bindLockIcon(UnitViewHolder view, boolean active, int icon) {

        if (active) {
            view.icon.setVisibility(View.VISIBLE);
            view.icon.setImageDrawable(ContextCompat.getDrawable(context, icon));
            view.pieChart.setVisibility(View.GONE);
            view.checkIcon.setVisibility(View.GONE);
        } else {
            view.icon.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppLog.debug("type: %s", viewType);

        // Type 1 is built by the superclass; every other type inflates the unit list item layout.
        if (viewType != 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_unit_list_item, parent, false);
            return new UnitViewHolder(context, view);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Replaces the current level's units, section rows and title, then redraws the whole list.
     * path is left as is, so callers update it first. Both lists must be non-null because their
     * sizes are read at once.
     */
    public void setItems(ArrayList units, ArrayList extras, String title) {
        this.units = units;
        this.extras = extras;
        this.title = title;

        AppLog.debug("unitSize: %d, extraSize: %d", units.size(), extras.size());

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 3 units, a non-empty path and 2 section rows give 3 + 1 + 2 + 1 = 7.
        return units.size()                         // units
            + (path.size() == 0 ? 0 : 1)            // unit detail
            + extras.size()                         // sections
            + 1                                     // ads
        ;
    }

    /**
     * Maps a position to the detail unit, a unit or a section row, works out its lock state and
     * styles the card; holders are recycled, so the parts only some rows use are reset on each
     * bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) != 1) {

            // strip ad slot
            final int index = position - 1;

            final UnitViewHolder view = (UnitViewHolder)holder;

            // After the ad slot the order is detail row, units, then sections. With a path of 2, 3
            // units and 2 sections, position 1 gives index 0, the last unit in path. Position 3
            // gives units[1], and position 5 gives index 4, which minus 1 for the detail row and
            // minus 3 units is extras[0].
            int unitOffset = (path.size() == 0 ? 0 : 1);
            Object object;
            if (unitOffset > index) {
                object = path.get(path.size() - 1);
            } else {
                int indexWithoutDetail = index - unitOffset;

                int unitSize = units.size();
                if (unitSize > indexWithoutDetail) {
                    object = units.get(indexWithoutDetail);
                } else {
                    object = extras.get(indexWithoutDetail - unitSize);
                }
            }

            final boolean closed;
            {
                // Inside a unit, the root unit of the path decides the lock for every row; at the
                // top level only unit rows can be locked, so top-level lesson rows never are.
                Unit blocker = null;
                if (path.size() > 0) {
                    blocker = (Unit)path.get(0);
                } else if (object instanceof Unit) {
                    blocker = (Unit)object;
                }

                // Locked when that unit is premium and the user lacks premium access.
                closed = blocker != null && blocker.premium && !Premium.getInstance().isPremium(context);

            }

            // A recycled holder may still show the toolbar, count or arrow of a flashcard,
            // practice or opened row, so these are hidden before each row sets its own.
            view.card.setTag(object);
            view.toolbar.setVisibility(View.GONE);
            view.extraInfo.setVisibility(View.GONE);
            view.arrow.setVisibility(View.GONE);

            view.nameText.setTypeface(null, Typeface.BOLD);
            view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_light));
            View.OnClickListener onClick;

            if (object instanceof Unit) {
                final Unit unit = (Unit)object;
                // Opened units, the detail row among them, get a grey card, an arrow and light
                // text.
                final boolean selected = path.contains(unit);

                if (selected) {
                    view.arrow.setVisibility(View.VISIBLE);
                    view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
                    view.nameText.setTextColor(ContextCompat.getColor(context, R.color.card_light));
                } else {
                    view.arrow.setVisibility(View.GONE);
                    view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_light));
                    view.nameText.setTextColor(ContextCompat.getColor(context, R.color.dark));
                }

                view.nameText.setText(unit.name);
                view.progressHolder.setVisibility(View.VISIBLE);
                // Selected units sit on grey and take the white lock; the others take the blue
                // one.
                bindPieChart(view, unit, AppStore.getProgress(context, unit.id), closed, selected ? R.drawable.ic_lock_white : R.drawable.ic_lock_blue);

                // path is read when the tap happens, not at bind time, so the listener acts on the
                // current drill-down state.
                onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an opened unit goes back to it: path is cut to the units above
                        // it. parentId becomes that unit's own parentId, or stays 0 (top level)
                        // for the root. For example, with path [A, B, C] a tap on B leaves [A] and
                        // loads the units under B.parentId, and a tap on A empties the path.
                        long parentId = 0;
                        if (path.contains(unit)) {
                            int index = path.indexOf(unit);
                            if (index > 0) {
                                Unit clickedUnit = (Unit) path.get(index);
                                parentId = clickedUnit.parentId;
                            }
                            path = path.subList(0, index);
                        } else {
                            // A unit not yet opened is pushed, and its children and sections are
                            // loaded.
                            parentId = unit.id;
                            path.add(unit);
                        }

                        ArrayList<Unit> childUnits = AppStore.getUnits(context, parentId);

                        ArrayList<ListRow> extras = new ArrayList<>();

                        // The top level lists only lessons. Inside a unit, lessons come first,
                        // then practice, flashcards and glossary rows, each added only when it has
                        // items.
                        if (parentId == 0) {

                            ArrayList<Lesson> lessons = AppStore.getLessons(context, 0);
                            for (final Lesson lesson : lessons) {
                                ListRow row = new ListRow( 1, 1, 0, new ArrayList() { { add(lesson); } } );
                                extras.add(row);
                            }

                        } else {

                            ArrayList<Lesson> lessons = AppStore.getLessons(context, parentId);
                            for (final Lesson lesson : lessons) {
                                ListRow row = new ListRow( 1, 1, parentId, new ArrayList() { { add(lesson); } } );
                                extras.add(row);
                            }

                            ArrayList<Question> answers = AppStore.getQuestions(context, parentId);
                            int answerSize = answers.size();
                            if (answerSize > 0) {
                                ArrayList<Question> answerItems = new ArrayList<>();
                                answerItems.addAll(answers);
                                ListRow practiceRow = new ListRow( 2, answerSize, parentId, answerItems);
                                extras.add(practiceRow);
                            }

                            // Counted with the EVERYTHING filter, so the row appears whenever the
                            // unit has any flashcards, whatever filter the card later shows.
                            ArrayList flashcards = AppStore.getFlashcards(context, parentId, FlashcardsFragment.SavedFilter.EVERYTHING);
                            int flashcardSize = flashcards.size();
                            if (flashcardSize > 0) {
                                ArrayList flashcardItems = new ArrayList<>();
                                flashcardItems.addAll(flashcards);
                                ListRow flashcardRow = new ListRow( 4, flashcardSize, parentId, flashcardItems);
                                extras.add(flashcardRow);
                            }

                            ArrayList glossaries = AppStore.getGlossary(context, parentId);
                            int glossarySize = glossaries.size();
                            if (glossarySize > 0) {
                                ArrayList glossaryItems = new ArrayList<>();
                                glossaryItems.addAll(glossaries);
                                ListRow glossaryRow = new ListRow( 3, glossarySize, parentId, glossaryItems);
                                extras.add(glossaryRow);
                            }

                        }
                        // The name of the unit now last in the path becomes the title passed to
                        // the flashcard and glossary screens.
                        setItems(childUnits, extras, path.isEmpty() ? null : ((Unit) path.get(path.size() - 1)).name);
                    }
                };

            } else if (object instanceof ListRow) {
                final ListRow row = (ListRow)object;

                // Practice and flashcard rows attach their own listener and return early; glossary
                // and lesson rows set onClick and break out to the shared setOnClickListener at
                // the end.
                switch (row.kind) {

                    // practice
                    case 2: {

                        view.nameText.setText(context.getString(R.string.section_practice));
                        view.extraInfo.setVisibility(View.VISIBLE);
                        view.extraInfo.setText("(" + row.count + ")");
                        view.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.grey));
                        view.nameText.setTextColor(ContextCompat.getColor(context, R.color.dark));
                        view.progressHolder.setVisibility(View.VISIBLE);

                        view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light));
                        view.checkIcon.setVisibility(View.GONE);

                        // Stats are reloaded from AppStore on each bind rather than taken from
                        // row.items, so they include answers given since the row was built.
                        final Unit assessment = AppStore.getUnit(context, row.parentId);
                        ArrayList<Question> answers = AppStore.getQuestions(context, assessment.id);
                        ArrayList<PieSlice> list = new ArrayList<>();

                        long totalTime = 0;
                        int correctSize = 0;
                        int incorrectSize = 0;
                        // answer state 5 is correct, 6 is incorrect
                        for (Question answer : answers) {
                            // Only answered questions add to the score and the total time; any
                            // other state is skipped by continue.
                            if (QuestionFragment.CORRECT == answer.answer_state_state) {
                                correctSize++;
                            } else if (QuestionFragment.WRONG == answer.answer_state_state) {
                                incorrectSize++;
                            } else {
                                continue;
                            }
                            totalTime += answer.state_time;
                        }

                        int answerSize = correctSize + incorrectSize;
                        boolean hasProgress = answerSize > 0;
                        AppLog.debug("hasProgress: %b", hasProgress);

                        float correctPercent = 0;
                        if (hasProgress) {
                            long averageTime = totalTime / answerSize;

                            // For example, 3 correct out of 4 answered gives 100 / 4 * 3 = 75, so
                            // the slices are 75 correct and 25 incorrect.
                            correctPercent = 100f / (float)answerSize * correctSize;
                            AppLog.debug("percentCorrect: %s", correctPercent);

                            // % correct
                            PieSlice firstSlice = new PieSlice();
                            firstSlice.setPercentage(correctPercent);
                            firstSlice.setColor(ContextCompat.getColor(context, R.color.correct));
                            list.add(firstSlice);

                            // incorrect
                            PieSlice secondSlice = new PieSlice();
                            secondSlice.setPercentage(100 - correctPercent);
                            secondSlice.setColor(ContextCompat.getColor(context, R.color.incorrect));
                            list.add(secondSlice);
                        } else {
                            // With nothing answered the pie is one full grey slice.
                            PieSlice firstSlice = new PieSlice();
                            firstSlice.setPercentage(100);
                            firstSlice.setColor(ContextCompat.getColor(context, R.color.grey));
                            list.add(firstSlice);
                        }

                        view.extraInfo.setVisibility(View.VISIBLE);
                        view.progressHolder.setVisibility(View.VISIBLE);
                        view.icon.setVisibility(View.GONE);
                        // Replaces the count set above. The bracketed figure is every question in
                        // the unit, answered or not, and the percent and time part stays empty
                        // until something is answered.
                        view.extraInfo.setText((hasProgress ? (Math.round(correctPercent) + "% - " + Formats.formatTime(totalTime)) : "") + "   (" + answers.size() + ")");
                        view.pieChart.setVisibility(View.VISIBLE);
                        view.pieChart.setCenterTextSize(0);
                        view.pieChart.setPercentTextSize(0);
                        view.pieChart.setAnimatedFlag(true);
                        view.pieChart.setAnimatorDuration(400);
                        view.pieChart.setStartAngle(270);
                        view.pieChart.setPieData(list);

                        // A locked practice row swaps the whole progress area for the blue lock.
                        if (closed) {
                            view.progressHolder.setVisibility(View.GONE);
                            view.icon.setVisibility(View.VISIBLE);
                            view.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_blue));
                        } else {
                            view.progressHolder.setVisibility(View.VISIBLE);
                        }

                        view.card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (closed) {
                                    Navigator.showUpgrade(context);
                                } else {
                                    Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEW_ASSESSMENT_SUMMARY, assessment, null, null, true, 0, assessment.name);
                                }
                            }
                        });

                        // Returns so that the shared listener step at the end does not replace
                        // this listener.
                        return;
                    }

                    // flashcards
                    case 4: {

                        // The tag holds the filter shown on this holder, so both the count and the
                        // screen opened follow the user's choice.
                        final FlashcardsFragment.SavedFilter filter = (FlashcardsFragment.SavedFilter) view.savedIcon.getTag();
                        AppLog.debug("Setting up flashcard item (%d, status: %s)", index, filter);

                        view.toolbar.setVisibility(View.VISIBLE);
                        // Advances the filter on the tag and rebinds this position, which rereads
                        // the tag and recounts.
                        view.toolbar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cycleSavedState(context, view);
                                notifyItemChanged(position, filter);
                            }
                        });

                        // A parent id of 0 counts flashcards across all units; otherwise only this
                        // unit's flashcards are counted, under the current filter.
                        int size = row.parentId == 0 ? AppStore.countFlashcards(context, filter) : AppStore.countFlashcards(context, row.parentId, filter);
                        AppLog.debug("assetView.size: %d, states: %d", row.count, size);
                        view.nameText.setText(context.getString(R.string.section_flashcards));
                        view.extraInfo.setVisibility(View.VISIBLE);
                        view.extraInfo.setText("(" + size + ")");
                        view.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.grey));
                        view.nameText.setTextColor(ContextCompat.getColor(context, R.color.dark));

                        view.icon.setVisibility(View.VISIBLE);
                        view.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_flashcards_dark));
                        view.progressHolder.setVisibility(View.GONE);
                        view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light));

                        if (closed) {
                            view.icon.setVisibility(View.VISIBLE);
                            view.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_blue));
                        }

                        view.card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (closed) {
                                    Navigator.showUpgrade(context);
                                } else if (size == 0) {
                                    Toast.makeText(context, R.string.no_flashcards_available, Toast.LENGTH_LONG).show();
                                } else {
                                    // Flashcards are fetched again at tap time with the filter
                                    // read at bind time.
                                    Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS, null, AppStore.getFlashcards(context, row.parentId, filter), null, false, 0, Formats.formatName(title));
                                }
                            }
                        });

                        return;
                    }

                    // glossary
                    case 3: {

                        view.nameText.setText(context.getString(R.string.section_glossary));
                        view.extraInfo.setVisibility(View.VISIBLE);
                        // The glossary count is the one fixed when the row was built.
                        view.extraInfo.setText("(" + row.count + ")");
                        view.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.grey));
                        view.nameText.setTextColor(ContextCompat.getColor(context, R.color.dark));

                        view.icon.setVisibility(View.VISIBLE);
                        view.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_glossary_dark));
                        view.progressHolder.setVisibility(View.GONE);
                        view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light));

                        if (closed) {
                            view.icon.setVisibility(View.VISIBLE);
                            view.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_blue));
                        }

                        onClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (closed) {
                                    Navigator.showUpgrade(context);
                                } else {
                                    // Passes the glossary items gathered when the row was built.
                                    Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEWPAGER_GLOSSARIES_ASSETS, null, row.items, null, false, 0, Formats.formatName(title));
                                }
                            }
                        };

                        break;
                    }

                    // lesson
                    case 1: {

                        // Lesson rows hold their single lesson as item 0.
                        final Lesson lesson = (Lesson) row.items.get(0);
                        view.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.button_blue_enabled));
                        view.nameText.setTextColor(ContextCompat.getColor(context, R.color.card_light));

                        // At the top level a lesson shows its own name and a study icon without
                        // progress. Inside a unit it takes the generic label and a progress pie
                        // with the white lock, which suits the blue card.
                        if (path.size() == 0) {
                            view.nameText.setText(lesson.name);
                            view.icon.setVisibility(View.VISIBLE);
                            view.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_study_white));
                            view.progressHolder.setVisibility(View.GONE);
                        } else {
                            view.nameText.setText(context.getString(R.string.lesson));
                            view.icon.setVisibility(View.GONE);
                            view.progressHolder.setVisibility(View.VISIBLE);
                            bindPieChart(view, lesson, AppStore.getLessonProgress(context, lesson.id), closed, R.drawable.ic_lock_white);
                        }

                        // The listener gets this adapter, for its context, and the lock state
                        // worked out above.
                        onClick = new LessonClickListener(this, closed, lesson);
                        break;
                    }
                    
                    default:
                        // Unknown kinds return without setting text or attaching a listener.
                        return;
                }
            } else {
                // Objects that are neither a Unit nor a ListRow get no binding.
                return;
            }

            // Reached only by unit, glossary and lesson rows.
            view.card.setOnClickListener(onClick);
        } else {
            // Type 1 rows are bound by the superclass.
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Holds the views of one unit list item; the flashcard filter controls are set up once here
     * and afterwards change only through toolbar taps.
     */
    public static class UnitViewHolder extends RecyclerView.ViewHolder {
        public CardView card;

        public View progressHolder;
        public ImageView checkIcon;
        public PieChart pieChart;
        public TextView nameText;
        public ImageView icon;

        public TextView extraInfo;

        // flashcards is a special case
        public View toolbar;
        public TextView savedStatusText;
        public ImageView savedIcon;

        public ImageView arrow;

        public UnitViewHolder(Context context, View itemView) {
            super(itemView);
            AppLog.trace();

            card = itemView.findViewById(R.id.card_view);

            progressHolder = itemView.findViewById(R.id.progress_holder);
            pieChart = itemView.findViewById(R.id.chart_progress);
            checkIcon = itemView.findViewById(R.id.chart_check);
            nameText = itemView.findViewById(R.id.text_name);
            icon = itemView.findViewById(R.id.icon);

            extraInfo = itemView.findViewById(R.id.extra_info);

            // flashcards is a special case
            toolbar = itemView.findViewById(R.id.view_toolbar);
            savedStatusText = itemView.findViewById(R.id.saved_status_text);
            savedIcon = itemView.findViewById(R.id.icon_saved);
            savedIcon.setTag(FlashcardsFragment.SavedFilter.UNSET);
            // Must come after the savedStatusText and savedIcon lookups, which cycleSavedState
            // uses; starting from UNSET, this first call shows both views and sets the filter to
            // EVERYTHING.
            cycleSavedState(context, this);

            arrow = itemView.findViewById(R.id.arrow);
        }
    }

    /**
     * One section row. kind is 1 for lesson, 2 for practice, 3 for glossary or 4 for flashcards,
     * as the bind switch reads it; count is the number of items, and parentId is the unit they
     * belong to, or 0 at the top level.
     */
    private class ListRow {
        public int kind;
        public int count;
        public long parentId;
        public ArrayList items = new ArrayList<>();

        public ListRow(int kind, int count, long parentId, ArrayList items) {
            this.kind = kind;
            this.count = count;
            this.parentId = parentId;
            this.items = items;
        }
    }
}
