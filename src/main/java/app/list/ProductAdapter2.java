/*
 * Extends ExpandableProductAdapter with a horizontal product layout in which the first row also
 * shows a total count and one chosen row shows a "view more" button. The count, visible limit,
 * optional item width and view-more listener are set from outside; onBindViewHolder applies these
 * decorations and then calls the base adapter's binding. A view-more click goes through the base
 * adapter's chevron listener, cast to ViewMoreListener.
 */
package app.list;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kimnoon.cell.R;

public class ProductAdapter2 extends ExpandableProductAdapter {
    /**
     * Total shown on the first row and compared with visibleLimit; it comes only from setCount and
     * is not derived from the items.
     */
    private int count = 0;
    /**
     * One more than the index of the row that offers view more; with the default of 10 that row is
     * position 9.
     */
    private int visibleLimit = 10;
    /**
     * Stays null until setItemWidth is called, and rows then keep their inflated layout size.
     */
    private LinearLayout.LayoutParams itemLayoutParams2;

    static class ProductHolder extends ExpandableViewHolder {
        LinearLayout leftLayout, itemLayout, rightLayout;
        FloatingActionButton viewMore;
        TextView count;

        ProductHolder(View view) {
            super(view);
            leftLayout = itemView.findViewById(R.id.leftLayout);
            count = itemView.findViewById(R.id.count);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            rightLayout = itemView.findViewById(R.id.rightLayout);
            viewMore = itemView.findViewById(R.id.viewMore);
        }
    }

    public interface ViewMoreListener extends ChevronListener {
        void onViewMore(int index);
    }

    public ProductAdapter2(Activity activity) {
        super(activity);
    }

    /**
     * The chevron listener must be a ViewMoreListener, which setViewMoreListener ensures; the
     * index passed on is the position captured when the row was bound.
     */
    private void onViewMoreClick(int index, View view) {
        ((ViewMoreListener) getChevronListener()).onViewMore(index);
    }


    public void setCount(int count) {
        this.count = count;
    }

    public void setItemWidth(int width) {
        // Width is fixed and height wraps content; this one params object is applied to every
        // bound row.
        itemLayoutParams2 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setViewMoreListener(ViewMoreListener listener) {
        super.setChevronListener(listener);
    }

    public void setVisibleLimit(int limit) {
        this.visibleLimit = limit;
    }

    /**
     * Example: with count 15 and visibleLimit 10, row 0 shows "15", row 9 shows view more and
     * every other row hides both side layouts; with count 8 no row shows view more. Position 0 is
     * tested first, so it never shows view more even when visibleLimit is 1. Every branch sets
     * both side layouts because holders are recycled across positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (itemLayoutParams2 != null) {
            ((ProductHolder) viewHolder).itemLayout.setLayoutParams(itemLayoutParams2);
        }

        // First item shows the total count; the last visible one offers "view more" when items are cut off
        if (position == 0) {
            ((ProductHolder) viewHolder).count.setText(String.valueOf(count));
            ((ProductHolder) viewHolder).leftLayout.setVisibility(View.VISIBLE);
            ((ProductHolder) viewHolder).rightLayout.setVisibility(View.GONE);
        } else if (count > visibleLimit && position == visibleLimit - 1) {
            ((ProductHolder) viewHolder).viewMore.setColorFilter(Color.WHITE);
            ((ProductHolder) viewHolder).viewMore.setOnClickListener((view) -> onViewMoreClick(position, view));
            ((ProductHolder) viewHolder).rightLayout.setVisibility(View.VISIBLE);
            ((ProductHolder) viewHolder).leftLayout.setVisibility(View.GONE);
        } else {
            ((ProductHolder) viewHolder).leftLayout.setVisibility(View.GONE);
            ((ProductHolder) viewHolder).rightLayout.setVisibility(View.GONE);
        }

        super.onBindViewHolder(viewHolder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Only one view type is used, so i is ignored.
        return new ProductHolder(inflater.inflate(R.layout.product_list_horizontal_expandable, viewGroup, false));
    }

}
