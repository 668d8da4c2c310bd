/*
 * Shows a list of deposits in a RecyclerView, where each row gets amount, payment method, date and
 * a status coloured by state, and a null entry becomes a separate "more" row. Items are appended
 * one at a time through addItem, which notifies the insertion at the end of the list.
 * getItemViewType returns 2 for a null entry and 1 otherwise, and onCreateViewHolder picks the
 * layout from that number, so the two must stay in step. Deposit rows are bound by the static
 * DepositHolder.bindDeposit, which reads the item from the adapter's list and wires taps to a
 * detail screen or, on two hosts, a WhatsApp complaint.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.kimnoon.cell.R;
import com.w38s.DepositDetailsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.data.DepositItemParser;
import app.data.SessionStore;

public class DepositAdapter extends RecyclerView.Adapter {
    /**
     * Raw list holding DepositItemParser entries, or null for the more row; bindDeposit casts each
     * non-null entry back, and a null passed to addItem becomes a more row.
     */
    private final ArrayList items = new ArrayList();

    /**
     * Holder for the more row; it keeps no fields, and onBindViewHolder leaves it as inflated.
     */
    static class MoreHolder extends RecyclerView.ViewHolder {
        MoreHolder(View view) {
            super(view);
        }
    }

    public static class DepositHolder extends RecyclerView.ViewHolder {
        private final TextView payment, status, date, amount;
        private final MaterialButton actionButton;

        DepositHolder(View view) {
            super(view);
            payment = itemView.findViewById(R.id.payment);
            amount = itemView.findViewById(R.id.amount);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
            actionButton = itemView.findViewById(R.id.button);
        }

        /**
         * States are checked in the order pending, processing, success, then failed or cancelled,
         * so the first true check decides the colour; a deposit matching none of them is shown in
         * black.
         */
        private static int statusColor(Context context, DepositItemParser deposit) {
            if (deposit.isPending())
                return context.getResources().getColor(R.color.warning);
            else if (deposit.isProcessing())
                return context.getResources().getColor(R.color.info);
            else if (deposit.isSuccess())
                return context.getResources().getColor(R.color.success);
            else if (deposit.isFailed() || deposit.isCancelled())
                return context.getResources().getColor(R.color.danger);
            else
                return context.getResources().getColor(R.color.black);
        }

        /**
         * Builds a plain-text complaint from the deposit's fields, URL-encodes it as UTF-8 and
         * opens a wa.me link to the number stored under "wa_cs", or the built-in default when none
         * is stored. UTF-8 is always supported, so the catch is there only for the checked
         * exception.
         */
        private static void sendComplaint(DepositItemParser deposit, SessionStore session, View view) {
            try {
                String message = "Komplain Deposit\n\n" +
                        "ID: " + deposit.getId() + "\n" +
                        "Jumlah: " + deposit.getAmount() + "\n" +
                        "Pembayaran: " + deposit.getPaymentMethod() + "\n" +
                        "Status: " + deposit.getStatus() + "\n" +
                        "Tanggal: " + deposit.getDate() + "\n\n";

                session.openUrl("https://wa.me/" + session.getString("wa_cs", "62811000000") + "?text=" + URLEncoder.encode(message, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                // No-op
            }
        }

        /**
         * Starts DepositDetailsActivity from the row's own context, passing the deposit id as the
         * "id" extra.
         */
        private static void openDetails(DepositHolder holder, DepositItemParser deposit, View view) {
            Intent intent = new Intent(holder.itemView.getContext(), DepositDetailsActivity.class);
            intent.putExtra("id", deposit.getId());
            holder.itemView.getContext().startActivity(intent);
        }

        public static void bindDeposit(DepositHolder holder, DepositAdapter self) {
            // The item is read at getAdapterPosition rather than at a passed position, so this
            // must be called while the holder is bound to a row.
            DepositItemParser deposit = (DepositItemParser) self.items.get(holder.getAdapterPosition());
            holder.amount.setText(deposit.getAmount());
            holder.payment.setText(deposit.getPaymentMethod());
            String status = deposit.getStatus();

            SessionStore session = SessionStore.getInstance(holder.actionButton.getContext());
            // Only these hosts show the WhatsApp complaint button
            if (session.getDomain().equals("shop.example") || session.getDomain().equals("app-v2.shop.example")) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(view -> sendComplaint(deposit, session, view));
            }
            else {
                // Both visibility and listener are reset here, because a recycled holder may still
                // carry the button set up for a row bound under the other branch.
                holder.actionButton.setVisibility(View.GONE);
                holder.actionButton.setOnClickListener(null);
            }

            holder.status.setTextColor(statusColor(holder.status.getContext(), deposit));
            holder.status.setText(status);
            holder.date.setText(deposit.getDate());
            // The lambda captures the deposit bound here, so a tap opens that deposit even if the
            // list changes later.
            holder.itemView.setOnClickListener(view -> openDetails(holder, deposit, view));
        }
    }


    public void addItem(DepositItemParser item) {
        items.add(item);
        // The new item is always last, so its index is the size minus one after the add; for
        // example, a third item is reported as inserted at index 2.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the "more" row
        return items.get(position) == null ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // More rows carry no data, so nothing is bound to them.
        if (!(viewHolder instanceof DepositHolder))
            return;

        DepositHolder depositHolder = (DepositHolder) viewHolder;
        DepositHolder.bindDeposit(depositHolder, this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // View type 2 comes from getItemViewType for a null entry; any other type gets a deposit
        // row.
        if (i == 2)
            return new MoreHolder(inflater.inflate(R.layout.deposit_history_more, viewGroup, false));
        else
            return new DepositHolder(inflater.inflate(R.layout.deposit_list_v2, viewGroup, false));
    }

}
