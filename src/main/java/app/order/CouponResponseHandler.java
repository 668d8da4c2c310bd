/*
 * Handles the server reply to the coupon lookup that is sent when the coupon sheet opens, and
 * fills that sheet's coupon list. Each callback first checks that the sheet is still showing, so a
 * reply that arrives after the user has closed it changes no views. The progress row is hidden
 * whether the lookup works, fails or returns bad JSON. The title above the list appears only when
 * at least one coupon comes back.
 */
package app.order;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.list.CouponListAdapter;
import app.util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CouponResponseHandler implements ApiClient.ApiCallback {
    final OrderDialogController controller;
    final DialogInterface dialog;
    final LinearLayout progressLayout;
    final TextView title;
    final CouponListAdapter adapter;

    CouponResponseHandler(OrderDialogController controller, DialogInterface dialog, LinearLayout progressLayout,
                          TextView title, CouponListAdapter adapter)
    {
        this.controller = controller;
        this.dialog = dialog;
        this.progressLayout = progressLayout;
        this.title = title;
        this.adapter = adapter;
    }

    @Override
    public void onSuccess(String response) {
        // The cast relies on dialog being the BottomSheetDialog that the controller passes in from
        // its show listener.
        if (((BottomSheetDialog) dialog).isShowing()) {
            try {
                JSONObject object = new JSONObject(response);
                // The row is hidden before success is read, so a reply whose success is false
                // still clears the spinner and leaves the list empty.
                progressLayout.setVisibility(View.GONE);
                if (object.getBoolean("success")) {
                    if (object.has("coupon")) {
                        JSONObject json = object.getJSONObject("coupon");
                        if (json.getBoolean("success")) {
                            JSONArray coupons = json.getJSONArray("results");
                            if (coupons.length() > 0) {
                                title.setVisibility(View.VISIBLE);
                                for (int i = 0; i < coupons.length(); i++) {
                                    JSONObject c = coupons.getJSONObject(i);
                                    // Each coupon needs all five keys. A missing key throws
                                    // JSONException, which ends the loop with the earlier coupons
                                    // already added.
                                    adapter.addItem(new CouponListAdapter.Coupon()
                                            .setCode(c.getString("code"))
                                            .setRefId(c.getString("ref_id"))
                                            .setName(c.getString("name"))
                                            .setDescription(c.getString("description"))
                                            .setEnabled(c.getBoolean("enabled")));
                                }
                            }
                        }
                    } else {
                        if (((BottomSheetDialog) dialog).isShowing()) {
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (JSONException e) {
                // Reached for an unparsable body or for any required key missing from the
                // envelope.
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(String e) {
        if (((BottomSheetDialog) dialog).isShowing()) {
            progressLayout.setVisibility(View.GONE);
        }
    }
}
