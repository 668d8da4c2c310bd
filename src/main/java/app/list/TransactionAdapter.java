/*
 * Shows a list of transactions in a RecyclerView, each row with voucher nominal, customer id or
 * phone number, price, date, a status coloured by state, and one action button. Items are appended
 * with addItem, and clicks are passed to an optional TransactionListener set with setListener.
 * Binding happens in the static TransactionHolder.bindTransaction, which reads the item from the
 * adapter's list at the holder's current position. The action button is a WhatsApp help link on
 * two hosts and a re-order button elsewhere, while a tap on the row itself reports an item click.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.kimnoon.cell.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.data.SessionStore;
import app.data.Transaction;

public class TransactionAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of Transaction entries, cast back in bindTransaction.
     */
    private final ArrayList items = new ArrayList();
    private final boolean compact;
    /**
     * May stay null, and both dispatch helpers then drop the click.
     */
    private TransactionListener listener;

    static abstract class BaseTransactionHolder extends RecyclerView.ViewHolder {
        public static void bindPlaceholder(BaseTransactionHolder holder, TransactionAdapter self) {
            // Never reached: the adapter only creates TransactionHolder instances
            throw new NullPointerException();
        }

        protected BaseTransactionHolder() {
            super(null);
        }
    }

    static class TransactionHolder extends RecyclerView.ViewHolder {
        private final TextView voucher;
        private final TextView phoneNumber;
        private final TextView price;
        private final TextView date;
        private final TextView status;
        private final MaterialButton actionButton;

        TransactionHolder(View view) {
            super(view);
            voucher = itemView.findViewById(R.id.voucher);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            price = itemView.findViewById(R.id.price);
            date = itemView.findViewById(R.id.date);
            status = itemView.findViewById(R.id.status);
            actionButton = itemView.findViewById(R.id.button);
        }

        /**
         * The first matching state decides the colour, in the order pending, processing, success,
         * then failed or cancelled; any other state is black.
         */
        private static int statusColor(Context context, Transaction transaction) {
            if (transaction.isPending())
                return context.getResources().getColor(R.color.warning);
            else if (transaction.isProcessing())
                return context.getResources().getColor(R.color.info);
            else if (transaction.isSuccess())
                return context.getResources().getColor(R.color.success);
            else if (transaction.isFailed() || transaction.isCancelled())
                return context.getResources().getColor(R.color.danger);
            else
                return context.getResources().getColor(R.color.black);
        }

        /**
         * The message lists the transaction's id, voucher nominal, customer id, phone number,
         * status and date. It is URL-encoded as UTF-8 and opened as a wa.me link to the "wa_cs"
         * number, or to the built-in default when none is stored. UTF-8 is always supported, so
         * the catch exists only for the checked exception.
         */
        private static void sendComplaint(Transaction transaction, SessionStore session, View view) {
            try {
                String message = "Komplain Transaksi\n\n" +
                        "ID TRX: " + transaction.getId() + "\n" +
                        "Nominal Voucher: " + transaction.getVoucherNominal() + "\n" +
                        "Nominal/ID Plgn: " + transaction.getCustomerId() + "\n" +
                        "Nomor HP: " + transaction.getPhoneNumber() + "\n" +
                        "Status: " + transaction.getStatus() + "\n" +
                        "Tanggal: " + transaction.getDate() + "\n\n";

                session.openUrl("https://wa.me/" + session.getString("wa_cs", "62811000000") + "?text=" + URLEncoder.encode(message, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * The index is read from getAdapterPosition at click time, so it reflects the row's
         * current place, while the transaction is the one captured at bind.
         */
        private static void dispatchReorderClick(TransactionAdapter self, TransactionHolder holder, Transaction transaction, View v) {
            if (self.listener != null)
                self.listener.onReorderClick(v, holder.getAdapterPosition(), transaction);
        }

        /**
         * Works like dispatchReorderClick, but for a tap anywhere on the row.
         */
        private static void dispatchItemClick(TransactionAdapter self, TransactionHolder holder, Transaction transaction, View v) {
            if (self.listener != null)
                self.listener.onItemClick(v, holder.getAdapterPosition(), transaction);
        }

        public static void bindTransaction(TransactionHolder holder, TransactionAdapter self) {
            // The row's layout params are changed in place. The first row gets a top margin equal
            // to its bottom margin, so the space above it matches the gaps between rows. For
            // example, with bottomMargin 8, row 0 gets topMargin 8 and every other row gets 0,
            // which also clears a margin left over from an earlier bind at position 0.
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.topMargin = (holder.getAdapterPosition() == 0 ? params.bottomMargin : 0);

            Transaction transaction = (Transaction) self.items.get(holder.getAdapterPosition());
            holder.voucher.setText(transaction.getVoucherNominal());
            // The customer id is preferred when it is non-null and non-empty; otherwise the phone
            // number is shown.
            holder.phoneNumber.setText(
                    (transaction.getCustomerId() != null && !transaction.getCustomerId().isEmpty()) ?
                            transaction.getCustomerId() :
                            transaction.getPhoneNumber()
            );
            holder.price.setText(transaction.getPrice());
            holder.date.setText(transaction.getDate());
            holder.status.setTextColor(statusColor(holder.status.getContext(), transaction));
            holder.status.setText(transaction.getStatus());

            SessionStore session = SessionStore.getInstance(holder.actionButton.getContext());

            // These hosts get a WhatsApp help button instead of re-order
            if (session.getDomain().equals("shop.example") || session.getDomain().equals("app-v2.shop.example")) {
                holder.actionButton.setText(R.string.help);
                holder.actionButton.setIcon(ContextCompat.getDrawable(holder.actionButton.getContext(), R.drawable.ic_whatsapp));
                holder.actionButton.setOnClickListener(view -> sendComplaint(transaction, session, view));
            } else {
                // Re-order rows pass the tap to the listener rather than opening a link.
                holder.actionButton.setText(R.string.re_order);
                holder.actionButton.setOnClickListener((view) -> dispatchReorderClick(self, holder, transaction, view));
            }

            // Tapping the row reports it to the listener, together with the transaction captured
            // here.
            holder.itemView.setOnClickListener(view -> dispatchItemClick(self, holder, transaction, view));
        }
    }

    public TransactionAdapter(boolean compact) {
        this.compact = compact;
    }

    public void addItem(Transaction item) {
        items.add(item);
        // The appended item sits at size minus one after the add, which is the index reported as
        // inserted.
        notifyItemInserted(items.size() - 1);
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof TransactionHolder)
            TransactionHolder.bindTransaction((TransactionHolder) viewHolder, this);
        else
            BaseTransactionHolder.bindPlaceholder(null, this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // A single view type is used, so i is ignored.
        return new TransactionHolder(inflater.inflate(R.layout.transactions_list_item_v2, viewGroup, false));
    }

    /**
     * Callbacks get the clicked view, the row's position at click time and the transaction that
     * was bound to that row.
     */
    public interface TransactionListener {
        void onItemClick(View view, int index, Transaction transaction);
        void onReorderClick(View view, int index, Transaction transaction);
    }
}
