/*
 * Shows notifications in a RecyclerView, one row per NotificationItem with an icon, title, date
 * and message, with line breaks in the message flattened. addItem appends rows, updateItem
 * replaces one and clearItems drops them all. A tap on a row goes through dispatchItemClick to an
 * optional OnItemClickListener, together with the position the row was bound at.
 */
package app.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kimnoon.cell.R;

import java.util.ArrayList;

import data.NotificationItem;

public class NotificationAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    private OnItemClickListener listener;

    private final ArrayList items = new ArrayList<NotificationItem>();

    /**
     * The field is read once into a local, so the null check and the call use the same reference
     * even if the field is reset in between.
     */
    private void dispatchItemClick(int index, View view) {
        OnItemClickListener onItemClickListener = listener;
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, index);
        }
    }

    public void addItem(NotificationItem item) {
        items.add(item);
        o(getItemCount() - 1);
    }

    public void clearItems() {
        items.clear();
        l();
    }

    public NotificationItem getItem(int position) {
        return (NotificationItem) items.get(position);
    }

    /**
     * A security item always gets the security icon, whatever its read state; any other item gets
     * a filled or outline notification icon, depending on whether it is unread or read.
     */
    public void bindItem(NotificationViewHolder viewHolder, int i) {
        NotificationItem notificationItem = (NotificationItem) items.get(i);
        Context context = viewHolder.itemView.getContext();
        if (notificationItem.isSecurity()) {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_black_24dp));
        } else {
            if (!notificationItem.isRead()) {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notifications_black_24dp));
            } else {
                viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_notifications_none_black_24dp));
            }
        }
        viewHolder.title.setText(notificationItem.getTitle());
        viewHolder.date.setText(notificationItem.getDate());
        // Each CRLF, lone CR or lone LF becomes one space; CRLF is tried first, so it counts once.
        // Example: "a\r\nb\nc" shows as "a b c".
        viewHolder.message.setText(notificationItem.getMessage().replaceAll("\\r\\n|\\r|\\n", " "));
        // Unread notifications are shown in bold
        Typeface typeface;
        if (!notificationItem.isRead()) {
            // The font is loaded from assets on every bind, using a path taken from string
            // resources, and an unread row sets the bold font on all three texts.
            typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
        } else {
            typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
        }
        viewHolder.title.setTypeface(typeface);
        viewHolder.message.setTypeface(typeface);
        viewHolder.date.setTypeface(typeface);
        // The lambda captures i, so a click reports the index the row had when it was last bound.
        viewHolder.itemView.setOnClickListener(view -> dispatchItemClick(i, view));
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new NotificationViewHolder(LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.notification_list, viewGroup, false));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * position must lie in 0 to size - 1; otherwise ArrayList.set throws and nothing changes.
     */
    public void updateItem(NotificationItem item, int position) {
        items.set(position, item);
        m(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((NotificationViewHolder) holder, i);
    }

    /**
     * itemView is declared again here and set to the same view the superclass receives.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        TextView title;

        TextView date;

        TextView message;

        View itemView;

        NotificationViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            message = (TextView) view.findViewById(R.id.message);
            itemView = view;
        }
    }
}
