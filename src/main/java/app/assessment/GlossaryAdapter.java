/*
 * Lists glossary terms from a cursor, one RecyclerView row per cursor row. swapCursor replaces the
 * cursor and the search text and redraws the list. Each bind moves the cursor to the row, reads a
 * GlossaryTerm and shows its name rendered from HTML. Tapping a row opens the glossary pager with
 * the same search text and the row's position, so the pager can land on that term.
 */
package app.assessment;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.seldatra.calculus.R;

import app.res.AppLog;
import app.res.Navigator;

import app.model.GlossaryTerm;

public class GlossaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    public static class GlossaryViewHolder extends RecyclerView.ViewHolder
    {
        public View itemView;
        public TextView nameText;

        public GlossaryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.text_name);
        }
    }

    protected Context context;
    protected Cursor cursor;
    protected String query;

    public GlossaryAdapter(Context context) {
        AppLog.trace();

        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppLog.debug("type: %s", viewType);

        LayoutInflater inflater = LayoutInflater.from(this.context);

        View v = inflater.inflate(R.layout.view_glossary_item, parent, false);

        GlossaryViewHolder vh = new GlossaryViewHolder(v);
        return vh;
    }

    public void swapCursor(Cursor cursor, String query)
    {
        AppLog.trace();

        this.cursor = cursor;
        this.query = query;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list stays empty until swapCursor supplies a cursor, so binding never runs against a
        // null cursor.
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final GlossaryViewHolder viewHolder = (GlossaryViewHolder) holder;
        // The one cursor is shared by every bind, so it has to be positioned before each read.
        this.cursor.moveToPosition(position);
        final GlossaryTerm term = new GlossaryTerm(this.cursor);

        viewHolder.nameText.setText(Html.fromHtml(term.name));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.trace();

                // A null query becomes the empty string, which the pager reads as the whole
                // glossary. The position is read at click time, so it matches the row's current
                // place in the list.
                Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEWPAGER_GLOSSARIES_QUERY, null,
                        null, query == null ? "" : query, false, viewHolder.getAdapterPosition(), context.getString(R.string.glossary));
            }
        });

    }

}
