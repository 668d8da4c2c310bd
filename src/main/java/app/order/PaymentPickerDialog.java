/*
 * Builds the whole sheet in the constructor from the groups given, and show only displays it. Each
 * group adds an optional header and then one radio row per method, all appended in order to a
 * single container. A row's click dismisses the sheet first and then hands that row's method to
 * the listener.
 */
package app.order;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.kimnoon.cell.R;

import java.util.ArrayList;

import app.model.PaymentMethod;

/**
 * A sheet that lists the payment methods by group. The selected method is marked, disabled ones
 * can't be picked, and a pick closes the sheet and goes to the listener.
 */
public class PaymentPickerDialog
{
    public interface OnPaymentSelectedListener
    {
        void onPaymentSelected(PaymentMethod method);
    }

    private final BottomSheetDialog dialog;

    public PaymentPickerDialog(Context context, String title, ArrayList<PaymentMethod.PaymentGroup> groups, OnPaymentSelectedListener listener)
    {
        dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.payment_picker_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        LinearLayout container = view.findViewById(R.id.container);
        for (PaymentMethod.PaymentGroup group : groups) {
            // Null or empty titles add no header, so that group's rows follow straight after the
            // previous group's rows.
            if (group.getTitle() != null && !group.getTitle().isEmpty()) {
                TextView header = (TextView) View.inflate(context, R.layout.payment_picker_group, null);
                header.setText(group.getTitle());
                container.addView(header);
            }
            for (PaymentMethod method : group.getItems()) {
                RadioButton row = (RadioButton) View.inflate(context, R.layout.payment_picker_item, null);
                // Value wins over description: value "x" and description "y" give label, newline,
                // x; when both are empty or null the row shows the label alone.
                String detail = method.getValue() != null && !method.getValue().isEmpty() ? method.getValue() : method.getDescription();
                row.setText(detail != null && !detail.isEmpty() ? method.getLabel() + "\n" + detail : method.getLabel());
                row.setChecked(method.isSelected());
                row.setEnabled(method.isEnabled());
                // The container is a LinearLayout, not a RadioGroup, so the rows don't uncheck
                // each other; the pick reaches the caller only through this listener.
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    listener.onPaymentSelected(method);
                });
                container.addView(row);
            }
        }
        dialog.setContentView(view);
    }

    public void show()
    {
        dialog.show();
    }
}
