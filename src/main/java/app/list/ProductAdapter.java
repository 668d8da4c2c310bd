/*
 * Shows products in a RecyclerView as image-and-name rows. When a cut-off position is set, the
 * product rows before it are followed by one "other" entry. allItems is the caller's list, and
 * filteredItems is what getFilter last published and what every bind reads. Taps on a product row
 * go to ActionListener.onProductClick and taps on the "other" row to onCategoryClick, both with
 * the holder's j() value. isSubcategory picks the row layout and the name weight, and decides
 * whether the chevron can show.
 */
package app.list;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kimnoon.cell.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import data.Product;
import util.RoundedCornersTransform;

public class ProductAdapter extends RecyclerView.Adapter implements
        Filterable {

    public interface ActionListener {
        void onProductClick(int position);

        void onCategoryClick(int position);
    }

    /**
     * A colour string passed to Color.parseColor for product names; when null or empty, the text
     * colour is left unchanged.
     */
    private String highlightColor;

    /**
     * The caller's list itself, not a copy, so changes the caller makes show here, and in
     * filteredItems while no search has replaced it.
     */
    private final ArrayList allItems;

    private ArrayList filteredItems;

    /**
     * Index of the "other" row. 0 turns the feature off, and the constructor also turns a value at
     * or past allItems.size() into 0. Example: 8 products and position 5 give rows 0 to 4 as
     * products, then row 5 as "other", 6 rows in all.
     */
    private final int highlightPosition;

    private final boolean useCircleImage;

    private ActionListener listener;

    private final boolean isSubcategory;

    /**
     * Loaded from assets on the first bind and reused after that.
     */
    private Typeface typeface;

    public ProductAdapter(ArrayList allItems, int highlightPos, boolean useCircleImage, boolean isSubcategory) {
        this.allItems = allItems;

        this.filteredItems = allItems;

        this.highlightPosition = highlightPos < allItems.size() ? highlightPos : 0;

        this.useCircleImage = useCircleImage;

        this.isSubcategory = isSubcategory;
    }

    /**
     * listener has no null check here or in handleProductClick, so setActionListener must be
     * called before any row can be tapped.
     */
    private void handleCategoryClick(ProductViewHolder holder, View view) {
        listener.onCategoryClick(holder.j());
    }

    private void handleProductClick(ProductViewHolder holder, View view) {
        listener.onProductClick(holder.j());
    }

    public Product getProduct(int position) {
        return (Product) filteredItems.get(position);
    }

    public void bindProduct(ProductViewHolder holder, int position) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(holder.productName.getContext().getAssets(), holder.productName.getContext().getString(R.string.font));
        }

        // In subcategory rows the chevron shows only when the product has a subtitle or a note.
        // The product is read at holder.j(), not at the position argument.
        if (isSubcategory) {
            holder.productName.setTypeface(typeface, Typeface.NORMAL);

            if (((Product) filteredItems.get(holder.j())).getSubtitle() == null && ((Product) filteredItems.get(holder.j())).getNote() == null) {
                holder.chevron.setVisibility(View.GONE);
            } else {
                holder.chevron.setVisibility(View.VISIBLE);
            }
        } else {
            holder.productName.setTypeface(typeface, Typeface.BOLD);
        }

        // This row takes the place of the product at highlightPosition, with a fixed icon and the
        // "other" label, so that product is not shown.
        if (highlightPosition != 0 && holder.j() == highlightPosition) {
            holder.avatar.setVisibility(View.VISIBLE);

            holder.secondaryImage.setVisibility(View.GONE);

            holder.avatar.setImageDrawable(ContextCompat.getDrawable(holder.avatar.getContext(), R.drawable.ic_more_horiz_black_24dp));

            holder.productName.setText(R.string.other);

            if (highlightColor != null && !highlightColor.isEmpty()) {
                holder.productName.setTextColor(Color.parseColor(highlightColor));
            }

            holder.a.setOnClickListener(v -> handleCategoryClick(holder, v));
        } else {
            RequestCreator requestCreator;

            // If building the request from the product's image URL throws, a bundled asset image
            // is loaded instead.
            try {
                requestCreator = Picasso.get().load(((Product) filteredItems.get(holder.j())).getImageUrl());
            } catch (Exception unused) {
                requestCreator = Picasso.get().load("file:///android_asset/products/preload_circle.png");
            }

            requestCreator.h(R.drawable.preload_circle);

            requestCreator.c(R.drawable.image_broken);

            ImageView imageView;

            // Only one of the two image views is visible: the circular one when useCircleImage is
            // set, otherwise the plain one with rounded corners.
            if (useCircleImage) {
                holder.avatar.setVisibility(View.VISIBLE);

                holder.secondaryImage.setVisibility(View.GONE);

                imageView = holder.avatar;
            } else {
                holder.avatar.setVisibility(View.GONE);

                holder.secondaryImage.setVisibility(View.VISIBLE);

                requestCreator.j(new RoundedCornersTransform(15, 0));

                imageView = holder.secondaryImage;
            }

            requestCreator.into(imageView);

            holder.productName.setText(((Product) filteredItems.get(holder.j())).getName());

            if (highlightColor != null && !highlightColor.isEmpty()) {
                holder.productName.setTextColor(Color.parseColor(highlightColor));
            }

            // setTooltipText exists only from Android O on, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.a.setTooltipText(holder.productName.getText());
            }

            holder.a.setOnClickListener(v -> handleProductClick(holder, v));
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The holder is told which layout it got, so it looks up the chevron only in the
        // subcategory layout.
        return new ProductViewHolder(LayoutInflater.from(viewGroup.getContext()).
                inflate(isSubcategory ? R.layout.subcategory_listview : R.layout.main_list_item_product, viewGroup, false), isSubcategory);
    }

    public void setHighlightColor(String color) {
        highlightColor = color;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (filteredItems == null) {
            return 0;
        } else {
            // With a cut-off position set, the list ends with an extra "other" entry, unless a
            // search leaves no more rows than that position.
            return highlightPosition == 0 ? filteredItems.size() : Math.min(filteredItems.size(), highlightPosition + 1);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList items = new ArrayList<Product>();

                String searchText = charSequence.toString();

                // An empty search publishes allItems itself, so filteredItems becomes the same
                // list as allItems again.
                if (searchText.isEmpty()) {
                    items = allItems;
                } else {
                    // Case-insensitive substring match on product names, and the cut-off in
                    // getItemCount still applies. Example: "pln" on "Token PLN" and "Pulsa" keeps
                    // one row; with highlightPosition 5 that row shows without the "other" row,
                    // since min(1, 6) is 1.
                    for (Product item : (ArrayList<Product>) allItems) {
                        if (item.getName().toLowerCase().contains(searchText.toLowerCase())) {
                            items.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();

                filterResults.values = items;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredItems = (ArrayList) filterResults.values;

                l();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindProduct((ProductViewHolder) holder, i);
    }

    /**
     * chevron stays null for the product layout; bindProduct only uses it when isSubcategory is
     * true.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {

        CircleImageView avatar;

        ImageView secondaryImage;

        TextView productName;

        ImageView chevron;

        ProductViewHolder(View view, boolean isSubcategory) {
            super(view);

            avatar = (CircleImageView) view.findViewById(R.id.imageView);

            secondaryImage = (ImageView) view.findViewById(R.id.imageView2);

            productName = (TextView) view.findViewById(R.id.product);

            if (isSubcategory) {
                chevron = (ImageView) view.findViewById(R.id.chevron);
            }
        }
    }
}
