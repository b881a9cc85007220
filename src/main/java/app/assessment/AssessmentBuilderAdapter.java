/*
 * Builds the list a user picks an assessment from: a header row whose seek bar sets how many
 * questions to draw, one row per unit that has questions, and a footer row with a start button.
 * When the unit_levels setting exceeds 2, a unit's children appear under it while it is expanded.
 * The constructor loads units and question counts from AppStore and selects every unit the user
 * may use. Card, expand-overlay and start-button clicks all come back to onClick. The shared units
 * list holds a synthetic all-questions row at index 0, and adapter positions map onto it through a
 * flattened walk offset by the header.
 */
package app.assessment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AppLog;
import app.res.AppStore;
import app.res.Formats;
import app.res.Premium;

import io.seldatra.calculus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.model.Question;
import app.model.Setting;
import app.model.Unit;

public class AssessmentBuilderAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Depth of the unit tree from the unit_levels setting; child units are only loaded when it is
     * above 2.
     */
    private int levels;
    private int totalQuestions;
    /**
     * Upper bound on how many questions startAssessment draws; the header seek bar changes it
     * between 0 and 60, and 0 disables the start button.
     */
    private int maxQuestions = 30;
    /**
     * Top-level rows in display order, with the synthetic all-questions row inserted at index 0;
     * children live in each unit's childUnits and only occupy positions while their parent is
     * expanded.
     */
    private ArrayList<Unit> units = new ArrayList<>();

    /**
     * Views owned by the footer and header holders, assigned when those holders are created and
     * null until then, which is why updateHeader checks them.
     */
    private Button startButton;
    private TextView countText;

    private LayoutInflater inflater;
    private Context context;

    public AssessmentBuilderAdapter(Context context) {
        AppLog.trace();
        this.context = context;
        inflater = LayoutInflater.from(context);

        // A default of 2 means no child units are loaded unless the setting says otherwise.
        levels = 2;
        Setting setting = AppStore.getSetting(this.context, "unit_levels");
        if (setting != null) {
            levels = Integer.parseInt(setting.content);
        }
        AppLog.debug("levels: %d", levels);

        // Parent id 0 fetches the top-level units.
        ArrayList<Unit> tempUnits = AppStore.getUnits(context, 0);
        for (Unit unit : tempUnits) {
            AppLog.debug("Loading unit: %s", unit.name);

            unit.questionCount = AppStore.getQuestionCount(this.context, unit.id);
            AppLog.debug("questionCount: %d", unit.questionCount);
            // Locked premium units start unselected, so they add nothing to the count or to the
            // drawn questions.
            if (!unit.premium || Premium.getInstance().isPremium(this.context)) {
                unit.selected = true;
            }
            // Units with no questions are dropped entirely, along with their children.
            if (unit.questionCount > 0) {
                if (levels > 2) {
                    ArrayList<Unit> childUnits = AppStore.getUnits(this.context, unit.id);
                    AppLog.debug("childUnits: %s", childUnits.size());
                    for (Unit childUnit : childUnits) {
                        // Children inherit the parent's premium flag, so locking is decided per
                        // top-level unit.
                        childUnit.premium = unit.premium;
                        childUnit.questionCount = AppStore.getQuestionCount(this.context, childUnit.id);
                        AppLog.debug("childQuestionCount: %d", childUnit.questionCount);
                        if (childUnit.questionCount > 0) {
                            unit.childUnits.add(childUnit);
                            if (!unit.premium || Premium.getInstance().isPremium(this.context)) {
                                childUnit.selected = true;
                            }
                        }
                    }
                }
                units.add(unit);
            }
        }

        // Total across all units, shown as the denominator in the all-questions label.
        totalQuestions = AppStore.getQuestionCount(this.context);
        AppLog.debug("totalQuestions: %d", totalQuestions);

        // First item.
        Unit unit = new Unit();
        // Counted before the row is inserted; the rest of the adapter recognises this row by
        // unit.id == 0 and skips or special-cases it.
        unit.name = context.getString(R.string.all_questions_x_selected_of_x, countSelectedQuestions(), totalQuestions);
        unit.selected = true;
        units.add(0, unit);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        if (position == getItemCount() - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        int count = 2;
        for (Unit unit : units) {
            count += unit.expanded ? (1 + unit.childUnits.size()) : 1;
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new HeaderHolder(inflater.inflate(R.layout.view_assessment_builder_header, parent, false));
            case 1:
                return new UnitHolder(inflater.inflate(R.layout.view_unit_list_item, parent, false));
            case 2:
                return new FooterHolder(inflater.inflate(R.layout.view_assessment_builder_footer, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders configure themselves when created, so only unit rows are bound
        // here; position - 1 removes the header before the flattened lookup.
        if (getItemViewType(position) == 1) {
            bindUnit((UnitHolder) holder, getUnitAt(position - 1));
        }
    }

    @Override
    public void onClick(View view) {
        AppLog.trace();

        // Card and overlay views carry their Unit as a tag set in bindUnit.
        switch (view.getId()) {
            case R.id.button_start:
                startAssessment();
                break;
            case R.id.card_view:
                toggleSelection((Unit) view.getTag());
                // Refreshes the start button and the all-questions label after the selection
                // changes.
                updateHeader(true);
                break;
            case R.id.right_overlay:
                toggleExpanded((Unit) view.getTag()); break;
        }
    }

    /**
     * Fills one unit row; every visibility and color is set in both branches so a recycled view
     * keeps nothing from the unit it showed before.
     */
    private void bindUnit(UnitHolder holder, Unit unit) {
        holder.title.setText(Formats.formatName(unit.name));

        // Locked premium units show a lock instead of a checkbox; toggleSelection ignores taps on
        // them.
        if (unit.premium && !Premium.getInstance().isPremium(context)) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(unit.selected);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lock_blue));
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(unit.selected);
            holder.icon.setVisibility(View.GONE);
        }

        // Three card styles: the all-questions row, a top-level unit and a child unit.
        if (unit.id == 0) {
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.card_light));
        } else if (isTopLevel(unit)) {
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_light));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.dark));
        } else {
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.light));
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.grey));
        }

        holder.extraInfo.setText("(" + unit.questionCount + ")");

        holder.arrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_menu_up_grey));
        // The up arrow is turned 180 degrees while the unit is expanded.
        holder.arrow.setRotation(unit.expanded ? 180 : 0);
        // The arrow and the expand overlay only appear when there are children to reveal.
        holder.arrow.setVisibility(unit.childUnits.isEmpty() ? View.GONE : View.VISIBLE);
        holder.rightOverlay.setVisibility(unit.childUnits.isEmpty() ? View.GONE : View.VISIBLE);
        // These tags are how onClick finds the Unit behind a tapped view.
        holder.rightOverlay.setTag(unit);

        holder.card.setTag(unit);
    }

    /**
     * Maps a position in the flattened list (adapter position minus the header) to its Unit.
     * Example: with units [all, A expanded with 2 children, B], positions 0 and 1 give all and A,
     * curPos then becomes 2 and tempCurPos 4, so positions 2 and 3 give A's children and 4 gives
     * B. Returns null past the end.
     */
    private Unit getUnitAt(int position) {
        int curPos = 0;

        for (Unit unit : units) {
            if (curPos == position) {
                return unit;
            }
            curPos++;
            if (unit.expanded) {
                int tempCurPos = curPos + unit.childUnits.size();
                if (tempCurPos > position) {
                    return unit.childUnits.get(position - curPos);
                }
                curPos = tempCurPos;
            }
        }

        return null;
    }

    /**
     * Inverse of getUnitAt: the flattened index of a unit found by identity, counting children
     * only under expanded parents. A unit not shown, such as a child of a collapsed parent, yields
     * 0, the same as the all-questions row.
     */
    private int indexOfUnit(Unit unit) {
        int curIndex = 0;
        for (Unit parentUnit : units) {
            if (unit == parentUnit) {
                return curIndex;
            }
            curIndex++;
            if (parentUnit.expanded) {
                for (Unit childUnit : parentUnit.childUnits) {
                    if (unit == childUnit) {
                        return curIndex;
                    }
                    curIndex++;
                }
            }
        }

        return 0;
    }

    private boolean isTopLevel(Unit unit) {
        // A parentId of 0 marks a top-level unit.
        return unit.parentId == 0;
    }

    /**
     * Flips a unit's selection and keeps related rows consistent: the all-questions row drives
     * every unlocked unit, a top-level unit drives its children, and a child updates its parent.
     */
    private void toggleSelection(Unit unit) {
        AppLog.trace();

        if (unit.premium && !Premium.getInstance().isPremium(context)) {
            return;
        }

        if (unit.id == 0) {
            unit.selected = !unit.selected;
            // The all row is itself in units, so it is reassigned its own new value here.
            for (Unit tempUnit : units) {
                if (!tempUnit.premium || Premium.getInstance().isPremium(context)) {
                    tempUnit.selected = unit.selected;
                    for (Unit childUnit : tempUnit.childUnits) {
                        childUnit.selected = unit.selected;
                    }
                }
            }
            // Any row may have changed, so the whole list is rebound.
            notifyDataSetChanged();
            return;
        }

        int index = indexOfUnit(unit);
        // Adapter position is the flattened index plus one for the header.
        int rowPosition = index + 1;

        unit.selected = !unit.selected;

        if (!isTopLevel(unit)) {
            Unit parentUnit = findParentUnit(unit);
            // A parent counts as selected only when every child is; unselecting one child
            // unselects the parent, while its still-selected children keep counting through
            // countSelectedQuestions.
            boolean areAllSelected = true;
            for (Unit childUnit : parentUnit.childUnits) {
                if (!childUnit.selected) {
                    areAllSelected = false;
                    break;
                }
            }
            parentUnit.selected = areAllSelected;
            notifyItemChanged(indexOfUnit(parentUnit) + 1);
        } else {
            for (Unit childUnit : unit.childUnits) {
                childUnit.selected = unit.selected;
            }
            if (unit.expanded) {
                // The parent row is at index + 1, so its children start at index + 2; while
                // collapsed they have no rows to refresh.
                notifyItemRangeChanged(index + 2, unit.childUnits.size());
            }
        }

        notifyItemChanged(rowPosition);

        // Recomputes the all-questions checkbox: it is checked when every unlocked top-level unit
        // is selected, and the all row itself is skipped by its id.
        Unit allUnit = units.get(0);
        boolean areAllSelected = true;
        for (Unit parentUnit : units) {
            if (parentUnit.premium && !Premium.getInstance().isPremium(context)) {
                continue;
            }
            if (parentUnit.id != 0 && !parentUnit.selected) {
                areAllSelected = false;
                break;
            }
        }
        allUnit.selected = areAllSelected;
        // indexOfUnit gives 0 for the all row, so this refreshes position 1.
        rowPosition = indexOfUnit(allUnit) + 1;
        notifyItemChanged(rowPosition);
    }

    /**
     * Searches the children of every top-level unit, expanded or not; returns null when the unit
     * is nobody's child.
     */
    private Unit findParentUnit(Unit unit) {
        for (Unit parentUnit : units) {
            for (Unit childUnit : parentUnit.childUnits) {
                if (childUnit == unit) {
                    return parentUnit;
                }
            }
        }
        return null;
    }

    /**
     * Expands or collapses a top-level unit and tells RecyclerView which child rows appear or
     * vanish. getItemCount reads unit.expanded, so the flag is flipped before notifying.
     */
    private void toggleExpanded(Unit unit) {
        AppLog.trace();

        int unitPos = indexOfUnit(unit);
        int itemCount = unit.childUnits.size();
        int index = unitPos + 1;

        unit.expanded = !unit.expanded;

        if (unit.expanded) {
            // The children occupy the positions right after the parent row at index.
            notifyItemRangeInserted(index + 1, itemCount);
        } else {
            notifyItemRangeRemoved(index + 1, itemCount);
        }

        // Rebinds the parent row so its arrow rotation follows the new state.
        notifyItemChanged(index);
    }

    /**
     * Syncs the start button and the count text with maxQuestions and the selection; with rebind
     * it also rewrites the all-questions label and refreshes position 1, where that row sits.
     */
    private void updateHeader(boolean rebind) {
        AppLog.trace();

        int selectedCount = countSelectedQuestions();
        if (startButton != null) {
            // Starting needs at least one selected question and a limit above zero.
            startButton.setEnabled(selectedCount > 0 && maxQuestions > 0);
        }
        if (countText != null) {
            countText.setText(String.valueOf(maxQuestions));
        }

        if (rebind) {
            units.get(0).name = context.getString(R.string.all_questions_x_selected_of_x, selectedCount, totalQuestions);
            notifyItemChanged(1);
        }
    }

    /**
     * Sums questionCount over the selection without counting twice. A selected top-level unit
     * counts its own total and its children are skipped; otherwise only its selected children are
     * added. Example: A selected with 40, plus B unselected with selected children of 5 and 7,
     * gives 52.
     */
    private int countSelectedQuestions() {
        int count = 0;

        for (Unit unit : units) {
            if (unit.id == 0) {
                continue;
            }
            if (unit.selected) {
                count += unit.questionCount;
            } else {
                for (Unit childUnit : unit.childUnits) {
                    if (childUnit.selected) {
                        count += childUnit.questionCount;
                    }
                }
            }
        }
        return count;
    }

    private void startAssessment() {
        AppLog.trace();

        // Collects unit ids by the same rule as countSelectedQuestions; the set drops any repeated
        // id.
        HashSet<Long> ids = new HashSet<>();
        for (Unit unit : units) {
            if (unit.id == 0) {
                continue;
            }
            if (unit.selected) {
                ids.add(unit.id);
            } else {
                for (Unit childUnit : unit.childUnits) {
                    if (childUnit.selected) {
                        ids.add(childUnit.id);
                    }
                }
            }
        }
        AppLog.debug("Selected ids: %s", ids);

        ArrayList<Question> questions = new ArrayList<>();
        for (long id : ids) {
            AppLog.debug("Loading questions for unit: %d", id);
            questions.addAll(AppStore.getQuestions(this.context, id));
        }
        int selectedCount = questions.size();
        AppLog.debug("Selected questions: %d", selectedCount);

        // Shuffling before truncating makes the kept questions a random sample of the selection.
        Collections.shuffle(questions);

        ArrayList<Question> realQuestions = new ArrayList<>();
        // Takes min(maxQuestions, loaded): with 30 allowed and 12 loaded, all 12 are kept. The
        // subList is copied into an ArrayList because putParcelableArrayList requires one.
        int max = maxQuestions < selectedCount ? maxQuestions : selectedCount;
        realQuestions.addAll(questions.subList(0, max));

        // AppStore is released once every read is done, before the Activity finishes.
        AppStore.release(this.context);
        AppLog.debug("questions: %d", realQuestions.size());

        // The result carries the all-questions unit and the drawn questions in one bundle under
        // args_intent_extra. The context must be the hosting Activity, since it is cast to set the
        // result and finish.
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("args_asset_1", units.get(0));
        bundle.putParcelableArrayList("args_assets", realQuestions);
        result.putExtra("args_intent_extra", bundle);
        ((Activity) this.context).setResult(Activity.RESULT_OK, result);
        ((Activity) this.context).finish();
    }

    /**
     * Holds one unit row. The checkbox is not clickable so taps reach the card, whose listener
     * toggles selection; the right overlay expands or collapses children.
     */
    private class UnitHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView title;
        public TextView extraInfo;
        public CardView card;
        public ImageView icon;
        public View rightOverlay;
        public ImageView arrow;

        public UnitHolder(View view) {
            super(view);
            AppLog.trace();

            // The progress area of the shared list-item layout is not used in this list.
            View progressHolder = view.findViewById(R.id.progress_holder);
            progressHolder.setVisibility(View.GONE);

            View icon = view.findViewById(R.id.icon);
            icon.setVisibility(View.GONE);

            title = view.findViewById(R.id.text_name);
            extraInfo = view.findViewById(R.id.extra_info);
            extraInfo.setVisibility(View.VISIBLE);

            checkBox = view.findViewById(R.id.check_box);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setClickable(false);

            // The icon view is kept so bindUnit can show a lock on locked premium units.
            this.icon = view.findViewById(R.id.icon);

            card = view.findViewById(R.id.card_view);
            card.setOnClickListener(AssessmentBuilderAdapter.this);

            arrow = view.findViewById(R.id.arrow);
            rightOverlay = view.findViewById(R.id.right_overlay);
            rightOverlay.setVisibility(View.VISIBLE);
            rightOverlay.setOnClickListener(AssessmentBuilderAdapter.this);
        }
    }

    /**
     * Creates the footer and hands its start button to the adapter; updateHeader runs at once so
     * the button's enabled state matches the current selection as soon as it exists.
     */
    private class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View view) {
            super(view);
            startButton = view.findViewById(R.id.button_start);
            startButton.setOnClickListener(AssessmentBuilderAdapter.this);
            updateHeader(false);
        }
    }

    /**
     * Creates the header, whose seek bar sets maxQuestions from 0 to 60 starting at the default of
     * 30, and keeps the count text in step through updateHeader.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        private SeekBar seekBar;

        HeaderHolder(View view) {
            super(view);
            countText = view.findViewById(R.id.text_number);
            seekBar = view.findViewById(R.id.seek_bar);
            seekBar.setMax(60);
            seekBar.setProgress(maxQuestions);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    AppLog.trace();
                    // Each move updates the limit and the start button at once; no rebind is
                    // needed, since unit rows don't show the limit.
                    maxQuestions = progress;
                    updateHeader(false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updateHeader(false);
        }
    }

}
