/*
 * Shows a list of Voucher rows in a RecyclerView, each with a header that expands to reveal a body
 * with optional HTML detail, a favourite toggle and an action button. Two lists are kept: allItems
 * holds every voucher added, while visibleItems holds what the filter last published, and every
 * position, getItem and getItemCount refer to visibleItems. A header tap collapses the row stored
 * in selectedPosition and toggles the tapped one, and a chevron tap is routed through the header.
 * With no FavoriteListener set, the favourite button writes the change to the "favorites" table
 * itself and copies the flag into both lists. SessionStore supplies the grid setting, the grid
 * layout name, the detail HTML and link handling.
 */
package app.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.media.session.b_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.kimnoon.cell.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import data.SessionStore;
import data.Voucher;
import theme.ThemeAttrResolver;
import util.DatabaseHelper;
import util.RoundedCornersTransform;
import util.ToastHelper;

public class ExpandableProductAdapter extends RecyclerView.Adapter implements
        Filterable {

    /**
     * Called from onActionClick with the holder's j() value when the action button is tapped;
     * chevron taps never reach it, since they are forwarded to the header instead.
     */
    public interface ChevronListener {
        void onChevronClick(int position);
    }

    /**
     * When set, it takes over favourite taps entirely: the adapter then skips its own database
     * write, toast and list update for that tap.
     */
    public interface FavoriteListener {
        void onFavoriteClick(int position);
    }

    private FavoriteListener favoriteListener;

    private ChevronListener chevronListener;

    private final Activity activity;

    private final SessionStore settings;

    /**
     * Read only at bind time, and setShowSubtitle triggers no rebind, so a change shows on rows
     * bound after it.
     */
    private boolean showSubtitle = false;

    /**
     * Every voucher added, unfiltered; the filter replaces it with a de-duplicated list, and
     * favourite changes are copied into it by voucher id.
     */
    private ArrayList allItems = new ArrayList<Voucher>();

    /**
     * The rows on screen; positions given to getItem, removeItem and insertItem index this list,
     * not allItems, and publishResults replaces it with the filter's list.
     */
    private ArrayList visibleItems = new ArrayList<Voucher>();

    /**
     * When true, each bind loads the voucher image; otherwise the image view is hidden.
     */
    private boolean gridMode;

    /**
     * Holds settings.getGridLayout() in grid mode and "list" otherwise; the constructor and
     * setGridMode keep it in step with gridMode.
     */
    private String layoutMode;

    private LinearLayout.LayoutParams itemLayoutParams;

    /**
     * Opened on the first favourite tap handled without a listener, or in bindPlaceholder, then
     * reused, and opened again if found closed.
     */
    SQLiteDatabase database;

    /**
     * Index in visibleItems of the last header tapped, or -1 after construction and after
     * clearItems; onHeaderClick uses it to collapse that row when another header is tapped.
     */
    int selectedPosition;

    /**
     * Looks up the views of one inflated row once, so bindExpandableItem only sets values on a
     * recycled holder.
     */
    public static class ExpandableViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout header;

        ImageView image;

        TextView title;

        TextView subtitle;

        TextView status;

        TextView amount;

        ImageButton chevron;

        LinearLayout body;

        LinearLayout descriptionContainer;

        WebView descriptionView;

        MaterialButton favoriteButton;

        MaterialButton actionButton;

        ExpandableViewHolder(View itemView) {
            super(itemView);
    
            header = (RelativeLayout) itemView.findViewById(R.id.header);
    
            image = (ImageView) itemView.findViewById(R.id.image);
    
            title = (TextView) itemView.findViewById(R.id.title);
    
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
    
            status = (TextView) itemView.findViewById(R.id.status);
    
            amount = (TextView) itemView.findViewById(R.id.amount);
    
            chevron = (ImageButton) itemView.findViewById(R.id.chevron);
    
            body = (LinearLayout) itemView.findViewById(R.id.body);
    
            descriptionContainer = (LinearLayout) itemView.findViewById(R.id.descriptionLayout);
    
            descriptionView = (WebView) itemView.findViewById(R.id.webView);
    
            favoriteButton = (MaterialButton) itemView.findViewById(R.id.buttonFavorite);
    
            actionButton = (MaterialButton) itemView.findViewById(R.id.button);
        }
    }

    public static abstract class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        protected PlaceholderViewHolder() {
            super(null);
        }
    }

    /**
     * The grid setting is read here once; a later change to the stored setting only takes effect
     * through setGridMode. selectedPosition starts at -1, meaning no row is expanded.
     */
    public ExpandableProductAdapter(Activity activity) {
        this.activity = activity;

        this.settings = SessionStore.getInstance(activity);

        this.gridMode = this.settings.isGridMode();

        this.layoutMode = this.gridMode ? this.settings.getGridLayout() : "list";

        this.selectedPosition = -1;
    }

    /**
     * chevronListener is called without a null check, so setChevronListener must be called before
     * any action button can be tapped.
     */
    private void onActionClick(ExpandableViewHolder expandableViewHolder, View view) {
        this.chevronListener.onChevronClick(expandableViewHolder.j());
    }

    /**
     * The collapse is skipped when nothing is selected, when the same row is tapped again (the
     * toggle alone then decides) or when the tapped j() is past the end. Example: row 2 expanded,
     * tap row 5: row 2 is set collapsed and m(2) is called, then row 5 flips to expanded and
     * selectedPosition becomes 5. Tapping row 5 again flips it closed, and selectedPosition stays
     * 5.
     */
    private void onHeaderClick(ExpandableViewHolder viewHolder, View view) {
        // Collapse the previously expanded item before toggling this one
        if (selectedPosition >= 0
                && selectedPosition != viewHolder.j()
                && viewHolder.j() <= getItemCount() - 1) {

            // selectedPosition can point past the end after a removal or a new filter result, so
            // getItem may throw; the exception is caught and logged so the tap still toggles the
            // new row.
            try {
                Voucher item = getItem(selectedPosition);

                item.setExpanded(false);

                visibleItems.set(selectedPosition, item);

                m(selectedPosition);
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }

        Voucher voucher = getItem(viewHolder.j());

        // Recorded before the toggle, so a second tap on an open row closes it but keeps it as the
        // selection.
        selectedPosition = viewHolder.j();

        voucher.setExpanded(!voucher.isExpanded());

        visibleItems.set(viewHolder.j(), voucher);

        m(viewHolder.j());
    }

    /**
     * Sends the chevron tap through the header's click listener, so both share the
     * collapse-and-toggle logic of onHeaderClick.
     */
    private static void forwardChevronClick(ExpandableViewHolder expandableViewHolder, View view) {
        expandableViewHolder.header.performClick();
    }

    /**
     * Goes through the whole of allItems without stopping at the first match, so every entry with
     * that id gets the flag, including duplicates left until the next filter run and items the
     * current search hides.
     */
    private void updateFavoriteInList(int voucherId, boolean isFavorite) {
        for (int i = 0; i < this.allItems.size(); i++) {
            if (((Voucher) this.allItems.get(i)).getVoucherId() == voucherId) {
                Voucher item = (Voucher) this.allItems.get(i);

                item.setFavorite(isFavorite);

                this.allItems.set(i, item);
            }
        }
    }

    /**
     * Appends to both lists, so a voucher added during a search shows even if its title does not
     * match, until the filter runs again.
     */
    public void addItem(Voucher voucher) {
        this.allItems.add(voucher);
        this.visibleItems.add(voucher);
        o(getItemCount() - 1);
    }

    /**
     * selectedPosition is reset even when the list was already empty. allItems is cleared too when
     * the filter shows no rows.
     */
    public void clearItems() {
        if (getItemCount() != 0 || !this.allItems.isEmpty()) {
            this.allItems.clear();
            this.visibleItems.clear();
            l();
        }

        this.selectedPosition = -1;
    }

    /**
     * Indexes the filtered list; ArrayList.get throws IndexOutOfBoundsException for a position
     * outside 0 to getItemCount() - 1.
     */
    public Voucher getItem(int position) {
        return (Voucher) this.visibleItems.get(position);
    }

    public ChevronListener getChevronListener() {
        return this.chevronListener;
    }

    /**
     * Every view that a recycled holder might carry over from another voucher is set again here:
     * image, subtitle, chevron angle, body, description, colours, button label and the click
     * listeners.
     */
    public void bindExpandableItem(ExpandableViewHolder expandableViewHolder, int position) {
        Voucher voucher = (Voucher) this.visibleItems.get(position);

        if (this.gridMode) {
            // The default image is set first, so a recycled row does not show the previous
            // voucher's picture while Picasso loads the new one.
            expandableViewHolder.image.setImageResource(R.drawable.image_default);

            expandableViewHolder.image.setVisibility(View.VISIBLE);

            RequestCreator requestCreator = Picasso.get().load(voucher.getImageUrl());

            requestCreator.h(R.drawable.image_default);

            requestCreator.c(R.drawable.image_broken);

            requestCreator.j(new RoundedCornersTransform(8, 0));

            requestCreator.into(expandableViewHolder.image);
        } else {
            expandableViewHolder.image.setVisibility(View.GONE);
        }

        expandableViewHolder.subtitle.setText(voucher.getSubtitle());

        expandableViewHolder.subtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);

        expandableViewHolder.amount.setText(voucher.getAmount());

        // Both are reset to the collapsed look before the expanded check below decides the final
        // state.
        expandableViewHolder.chevron.setRotation(0);

        expandableViewHolder.body.setVisibility(View.GONE);

        // The HTML is looked up by product id and voucher id; a null or empty result hides the
        // whole description block.
        String detailHtml = this.settings.getDetailHtml(voucher.getProductId(), voucher.getVoucherId());

        if (detailHtml == null || detailHtml.isEmpty()) {
            expandableViewHolder.descriptionContainer.setVisibility(View.GONE);
        } else {
            // Each link tapped in the description goes to settings.handleUrl, and returning true
            // keeps the WebView from loading the link itself.
            expandableViewHolder.descriptionView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                    settings.handleUrl(str);
                    return true;
                }
            });

            this.settings.loadHtml(this.activity, expandableViewHolder.descriptionView,
                    detailHtml);

            expandableViewHolder.descriptionContainer.setVisibility(View.VISIBLE);
        }

        // Expanded rows allow up to six title lines and turn the chevron to 180 degrees, while
        // collapsed rows clip the title to one line. An animation starts on every bind in both
        // branches, including when a row scrolls back into view.
        if (voucher.isExpanded()) {
            expandableViewHolder.title.setMaxLines(6);
            expandableViewHolder.chevron.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
            expandableViewHolder.body.setVisibility(View.VISIBLE);
            expandableViewHolder.body.startAnimation(AnimationUtils.loadAnimation(expandableViewHolder.body.getContext(), R.anim.slide_up));
        } else {
            expandableViewHolder.title.setMaxLines(1);
            expandableViewHolder.chevron.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
            expandableViewHolder.body.setVisibility(View.GONE);
            expandableViewHolder.body.startAnimation(AnimationUtils.loadAnimation(expandableViewHolder.body.getContext(), R.anim.slide_down));
        }

        expandableViewHolder.title.setText(voucher.getTitle());
        // The listeners capture the holder and read holder.j() at click time, not the position
        // argument of this bind.
        expandableViewHolder.header.setOnClickListener((View view) -> {
            onHeaderClick(expandableViewHolder, view);
        });
        expandableViewHolder.chevron.setOnClickListener((View view) -> {
            forwardChevronClick(expandableViewHolder, view);
        });

        if (voucher.isFavorite()) {
            expandableViewHolder.favoriteButton.setIconResource(R.drawable.ic_favorite_primary_24dp);
        } else {
            expandableViewHolder.favoriteButton.setIconResource(R.drawable.ic_favorite_border_black_24dp);
        }

        expandableViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (favoriteListener != null) {
                    favoriteListener.onFavoriteClick(expandableViewHolder.j());
                } else {
                    // The database is opened here on first use and reused by later taps.
                    if (database == null || !database.isOpen()) {
                        database = new DatabaseHelper(activity).getReadableDatabase();
                    }

                    Voucher voucher = getItem(expandableViewHolder.j());

                    Resources resources;

                    int messageResId;

                    // Flips the flag and mirrors it in the favorites table: removal deletes every
                    // row with this voucher_id, and adding inserts the product, provider and
                    // voucher ids.
                    if (voucher.isFavorite()) {
                        voucher.setFavorite(false);

                        database.delete("favorites",
                                "voucher_id=" + voucher.getVoucherId(), null);

                        resources = activity.getResources();
                        messageResId = R.string.deleted_from_favorites;
                    } else {
                        voucher.setFavorite(true);

                        ContentValues contentValues = new ContentValues();

                        contentValues.put("product_id", voucher.getProductId());
                        contentValues.put("provider_id", Integer.valueOf(voucher.getProviderId()));
                        contentValues.put("voucher_id", Integer.valueOf(voucher.getVoucherId()));

                        database.insert("favorites", null, contentValues);

                        resources = activity.getResources();
                        messageResId = R.string.added_to_favorites;
                    }

                    ToastHelper.makeText(activity,
                            resources.getString(messageResId),
                            0, ToastHelper.STYLE_DEFAULT).show();

                    // The flag goes into visibleItems and then, by id, into allItems, so it
                    // survives the next filter run, which rebuilds visibleItems from allItems.
                    visibleItems.set(expandableViewHolder.j(), voucher);

                    updateFavoriteInList(voucher.getVoucherId(), voucher.isFavorite());

                    m(expandableViewHolder.j());
                }
            }
        });

        // Only status 1 counts as available. Any other value shows the status label, disables the
        // action button and draws the title and amount in a fixed colour.
        if (voucher.getStatus() == 1) {
            expandableViewHolder.status.setVisibility(View.GONE);
            expandableViewHolder.actionButton.setEnabled(true);
            expandableViewHolder.amount.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            expandableViewHolder.title.setTextColor(ThemeAttrResolver.getColor(activity, R.attr.colorOnSurface, Color.BLACK));
        } else {
            expandableViewHolder.status.setVisibility(View.VISIBLE);
            expandableViewHolder.actionButton.setEnabled(false);
            expandableViewHolder.amount.setTextColor(Color.parseColor("#888888"));
            expandableViewHolder.title.setTextColor(Color.parseColor("#888888"));
        }

        // The first match sets the label: the product id prefixes "rental" or "sewa", then
        // "donasi" (case-sensitive), then the title prefixes "cek" and "bayar" (case-insensitive),
        // else buy. Example: a product id "abc" with title "Bayar Tagihan" gets the pay label.
        if (voucher.getProductId().startsWith("rental") || voucher.getProductId().startsWith("sewa")) {
            expandableViewHolder.actionButton.setText(R.string.rent);
        } else if (voucher.getProductId().startsWith("donasi")) {
            expandableViewHolder.actionButton.setText(R.string.donation);
        } else if (voucher.getTitle().toLowerCase().startsWith("cek")) {
            expandableViewHolder.actionButton.setText(R.string.cek);
        } else if (voucher.getTitle().toLowerCase().startsWith("bayar")) {
            expandableViewHolder.actionButton.setText(R.string.pay);
        } else {
            expandableViewHolder.actionButton.setText(R.string.buy);
        }

        expandableViewHolder.actionButton.setOnClickListener((View view) -> {
            onActionClick(expandableViewHolder, view);
        });
    }

    public void bindPlaceholder(PlaceholderViewHolder placeholderViewHolder, int position) {
        if (this.database == null || !this.database.isOpen()) {
            this.database = new DatabaseHelper(this.activity).getReadableDatabase();
        }

        Voucher voucher = (Voucher) this.visibleItems.get(position);

        if (!this.layoutMode.equals("grid")) {
            throw null;
        } else {
            this.itemLayoutParams.getClass();
            throw null;
        }
    }

    /**
     * The row is removed from the visible list by index and the same voucher from allItems, where
     * a filter may have put it at another index. A failure on allItems is only logged, so the
     * visible removal and notifications still happen.
     */
    public void removeItem(int position) {
        Voucher voucher = (Voucher) this.visibleItems.remove(position);

        try {
            this.allItems.remove(voucher);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        q(position);

        p(position, this.visibleItems.size());
    }

    /**
     * In allItems the voucher goes before the one that shows at this position, or at the end.
     */
    public void insertItem(int position, Voucher voucher) {
        // Example: visible [A, C] and all [A, B, C]; inserting X at 1 finds C at index 2 of
        // allItems, giving all [A, B, X, C] and visible [A, X, C]. If the voucher at that position
        // is not in allItems, indexOf returns -1 and the add throws, which is caught and logged,
        // so X shows but is absent from allItems.
        int allPosition = position < this.visibleItems.size() ? this.allItems.indexOf(this.visibleItems.get(position)) : this.allItems.size();

        this.visibleItems.add(position, voucher);

        try {
            this.allItems.add(allPosition, voucher);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        o(position);
    }

    public void setFavoriteListener(FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setChevronListener(ChevronListener chevronListener) {
        this.chevronListener = chevronListener;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }

    /**
     * Takes a fresh grid layout name from settings on each call; the stored grid flag itself is
     * not read here.
     */
    public void setGridMode(boolean gridMode) {
        this.layoutMode = gridMode ? this.settings.getGridLayout() : "list";

        this.gridMode = gridMode;

        l();
    }

    @Override
    public int getItemCount() {
        return this.visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and reassigns allItems there, while
        // publishResults replaces visibleItems on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList items = new ArrayList<Voucher>();

                String searchText = charSequence.toString();

                ArrayList uniqueItems = new ArrayList<Voucher>();

                List uniqueIds = new ArrayList<String>();

                // Drop vouchers with a repeated id before filtering
                for (int i = 0; i < allItems.size(); i++) {
                    // Ids are compared as strings, and the first occurrence wins, so order is
                    // kept. Example: ids 3, 5, 3 leave the first 3 and the 5.
                    if (!uniqueIds.contains(String.valueOf(((Voucher) allItems.get(i)).getVoucherId()))) {
                        uniqueIds.add(String.valueOf(((Voucher) allItems.get(i)).getVoucherId()));
                        uniqueItems.add(allItems.get(i));
                    }
                }

                // The de-duplicated list replaces allItems for good, so duplicates added through
                // addItem are gone after any filter run, even when the search is later cleared.
                allItems = uniqueItems;

                // A copy, so that adding to or removing from one list leaves the other alone.
                if (searchText.isEmpty()) {
                    items = new ArrayList<Voucher>(allItems);
                } else {
                    // Case-insensitive substring match on the title only. Example: "pulsa" matches
                    // "Paket Pulsa 10K".
                    for (Voucher item : (ArrayList<Voucher>) allItems) {
                        if (item.getTitle().toLowerCase().contains(searchText.toLowerCase())) {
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
                visibleItems = (ArrayList) filterResults.values;

                l();
            }
        };
    }

    /**
     * onCreateViewHolder only creates ExpandableViewHolder, so the first branch handles every
     * holder it produces.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ExpandableViewHolder) {
            bindExpandableItem((ExpandableViewHolder) viewHolder, position);
        } else {
            b_2.a(viewHolder);

            bindPlaceholder((PlaceholderViewHolder) null, position);
        }
    }

    /**
     * viewType is ignored and every row uses the same layout; grid mode only changes what is bound
     * into it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());

        return new ExpandableProductAdapter.ExpandableViewHolder(
                layoutInflater.inflate(R.layout.product_list_expandable, viewGroup, false));
    }
}
