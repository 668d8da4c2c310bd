/*
 * Shows label and value rows for a transaction's details, with the last row styled as a bold total
 * under a divider. bindDetail sets fonts, colours and text, and it remembers the view showing the
 * "{HARGA}" placeholder so that setPriceText can replace it. It then posts updateTextLayout to run
 * after layout. updateTextLayout either collapses long values to collapsedLines, with a tap to
 * expand handled by toggleExpanded, or, for short values whose "copy" option is true, adds a copy
 * icon whose click and long click put the value on the clipboard. Typefaces and default colours
 * are adapter-wide state, filled on the first bind.
 */
package app.list;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kimnoon.cell.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.data.DetailItem;
import app.theme.ThemeAttrResolver;

public class TransactionDetailsAdapter extends RecyclerView.Adapter {
    /**
     * Stored as the list the caller passed in; its DetailItem entries are read at every bind and
     * every copy click.
     */
    private final ArrayList items;
    /**
     * Values with more lines than this are collapsed to exactly this many lines.
     */
    final int collapsedLines = 4;
    /**
     * Loaded from assets on the first bind; a null boldTypeface is the sign that this loading has
     * not happened yet.
     */
    Typeface regularTypeface, boldTypeface;
    /**
     * The layout's default text colours, read from the first bound holder and used to restore rows
     * that are not the last one.
     */
    int labelColor, valueColor;
    /**
     * The value view most recently bound to the "{HARGA}" row, or null once that view is bound to
     * another row.
     */
    TextView highlightView;
    /**
     * Text shown in place of "{HARGA}"; when it is null, the placeholder itself is shown.
     */
    String priceOverride;

    static class DetailsHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView label, value, addButton;

        DetailsHolder(View view) {
            super(view);
            divider = itemView.findViewById(R.id.divider);
            label = itemView.findViewById(R.id.text);
            addButton = itemView.findViewById(R.id.add);
            value = itemView.findViewById(R.id.text2);
        }
    }

    public TransactionDetailsAdapter(ArrayList items, String priceOverride) {
        this.items = items;
        this.priceOverride =  priceOverride;
    }

    /**
     * Uses maxLines as the state. At collapsedLines, the value expands to its full line count,
     * drops the expand icon and becomes selectable; otherwise it goes back to collapsedLines and
     * gets the icon again. For example, a 7-line value goes from 4 lines to 7 on one tap and back
     * to 4 on the next. Values that fit within collapsedLines are left as they are.
     */
    private void toggleExpanded(DetailsHolder holder, Context context, View view) {
        if (holder.value.getLineCount() > collapsedLines) {
            if (holder.value.getMaxLines() == collapsedLines) {
                holder.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.value.setTextIsSelectable(true);
                holder.value.setClickable(false);
            } else {
                holder.value.setTextIsSelectable(false);
                holder.value.setClickable(true);
                holder.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            }

            holder.value.setMaxLines(holder.value.getMaxLines() == collapsedLines ? holder.value.getLineCount() : collapsedLines);
        }
    }

    /**
     * Copies the value of the row at the holder's current position, labelled with the row's label,
     * and shows a toast with "{STR}" replaced by that label. Nothing happens when no clipboard
     * service is returned.
     */
    private void copyToClipboard(Context context, DetailsHolder holder, View view) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(holder.label.getText(), ((DetailItem) items.get(holder.getAdapterPosition())).getValue()));
            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.label.getText()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Performs the same copy as copyToClipboard on a long press, and returns false so the long
     * click is not reported as handled.
     */
    private boolean copyOnLongClick(Context context, DetailsHolder holder, View view) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(holder.label.getText(), ((DetailItem) items.get(holder.getAdapterPosition())).getValue()));
            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.label.getText()), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * This must run after layout, because getLineCount reports 0 until the TextView has laid out
     * its text, and that is why bindDetail posts it. Each branch sets drawables, selectability and
     * both listeners, so a recycled view does not keep the previous row's setup.
     */
    private void updateTextLayout(DetailsHolder holder, Context context, HashMap options) {
        if (holder.value.getLineCount() > collapsedLines) {
            holder.value.setCompoundDrawablePadding(0);
            holder.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            holder.value.setMaxLines(collapsedLines);
            holder.value.setTextIsSelectable(false);
            holder.value.setClickable(true);
            holder.value.setOnClickListener(view -> toggleExpanded(holder, context, view));
            holder.value.setOnLongClickListener(null);
        } else {
            holder.value.setCompoundDrawablePadding(16);
            holder.value.setTextIsSelectable(true);
            holder.value.setClickable(true);
            // A short value shows all of its lines.
            holder.value.setMaxLines(holder.value.getLineCount());

            Object copy = options.get("copy");
            // The option holds a Boolean here, since bindDetail stores false when the key is
            // missing.
            if (copy != null && (Boolean) copy) {
                holder.value.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_content_copy_16), null);
                holder.value.setOnClickListener(view -> copyToClipboard(context, holder, view));
                holder.value.setOnLongClickListener((view) -> copyOnLongClick(context, holder, view));

            } else {
                holder.value.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.value.setOnClickListener(null);
                holder.value.setOnLongClickListener(null);
            }
        }
    }

    public void bindDetail(DetailsHolder holder, int position) {
        Context context = holder.itemView.getContext();

        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
            regularTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
            labelColor = holder.label.getCurrentTextColor();
            valueColor = holder.value.getCurrentTextColor();
        }

        // A missing "copy" key is written as false into the item's options map, so that
        // updateTextLayout later finds a Boolean.
        HashMap options = ((DetailItem)items.get(position)).getOptions();
        if (!options.containsKey("copy")) {
            options.put("copy", false);
        }

        // The last row is the total: bold, coloured with the theme's colorOnSurface (black when
        // that is not resolved), end-aligned, with the divider shown and the add button hidden.
        // Other rows undo all of this, because holders are recycled across positions.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
            holder.label.setTypeface(boldTypeface);
            holder.label.setTextColor(ThemeAttrResolver.resolveColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.value.setTypeface(boldTypeface);
            holder.value.setTextColor(ThemeAttrResolver.resolveColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.value.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.label.setTypeface(regularTypeface);
            holder.label.setTextColor(labelColor);
            holder.value.setTypeface(regularTypeface);
            holder.value.setTextColor(valueColor);
            holder.value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        holder.label.setText(((DetailItem)items.get(position)).getLabel());

        // The "{HARGA}" row is remembered so its text can be replaced later via setPriceText
        if (((DetailItem)items.get(position)).getValue().equals("{HARGA}")) {
            highlightView = holder.value;
            holder.value.setText(priceOverride != null ? priceOverride : ((DetailItem)items.get(position)).getValue());
        }
        else {
            // Clears the reference once this view shows another row, so setPriceText does not
            // overwrite that row's value.
            if (highlightView == holder.value) highlightView = null;
            holder.value.setText(((DetailItem)items.get(position)).getValue());
        }

        holder.value.post(() -> updateTextLayout(holder, context, options));
    }

    @Override
    public DetailsHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Only a single view type is used, so i is ignored.
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.transaction_details_list, viewGroup, false);
        return new DetailsHolder(item);
    }

    /**
     * The price is kept for later binds of the "{HARGA}" row, and shown at once if that row is
     * bound now.
     */
    public void setPriceText(String price) {
        priceOverride = price;
        if (highlightView != null)
            highlightView.setText(price);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast to DetailsHolder holds.
        bindDetail((DetailsHolder) holder, position);
    }

}
