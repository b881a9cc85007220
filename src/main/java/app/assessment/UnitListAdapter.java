/*
 * Shows flashcard units below an ad row, led by an entry that stands for all flashcards or, inside
 * an opened unit, names that unit. loadChildren fills children from AppStore for a parent id (0 at
 * the top level) and puts the leading entry first, so row positions 1 and up map to
 * children[position - 1]. Each unit row shows its flashcard count under the current filter state
 * and a lock or flashcard icon. A tap goes back to the top level, opens a unit's children when
 * three levels are set, asks for an upgrade on locked units, or opens the flashcard pager with the
 * unit's filtered flashcards.
 */
package app.assessment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.seldatra.android.ui.PieChart;
import io.seldatra.calculus.R;

import java.util.ArrayList;
import java.util.List;

import app.res.AppLog;
import app.res.AppStore;
import app.res.Formats;
import app.res.Navigator;
import app.res.Premium;

import app.study.FlashcardsFragment;

import app.model.Setting;
import app.model.Unit;

public class UnitListAdapter extends AdAdapter
{

    public static class UnitViewHolder extends RecyclerView.ViewHolder
    {
        public CardView card;
        public View progressHolder;
        public PieChart progressChart;
        public ImageView checkIcon;
        public TextView nameText;
        public ImageView icon;
        public TextView extraText;
        public ImageView arrow;

        public UnitViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.card_view);
            progressHolder = itemView.findViewById(R.id.progress_holder);
            progressChart = itemView.findViewById(R.id.chart_progress);
            checkIcon = itemView.findViewById(R.id.chart_check);
            nameText = itemView.findViewById(R.id.text_name);
            icon = itemView.findViewById(R.id.icon);
            extraText = itemView.findViewById(R.id.extra_info);
            arrow = itemView.findViewById(R.id.arrow);
        }
    }

    /**
     * Defaults to 2 unless the "unit_levels" setting exists. Only the value 3 lets a top-level tap
     * open a unit's children.
     */
    private int levelCount;
    /**
     * The leading entry sits at index 0, followed by the units under parentUnit.
     */
    private List children;
    /**
     * Null at the top level; otherwise the opened unit, the same instance stored at children[0],
     * so rows find it by reference comparison.
     */
    private Unit parentUnit;

    /**
     * Filter used for every flashcard count and for the list sent to the pager; it stays null
     * until setState is called.
     */
    private FlashcardsFragment.SavedFilter state;

    public UnitListAdapter(Context context) {
        super(context);
        AppLog.trace();

        children = new ArrayList();
        levelCount = 2;

        Setting levelSetting = AppStore.getSetting(context, "unit_levels");
        if (levelSetting != null) {
            // The setting content must be an integer string, or parseInt throws
            // NumberFormatException.
            levelCount = Integer.parseInt(levelSetting.content);
        }

        AppLog.debug("levels: %d", levelCount);

        loadChildren(null);
    }

    private void loadChildren(Unit parentUnit) {

        AppLog.debug("parentUnitId: %s", parentUnit);

        // The field is set before the parameter is replaced below, so at the top level it stays
        // null and the all-flashcards entry is never treated as the parent row.
        this.parentUnit = parentUnit;
        children = AppStore.getUnits(context, parentUnit != null ? parentUnit.id : 0);

        // Without a parent, the first entry stands for all flashcards.
        if (parentUnit == null) {
            parentUnit = new Unit();
            parentUnit.name = context.getString(R.string.start_all_flashcards);
        }
        // Index 0 always holds this leading entry, which is why unit rows begin at position 1,
        // right after the ad row.
        children.add(0, parentUnit);

        notifyDataSetChanged();
    }

    private int bindUnitHolder(UnitViewHolder holder, Unit unit, boolean locked, boolean isParent) {
        AppLog.trace();

        holder.nameText.setText(Formats.formatName(unit.name));
        holder.extraText.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);

        int flashcardSize = 0;
        // Id 0 marks the all-flashcards entry, which is counted across all units under the filter;
        // any other unit counts only its own flashcards.
        if (unit.id == 0) {
            flashcardSize = AppStore.countFlashcards(context, state);
        } else {
            flashcardSize = AppStore.countFlashcards(context, unit.id, state);
        }

        holder.extraText.setText("("+flashcardSize+")");

        holder.progressHolder.setVisibility(View.GONE);
        holder.checkIcon.setVisibility(View.GONE);

        Drawable icon = null;
        // Rows on the grey card (id 0 or the parent) get white icons. Other rows get the blue lock
        // or the dark flashcard icon.
        if (locked) {
            if (unit.id == 0 || unit == parentUnit) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_lock_white);
            } else {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_lock_blue);
            }
        } else {
            if (unit.id == 0 || unit == parentUnit) {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_flashcards_white);
            } else {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_flashcards_dark);
            }
        }
        holder.icon.setImageDrawable(icon);

        // The count is returned so the click handler can refuse to open a unit with no flashcards.
        return flashcardSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppLog.debug("type: %s", viewType);

        RecyclerView.ViewHolder vh = null;
        // Type 1 is the ad row from getItemViewType, so AdAdapter builds and tracks its holder.
        if (viewType == 1) {
            vh = super.onCreateViewHolder(parent, viewType);

        } else {
            LayoutInflater inflater = LayoutInflater.from(context);

            View v = inflater.inflate(R.layout.view_unit_list_item, parent, false);
            vh = new UnitViewHolder(v);
        }

        return  vh;
    }

    public void setState(FlashcardsFragment.SavedFilter state) {
        AppLog.debug("state: %s", state);
        this.state = state;
        // Rebinds every row so the counts and click targets follow the new filter.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the ad at position 0.
        return children.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (getItemViewType(position) == 1) {
            super.onBindViewHolder(holder, position);
            return;
        }

        // Unit rows follow the ad row, so they are shifted by one.
        final UnitViewHolder uholder = (UnitViewHolder) holder;
        final Unit unit = (Unit) children.get(position - 1);

        boolean isParent = parentUnit == unit;
        boolean isLocked = unit.premium && !Premium.getInstance().isPremium(context);
        // Inside an opened unit, the parent's premium flag decides, so every child is locked for
        // non-premium users. At the top level each unit's own flag decides. Example: opened parent
        // with premium true, child with premium false, free user: isForceLocked is true.
        boolean parentLocked = parentUnit != null ? parentUnit.premium : isLocked;

        AppLog.debug("parent: %b", isParent);

        boolean isForceLocked = parentLocked && !Premium.getInstance().isPremium(context);

        // Both branches set the same properties because a holder can be recycled between header
        // and ordinary rows. Only the all-flashcards name is in capitals, and only the parent row
        // shows the arrow.
        if (unit.id == 0 || isParent) {
            uholder.extraText.setVisibility(View.VISIBLE);
            uholder.extraText.setTextColor(ContextCompat.getColor(context, R.color.light));

            uholder.nameText.setAllCaps(unit.id == 0);

            uholder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey));
            uholder.nameText.setTextColor(ContextCompat.getColor(context, R.color.card_light));

            uholder.arrow.setVisibility(isParent ? View.VISIBLE : View.GONE);

        } else {
            uholder.extraText.setVisibility(View.VISIBLE);
            uholder.extraText.setTextColor(ContextCompat.getColor(context, R.color.grey));

            uholder.nameText.setAllCaps(false);

            uholder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_light));
            uholder.nameText.setTextColor(ContextCompat.getColor(context, R.color.dark));

            uholder.arrow.setVisibility(View.GONE);

        }
        final int flashcardSize = bindUnitHolder(uholder, unit, isForceLocked, isParent);

        uholder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the entry through the position captured when the row was bound.
                Unit clickedUnit = (Unit) children.get(position - 1);

                if (parentUnit == clickedUnit) {
                    // Tapping the parent row returns to the top level.
                    loadChildren(null);

                } else if (levelCount == 3 && parentUnit == null && clickedUnit.id != 0) {
                    // This branch runs in three-level mode, at the top level, for a real unit. It
                    // comes before the lock check, so a locked unit can still be opened to list
                    // its children.
                    loadChildren(clickedUnit);

                } else if (isForceLocked) {
                    // Locked units show the upgrade screen instead of their flashcards.
                    Navigator.showUpgrade(context);

                } else {
                    // flashcardSize comes from the last bind, so the toast appears when the
                    // current filter left this unit with no flashcards.
                    if (flashcardSize == 0) {
                        Toast.makeText(context, R.string.no_flashcards_available, Toast.LENGTH_LONG).show();
                    } else {
                        AppLog.debug("flashcardSize: %d, unitId: %d, state: %s", flashcardSize, unit.id, state);

                        // The flashcards are fetched again with the same unit id and filter. The
                        // title is the flashcards section name for id 0, otherwise the unit's
                        // formatted name.
                        Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEWPAGER_FLASHCARDS_ASSETS, null,
                                AppStore.getFlashcards(UnitListAdapter.this.context, unit.id, state), null, false, 0,
                                unit.id == 0 ? context.getString(R.string.section_flashcards) : Formats.formatName(unit.name));
                    }
                }
            }
        });
    }

}
