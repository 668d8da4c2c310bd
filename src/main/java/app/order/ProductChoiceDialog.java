/*
 * Turns an inquiry's choices object into a list dialog. show builds one label per item from its
 * name and formatted price, and pick turns the tapped item into a Voucher and passes it, with any
 * billing details, phone and customer id, to a new OrderDialogController before calling showNext.
 */
package app.order;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.kimnoon.cell.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.SessionStore;
import app.model.Voucher;

/**
 * The products an inquiry offers for a transaction. Each item is a voucher, with the customer id,
 * phone and billing details it goes on with when the transaction carried them; a pick opens the
 * order sheet for it.
 */
public class ProductChoiceDialog
{
    private final Activity activity;
    private final int transactionId;
    private final JSONObject choices;

    public ProductChoiceDialog(Activity activity, int transactionId, JSONObject choices)
    {
        this.activity = activity;
        this.transactionId = transactionId;
        this.choices = choices;
    }

    public void show()
    {
        // The choices object must hold an items array; its order is the order of the labels, which
        // pick relies on through the tapped index.
        JSONArray items = choices.optJSONArray("items");
        SessionStore session = SessionStore.getInstance(activity);
        String[] labels = new String[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            labels[i] = item.optString("name") + " - " + session.formatPrice(item.optInt("price"));
        }
        // Without a title the localized default is used, and the transaction id is appended: title
        // "Top-up" and id 42 give "Top-up (#42)".
        String title = choices.optString("title", activity.getString(R.string.choose_product));
        new AlertDialog.Builder(activity)
                .setTitle(title + " (#" + transactionId + ")")
                .setItems(labels, (dialog, which) -> pick(items.optJSONObject(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void pick(JSONObject item)
    {
        try {
            OrderDialogController order = new OrderDialogController(activity);
            // Voucher.fromJson needs the item's id, name, product, provider_id, provider, type,
            // price and status; if one is missing, the JSONException message is shown in an alert
            // and no order sheet opens.
            order.setVoucher(Voucher.fromJson(activity, item));
            JSONArray billing = item.optJSONArray("billing_details");
            if (billing != null && billing.length() > 0) {
                order.setBillingDetails(billing);
            }
            // optString gives an empty string for an absent key, so the controller gets empty
            // strings when the transaction carried no phone or customer id.
            order.setPhoneNumber(item.optString("phone"));
            order.setCustomerId(item.optString("customer_id"));
            order.showNext();
        } catch (JSONException e) {
            AlertHelper.show(activity, e.getMessage(), false);
        }
    }
}
