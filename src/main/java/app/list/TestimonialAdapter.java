/*
 * Lists testimonials in a RecyclerView, each row showing user, phone number, message and date.
 * Items are appended through addItem, and onBindViewHolder forwards to bindItem, which switches a
 * row between a guest look and the layout's own look depending on whether the testimonial has a
 * name. The holder captures that default look when it is created, before any bind changes it.
 */
package app.list;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kimnoon.cell.R;

import java.util.ArrayList;

import app.data.Testimonial;

public class TestimonialAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of Testimonial entries, cast back in bindItem.
     */
    private final ArrayList items = new ArrayList();

    static class TestimonialHolder extends RecyclerView.ViewHolder {
        RelativeLayout left;
        ImageView icon;
        TextView user, message, phoneNumber, date;
        // The layout's own tint and icon, which named rows show again after an anonymous one.
        ColorStateList leftTint;
        Drawable iconDrawable;
        TestimonialHolder(View view) {
            super(view);
            left = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            // Captured at creation, before bindItem first overwrites the tint and image.
            leftTint = left.getBackgroundTintList();
            iconDrawable = icon.getDrawable();
            user = itemView.findViewById(R.id.user);
            message = itemView.findViewById(R.id.message);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            date = itemView.findViewById(R.id.date);
        }
    }


    /**
     * Both branches set tint, icon and user text, so a recycled holder never keeps the look of the
     * row it showed before.
     */
    public void bindItem(TestimonialHolder holder, int position) {
        Testimonial testimonial = (Testimonial) items.get(position);

        // Anonymous testimonials are shown as a guest with a neutral icon
        if (!testimonial.hasName()) {
            holder.left.setBackgroundTintList(ColorStateList.valueOf(holder.left.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.user.setText(holder.user.getContext().getString(R.string.guest));
        } else {
            holder.left.setBackgroundTintList(holder.leftTint);
            holder.icon.setImageDrawable(holder.iconDrawable);
            holder.user.setText(testimonial.getName());
        }

        holder.phoneNumber.setText(testimonial.getPhoneNumber());
        holder.message.setText(testimonial.getMessage());
        holder.date.setText(testimonial.getDate());
    }

    public void addItem(Testimonial item) {
        items.add(item);
        // Notifies the insert at the new last index, the size minus one after the add.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public TestimonialHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View item = inflater.inflate(R.layout.testimonial_list, viewGroup, false);
        return new TestimonialHolder(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Every holder comes from onCreateViewHolder, so the cast to TestimonialHolder holds.
        bindItem((TestimonialHolder) viewHolder, i);
    }

}
