/*
 * Shows one summary row per unit, with answer statistics drawn as a pie chart, for one level of
 * the unit tree at a time. loadUnits replaces the shared units list with the units under a given
 * parent that have questions. The list is headed by that parent itself or, at the top level, by a
 * custom-assessment row. A tap either moves between levels by calling loadUnits again, opens the
 * upgrade screen for a locked unit, or navigates to that unit's assessment summary. View type 1 is
 * created and bound by the AdAdapter superclass; every other position is a unit row read one index
 * back.
 */
package app.assessment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import app.study.QuestionFragment;

import app.model.Question;
import app.model.Setting;
import app.model.Unit;
import app.chart.PieSlice;

public class UnitSummaryAdapter extends AdAdapter {

    /**
     * Rows for the current level, with the header unit at index 0; replaced wholesale by
     * loadUnits.
     */
    private List units = new ArrayList<>();
    /**
     * Unit whose children are shown, or null at the top level; compared by identity to find the
     * header row.
     */
    private Unit parentUnit;
    /**
     * From the unit_levels setting; only at 3 does tapping a top-level unit drill into its
     * children.
     */
    private int levels;

    /**
     * Views of one summary row, looked up from the shared unit list-item layout.
     */
    public static class SummaryHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView extraInfo;
        public ImageView icon;
        public PieChart chart;
        public ImageView checkIcon;
        public View progressHolder;
        public CardView card;
        public ImageView arrow;

        public SummaryHolder(Context context, View view) {
            super(view);
            card = view.findViewById(R.id.card_view);
            progressHolder = view.findViewById(R.id.progress_holder);
            chart = view.findViewById(R.id.chart_progress);
            checkIcon = view.findViewById(R.id.chart_check);
            title = view.findViewById(R.id.text_name);
            icon = view.findViewById(R.id.icon);
            extraInfo = view.findViewById(R.id.extra_info);
            arrow = view.findViewById(R.id.arrow);
        }
    }

    public UnitSummaryAdapter(Context context) {
        super(context);
        AppLog.trace();

        levels = 2;
        Setting setting = AppStore.getSetting(context, "unit_levels");
        if (setting != null) {
            levels = Integer.parseInt(setting.content);
        }
        AppLog.debug("levels: %d", levels);

        loadUnits(null);
    }

    /**
     * Switches the list to the children of parentUnit, or to the top level when it is null, and
     * rebinds everything.
     */
    private void loadUnits(Unit parentUnit) {
        AppLog.debug("parentUnitId: %s", parentUnit);

        this.parentUnit = parentUnit;

        units = new ArrayList<>();
        ArrayList<Unit> tempUnits = AppStore.getUnits(context, parentUnit != null ? parentUnit.id : 0);
        for (Unit tempUnit : tempUnits) {
            AppLog.debug("Loading unit: %s", tempUnit.name);
            // Units without questions are not listed.
            if (AppStore.getQuestionCount(context, tempUnit.id) > 0) {
                units.add(tempUnit);
            }
        }
        // First item: the parent unit, or the custom assessment at the top level.
        Unit temp = parentUnit != null ? parentUnit : new Unit();
        if (parentUnit == null) {
            temp.name = context.getString(R.string.custom_assessment);
        }
        units.add(0, temp);

        notifyDataSetChanged();
    }

    private void bindSummary(SummaryHolder holder, Unit unit, boolean premiumLocked, boolean parent) {
        AppLog.trace();

        // A row with id 0 summarises the assessment questions; every other row summarises the
        // questions of its own unit.
        ArrayList<Question> answers = new ArrayList<>();
        if (unit.id == 0) {
            answers.addAll(AppStore.getAssessmentQuestions(context));
        } else {
            // Questions linked to the unit.
            answers.addAll(AppStore.getQuestions(context, unit.id));
        }
        int wrongCount = 0;
        int correctCount = 0;
        long totalTime = 0;
        // Only answers in the CORRECT or WRONG state are counted and timed; any other state is
        // skipped before its time is added.
        for (Question answer : answers) {
            if (QuestionFragment.CORRECT == answer.answer_state_state) {
                correctCount++;
            } else if (QuestionFragment.WRONG == answer.answer_state_state) {
                wrongCount++;
            } else {
                continue;
            }
            totalTime += answer.state_time;
        }

        ArrayList<PieSlice> slices = new ArrayList<>();
        PieSlice slice;
        float percentCorrect = 0;
        int allCount = wrongCount + correctCount;
        boolean answersExist = allCount > 0;
        long timePerQuestion = 0;
        if (answersExist) {
            timePerQuestion = (totalTime / allCount);
            // Share of answered questions that were correct: 3 correct and 1 wrong give (100 / 4)
            // * 3 = 75.
            percentCorrect = (100f / allCount) * correctCount;
            AppLog.debug("percentCorrect: %s", percentCorrect);

            // Header rows sit on a dark card, so their remainder slice uses the light color; unit
            // rows show the remainder in the incorrect color.
            if (unit.id == 0 || unit == parentUnit) {
                slice = new PieSlice();
                slice.setPercentage(percentCorrect);
                slice.setColor(ContextCompat.getColor(context, R.color.correct));
                slices.add(slice);

                slice = new PieSlice();
                slice.setPercentage(100f - percentCorrect);
                slice.setColor(ContextCompat.getColor(context, R.color.light));
                slices.add(slice);
            } else {
                slice = new PieSlice();
                slice.setPercentage(percentCorrect);
                slice.setColor(ContextCompat.getColor(context, R.color.correct));
                slices.add(slice);

                slice = new PieSlice();
                slice.setPercentage(100f - percentCorrect);
                slice.setColor(ContextCompat.getColor(context, R.color.incorrect));
                slices.add(slice);
            }
        } else {
            // With nothing answered the chart is a single full slice, light on header rows and
            // grey on unit rows.
            if (unit.id == 0) {
                slice = new PieSlice();
                slice.setPercentage(100f);
                slice.setColor(ContextCompat.getColor(context, R.color.light));
            } else {
                slice = new PieSlice();
                slice.setPercentage(100f);

                slice.setColor(ContextCompat.getColor(context, unit == parentUnit ? R.color.light : R.color.grey));
            }
            slices.add(slice);
        }

        holder.extraInfo.setVisibility(View.VISIBLE);
        // A locked row shows a lock in place of the chart, white on dark header cards and blue on
        // light unit cards, plus only the question count.
        if (premiumLocked) {
            holder.icon.setVisibility(View.VISIBLE);
            if (unit.id == 0 || unit == parentUnit) {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_white));
            } else {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_blue));
            }
            holder.extraInfo.setText("(" + answers.size() + ")");
            holder.chart.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.GONE);
        } else {
            holder.chart.setVisibility(View.VISIBLE);

            // Rows that open another level, the header row or a top-level unit when there are
            // three levels, show a quiz icon and the question count instead of statistics.
            if (parent || (levels == 3 && parentUnit == null && unit.id != 0)) {
                holder.extraInfo.setText("(" + answers.size() + ")");
                holder.progressHolder.setVisibility(View.GONE);

                holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                        parent ? R.drawable.ic_quiz_white : R.drawable.ic_quiz_dark));
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                // With answers this reads the rounded percentage, a dash and the formatted total
                // time, followed by the count, such as "75% - " plus the time and "   (4)";
                // without answers only the count appears.
                String info = answersExist ? Math.round(percentCorrect) + "% - " + Formats.formatTime(totalTime) : "";
                holder.extraInfo.setText(info + "   (" + answers.size() + ")");
                holder.progressHolder.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
            }
        }
        holder.title.setText(Formats.formatName(unit.name));

        // Chart text is turned off, and the pie is drawn animated over 400 ms from a start angle
        // of 270.
        holder.chart.setCenterTextSize(0);
        holder.chart.setPercentTextSize(0);
        holder.chart.setAnimatedFlag(true);
        holder.chart.setAnimatorDuration(400);
        holder.chart.setStartAngle(270f);
        holder.chart.setPieData(slices);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppLog.debug("type: %s", viewType);

        // Type 1 belongs to the superclass; every other type is a unit summary row.
        if (viewType != 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_unit_list_item, parent, false);
            return new SummaryHolder(context, view);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public int getItemCount() {
        // One position more than the units list holds; onBindViewHolder reads unit rows at
        // position - 1.
        return units.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppLog.debug("position: %d", position);

        if (getItemViewType(position) != 1) {
            // List indices are one behind the adapter positions.
            position--;

            final SummaryHolder summaryHolder = (SummaryHolder)holder;

            final Unit unit = (Unit)units.get(position);
            final int index = position;

            // The header row is the current parent unit itself, found by identity.
            boolean parent = parentUnit == unit;
            boolean premiumUnit = unit.premium && !Premium.getInstance().isPremium(context);
            // Inside a parent, locking follows the parent's premium flag; at the top level each
            // unit's own flag decides.
            boolean premiumLocked = parentUnit != null ? parentUnit.premium : premiumUnit;
            AppLog.debug("parent: %b", parent);

            // A premium user unlocks every row.
            premiumLocked = premiumLocked && !Premium.getInstance().isPremium(context);

            // Child units get a light card; the parent and the custom assessment a dark one.
            if (unit.id != 0 && !parent) {
                summaryHolder.extraInfo.setVisibility(View.VISIBLE);
                summaryHolder.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.grey));
                summaryHolder.title.setAllCaps(false);
                summaryHolder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_light));
                summaryHolder.title.setTextColor(ContextCompat.getColor(context, R.color.dark));
                summaryHolder.arrow.setVisibility(View.GONE);
            } else {
                summaryHolder.extraInfo.setVisibility(View.VISIBLE);
                summaryHolder.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.light));
                summaryHolder.title.setAllCaps(unit.id == 0);
                summaryHolder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
                summaryHolder.title.setTextColor(ContextCompat.getColor(context, R.color.card_light));
                summaryHolder.arrow.setVisibility(parent ? View.VISIBLE : View.GONE);
            }

            bindSummary(summaryHolder, unit, premiumLocked, parent);

            // Captured at bind time for the click listener below.
            final boolean finalPremiumLocked = premiumLocked;
            summaryHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The unit is fetched again from the current list when tapped, using the index
                    // captured at bind time.
                    Unit unit = (Unit)units.get(index);
                    // Tapping a level's header row returns to the top level; at three levels,
                    // tapping a top-level unit loads its children.
                    if (parentUnit == unit) {
                        loadUnits(null);
                    } else if (levels == 3 && parentUnit == null && unit.id != 0) {
                        loadUnits(unit);
                    } else {
                        if (finalPremiumLocked) {
                            Navigator.showUpgrade(context);
                        } else {
                            // Opens the assessment summary for this unit, passing whether it has
                            // an id above 0, its row index and its displayed title.
                            Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEW_ASSESSMENT_SUMMARY, unit, null, null, unit.id > 0, index, (String)summaryHolder.title.getText());
                        }
                    }
                }
            });
        } else {
            // Other view types are bound by the superclass with the unshifted position.
            super.onBindViewHolder(holder, position);
        }
    }

}
