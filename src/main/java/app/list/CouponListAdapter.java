package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kimnoon.cell.R;

import java.util.ArrayList;

/**
 * The coupons offered for an order. A click on an enabled coupon reports its position.
 */
public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.Holder>
{
    public interface OnItemSelectedListener
    {
        void onItemSelected(int position);
    }

    /** A coupon: its code and reference, what it is called and says, and whether it can be used. */
    public static class Coupon
    {
        private String code;
        private String refId;
        private String name;
        private String description;
        private boolean enabled;

        public String getCode()
        {
            return code;
        }

        public Coupon setCode(String code)
        {
            this.code = code;
            return this;
        }

        public String getRefId()
        {
            return refId;
        }

        public Coupon setRefId(String refId)
        {
            this.refId = refId;
            return this;
        }

        public Coupon setName(String name)
        {
            this.name = name;
            return this;
        }

        public Coupon setDescription(String description)
        {
            this.description = description;
            return this;
        }

        public Coupon setEnabled(boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }
    }

    static class Holder extends RecyclerView.ViewHolder
    {
        final TextView code;
        final TextView name;
        final TextView description;

        Holder(View itemView)
        {
            super(itemView);
            code = itemView.findViewById(R.id.code);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);
        }
    }

    private final ArrayList<Coupon> items = new ArrayList<>();
    private OnItemSelectedListener listener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        this.listener = listener;
    }

    public void addItem(Coupon coupon)
    {
        items.add(coupon);
        notifyItemInserted(items.size() - 1);
    }

    public Coupon getItem(int position)
    {
        return items.get(position);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position)
    {
        Coupon coupon = items.get(position);
        holder.code.setText(coupon.code);
        holder.name.setText(coupon.name);
        holder.description.setText(coupon.description);
        holder.itemView.setEnabled(coupon.enabled);
        holder.itemView.setAlpha(coupon.enabled ? 1f : 0.5f);
        holder.itemView.setOnClickListener(coupon.enabled && listener != null
                ? v -> listener.onItemSelected(holder.getAdapterPosition()) : null);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
