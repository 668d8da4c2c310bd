/*
 * Runs a multi-step purchase flow inside one reusable BottomSheetDialog. showNext looks at the
 * current fields and picks the next step: an external URL, the coupon picker, an empty-address
 * notice, quantity entry, phone and customer-id entry, the address list, or order details. It then
 * shows the sheet. Each step's submit or dismiss calls showNext again, or starts a fresh
 * controller that carries state forward (restartOrder, showPpobDialog). Buying goes placeOrder,
 * then sendOrder, then either the listener or checkPinOrSend, then sendRequest, which posts the
 * order and polls the transaction until finishOrder hands the result to the listener or opens the
 * transaction details screen. setVoucher must run before showNext, because nearly every step reads
 * voucher and product.
 */
package app.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.SessionStore;
import app.dialog.LoadingDialog;
import app.keyboard.KeyboardVisibility;
import app.list.CouponListAdapter;
import app.model.Courier;
import app.model.CustomerCheck;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.ShippingAddress;
import app.model.Voucher;
import app.res.ColorResources;
import app.util.ApiClient;
import app.util.DatabaseHelper;
import app.util.ToastHelper;

public class OrderDialogController {

    private final Activity activity;
    private final SessionStore session;
    private final SQLiteDatabase database;
    /**
     * Set only through setVoucher, which also loads the matching product. Most steps dereference
     * both without a null check.
     */
    private Voucher voucher;
    private Product product;
    /**
     * Starts empty and setCustomerId never stores null, so showNext and showOrderDetails can call
     * isEmpty on it directly.
     */
    private String customerId = "";
    private String prefilledName;
    private String prefilledPhone;
    private Drawable customerIcon;
    /**
     * Kept non-null like customerId. An empty value means the user has not entered a number yet.
     */
    private String phoneNumber = "";
    /**
     * Key of the chosen payment method. showOrderDetails resets it to "balance" each time the
     * details view is built.
     */
    private String paymentMethod;
    /**
     * When true, showNext skips the phone and customer-id form even if those fields are still
     * empty.
     */
    private boolean skipCheck;
    /**
     * 0 means no quantity chosen yet. Every request that sends a quantity turns 0 into "1".
     */
    private int quantity;
    /**
     * The one sheet whose content view each step replaces. Show listeners are reattached per step.
     */
    BottomSheetDialog sheet;
    /**
     * Holds the courier picker so that a courier row's click can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * When set, sending, errors, completion and contact picking are routed through it instead of
     * the built-in dialogs and screens.
     */
    private OrderListener listener;
    private FavoriteListener favoriteListener;
    /**
     * Created lazily in sendRequest and reused for resends and for the whole polling phase.
     */
    private LoadingDialog loadingDialog;
    /**
     * Mirrors whether the favorites table holds a row for the current voucher id. toggleFavorite
     * flips it.
     */
    private boolean isFavorite;
    private Drawable productImage;
    private CouponListAdapter.Coupon selectedCoupon;
    private Courier courier;
    /**
     * Background timer that increments pollCount once per second while the order transaction is
     * being polled.
     */
    private Timer pollTimer;
    /**
     * 0 until an order is accepted. sendRequest sets it to 1 and pollTransaction compares it
     * against maxPolls.
     */
    private int pollCount = 0;
    /**
     * With one tick per second, transaction polling gives up about ten seconds after the order is
     * accepted.
     */
    private final int maxPolls = 10;
    private ShippingAddress shipping;
    /**
     * Listens for token broadcasts while an order is in flight. It is registered at most once per
     * controller and cleared on a network error, on a broadcast without a token, or in
     * finishOrder.
     */
    private BroadcastReceiver receiver;
    /**
     * One-shot flag set by tapping the coupon row on the details view. The next showNext shows the
     * coupon picker and clears it.
     */
    private boolean skipCoupon;
    /**
     * Either a JSONArray of label/value pairs or a non-empty String from a previous inquiry. When
     * present, the details view shows it instead of starting a live customer check.
     */
    private Object billingDetails;

    /**
     * The sheet is created before anything else because every step writes into it. The database
     * opened here serves both the favorites and address queries and the favorites inserts and
     * deletes.
     */
    public OrderDialogController(Activity activity) {
        sheet = new BottomSheetDialog(activity);
        this.activity = activity;
        session = SessionStore.getInstance(activity);
        this.quantity = 0;
        database = new DatabaseHelper(activity).getReadableDatabase();
    }

    /**
     * Closes the current sheet and starts a new controller with the carried fields, then calls
     * showNext. After a courier is picked, shipping and courier are both set, so the new
     * controller goes straight to order details. Fields not copied here, such as the selected
     * coupon, prefills, skipCheck and the favorite listener, start at their defaults in the new
     * instance.
     */
    private void restartOrder() {
        if (sheet.isShowing()) sheet.dismiss();
        OrderDialogController od = new OrderDialogController(activity);
        od.setQuantity(quantity);
        od.setVoucher(voucher);
        od.setCustomerId(customerId);
        od.setPhoneNumber(phoneNumber);
        od.setProductImage(productImage);
        od.setCourier(courier);
        od.setShipping(shipping);
        od.setListener(listener);
        od.showNext();
    }

    /**
     * Turns the shipping-cost results into Courier rows and shows them in a cancelable bottom
     * dialog. Picking a row stores it as courier and restarts the flow.
     */
    private void showCourierList(JSONArray shippingCosts) {
        String estimation = activity.getResources().getString(R.string._estimation_);
        ArrayList<Courier> couriers = new ArrayList<>();

        try {
            for (int i = 0; i < shippingCosts.length(); i++) {
                JSONObject cost = shippingCosts.getJSONObject(i);

                Courier courier = new Courier();
                courier.setId(cost.getString("id"));
                courier.setName(cost.getString("name"));
                courier.setCost(cost.getInt("cost"));
                courier.setCostStr(cost.getString("cost_str"));
                // Every {EST} in the localized template is replaced with the etd value, so an etd
                // of "2-3" puts "2-3" wherever the template had the placeholder.
                courier.setEstimation(estimation.replace("{EST}", cost.getString("etd")));
                courier.setPaymentAmount(cost.getInt("payment_amount"));
                courier.setPaymentAmountStr(cost.getString("payment_amount_str"));
                couriers.add(courier);
            }
        } catch (JSONException ignored) {
        }

        View courierView = View.inflate(activity, R.layout.order_courier_dialog, null);

        final RecyclerView recyclerView = courierView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<CourierHolder>() {
            @Override
            public CourierHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(activity).inflate(R.layout.order_courier_list, viewGroup, false);
                return new CourierHolder(view);
            }

            @Override
            public void onBindViewHolder(CourierHolder courierHolder, int i) {
                bindCourier(courierHolder, i);
            }

            public void bindCourier(CourierHolder holder, int position) {
                // Only the first row shows its divider, which acts as a top border for the list.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(couriers.get(position).getName());
                holder.estimation.setText(couriers.get(position).getEstimation());
                holder.cost.setText(couriers.get(position).getCostStr());
                // The listener captures the position at bind time and passes the shared list so
                // selectCourier can look the row up.
                holder.itemView.setOnClickListener((View v) -> selectCourier(couriers, position, v));
            }

            // The picker is dismissed before the flow restarts, so it does not stay open above the
            // new sheet.
            private void selectCourier(ArrayList<Courier> couriers, int position, View v) {
                dialog.dismiss();
                courier = couriers.get(position);
                restartOrder();
            }

            @Override
            public int getItemCount() {
                return couriers.size();
            }
        });

        BottomDialogBuilder builder = new BottomDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(courierView);

        // Kept in the dialog field so that selectCourier can close it later.
        dialog = builder.create();

        dialog.show();
    }

    /**
     * Collects all order fields into request params. A voucherId of 0 falls back to the current
     * voucher, and every caller in this class passes voucher.getId(). Empty ids go out as "" and
     * quantity 0 goes out as "1".
     */
    private void placeOrder(int voucherId, String notificationNumber) {
        Map<String, String> params = session.getDefaultParams();
        params.put("voucher_id", String.valueOf(voucherId == 0 ? voucher.getId() : voucherId));
        params.put("id_plgn", customerId != null && !customerId.isEmpty() ? customerId : "");
        params.put("phone", phoneNumber != null ? phoneNumber : "");
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("sms_notification", notificationNumber);
        // Coupon fields are sent only when a coupon was chosen. A typed code carries an empty ref
        // id.
        if (selectedCoupon != null) {
            params.put("coupon_code", selectedCoupon.getCode());
            params.put("coupon_ref_id", selectedCoupon.getRefId());
        }
        // For physical orders the top-level phone is overwritten with the recipient's phone,
        // replacing the one entered for digital products.
        if (shipping != null) {
            params.put("phone", shipping.getPhone());
            params.put("shipping[name]", shipping.getName());
            params.put("shipping[phone]", shipping.getPhone());
            params.put("shipping[province_id]", String.valueOf(shipping.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shipping.getCityId()));
            params.put("shipping[postal_code]", shipping.getPostalCode());
            params.put("shipping[address]", shipping.getAddress());
        }
        if (courier != null) {
            params.put("shipping[courier_id]", courier.getId());
        }
        params.put("payment", paymentMethod != null ? paymentMethod : "");
        sendOrder(params);
    }

    /**
     * A listener can inspect or extend the params and must call checkPinOrSend itself to continue.
     * Without one, the PIN check runs here. The token receiver also resends through this method,
     * so resends follow the same route.
     */
    private void sendOrder(Map<String, String> params) {
        if (listener != null) {
            listener.onSendOrder(this, params);
        } else {
            checkPinOrSend(params);
        }
    }

    /**
     * Adds the stored location and, when phone is present but empty, the user's own phone. It then
     * shows the loading dialog, registers the token receiver once, and posts the order. A phone
     * key that is missing entirely is left missing.
     */
    private void sendRequest(Map<String, String> params) {
        params.put("longitude", session.prefs().getString("longitude", ""));
        params.put("latitude", session.prefs().getString("latitude", ""));
        params.put("location_updated", String.valueOf(session.prefs().getLong("location_updated", 0)));
        String phone = params.get("phone");
        if (phone != null && phone.isEmpty()) {
            params.put("phone", session.prefs().getString("user_phone", ""));
        }

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!loadingDialog.isShowing()) loadingDialog.show();

        // The receiver captures the params map from the call that registered it. A later token
        // resend therefore updates and resends that same map, PIN included, rather than a newer
        // one.
        if (receiver == null) {
            // Resends the order once a fresh token is broadcast; stops waiting when none is delivered
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String token = intent.getStringExtra("token");
                    if (token != null) {
                        params.put("token", token);
                        sendOrder(params);
                    } else {
                        activity.unregisterReceiver(receiver);
                        receiver = null;
                        loadingDialog.dismiss();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.w38s.TOKEN_RECEIVER");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        ApiClient client = new ApiClient(activity);
        client.post(session.getApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // success reports that the request was handled and status that the order
                        // was accepted. Both must be true before polling starts, otherwise the
                        // server message is shown.
                        if (object.getBoolean("status")) {
                            // Remembers the identifier used for this product: id_plgn when it is
                            // non-empty, otherwise the phone. placeOrder always sets id_plgn. If
                            // params reach here without it, requireNonNull throws.
                            session.saveCustomerId(product
                                    .getCode(), Objects.requireNonNull(params.get("id_plgn")).isEmpty() ? params.get("phone") : params.get("id_plgn"));

                            // The sheet closes but the loading dialog stays up through the polling
                            // phase.
                            sheet.dismiss();

                            // Starting at 1 marks polling as active, because a count of 0 makes
                            // pollTransaction finish at once. The timer then adds 1 each second
                            // from its own thread, independent of how fast requests return.
                            pollCount = 1;
                            pollTimer = new Timer();
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollCount++;
                                }
                            }, 0, 1000);

                            JSONObject results = object.getJSONObject("results");
                            int transactionId = results.getInt("id");

                            // Polling starts from the id the server assigned to the new
                            // transaction.
                            pollTransaction(client, transactionId);
                        } else {
                            loadingDialog.dismiss();
                            showError(object.getString("message"));
                        }
                    } else {
                        loadingDialog.dismiss();
                        showError(object.getString("message"));
                    }
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String e) {
                activity.unregisterReceiver(receiver);
                receiver = null;
                loadingDialog.dismiss();
                showError(e);
            }
        });
    }

    /**
     * Without a listener the error is shown in the app's own alert. With one, the listener decides
     * how to present it.
     */
    private void showError(String message) {
        if (listener == null) {
            AlertHelper.show(activity, message, false);
        } else {
            listener.onError(message);
        }
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private void setShipping(ShippingAddress shipping) {
        this.shipping = shipping;
    }

    /**
     * Builds the coupon picker into the sheet. Its listeners and the coupon request are attached
     * in onCouponSheetShown, after showNext calls sheet.show(). The dismiss listener makes any way
     * of closing the picker (back arrow, row tap, apply button, outside tap) return to the flow
     * through showNext.
     */
    private void showCouponDialog() {
        View couponView = View.inflate(activity, R.layout.order_coupon_dialog, null);

        Toolbar toolbar = couponView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }

        EditText codeEditText = couponView.findViewById(R.id.code);
        // Prefills the code box with a previous choice, so applying the same text again keeps that
        // coupon's ref id.
        if (selectedCoupon != null) {
            codeEditText.setText(selectedCoupon.getCode());
        }
        MaterialButton button = couponView.findViewById(R.id.button);
        TextView title = couponView.findViewById(R.id.title);
        LinearLayout progressLayout = couponView.findViewById(R.id.progressLayout);

        RecyclerView recyclerView = couponView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        CouponListAdapter adapter = new CouponListAdapter();

        recyclerView.setAdapter(adapter);

        sheet.setCancelable(true);
        sheet.setContentView(couponView);
        sheet.setOnDismissListener((DialogInterface dialogInterface) -> onSheetDismissed(dialogInterface));
        sheet.setOnShowListener((DialogInterface dialogInterface) -> onCouponSheetShown(couponView, toolbar, adapter, button, codeEditText, progressLayout, title, dialogInterface));
    }

    /**
     * Shown for physical vouchers when no address is saved yet. The button closes the sheet and
     * opens the address screen in add mode.
     */
    private void showEmptyShippingDialog() {
        View shippingView = View.inflate(activity, R.layout.order_shipping_dialog, null);

        shippingView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        shippingView.findViewById(R.id.recyclerView).setVisibility(View.GONE);

        shippingView.findViewById(R.id.close).setOnClickListener((View v) -> closeShippingDialog(v));

        shippingView.findViewById(R.id.button).setOnClickListener((View v) -> addShippingAddress(v));

        sheet.setContentView(shippingView);
        sheet.setOnShowListener((DialogInterface dialogInterface) -> onEmptyShippingSheetShown(shippingView, dialogInterface));
    }

    /**
     * Requests shipping costs for the current voucher, quantity and the selected address, showing
     * its own blocking loading dialog. shipping must be non-null here, and selectAddress sets it
     * just before the call. On success the courier picker opens; every failure path goes to
     * showError.
     */
    private void fetchShippingCosts() {
        LoadingDialog loading = new LoadingDialog.Builder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> params = session.getDefaultParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shipping.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shipping.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shipping.getPostalCode());
        // Quantity 0 means none was chosen, and it is sent as a single unit.
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));

        ApiClient client = new ApiClient(activity);
        client.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        JSONObject json = object.getJSONObject("shipping_costs");

                        if (json.getBoolean("success")) {
                            showCourierList(json.getJSONArray("results"));
                        } else {
                            showError(json.getString("message"));
                        }
                    } else {
                        showError(object.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String e) {
                loading.dismiss();
                showError(e);
            }
        });
    }

    /**
     * Continues a transaction that needs a follow-up product in a new controller with that product
     * as its voucher. A non-empty billing_details array becomes the billing details. If
     * billing_details is present but empty they stay null, and only when the key is absent is a
     * non-empty sn string used. A result with neither key makes getString throw, and
     * pollTransaction's catch then finishes the order.
     */
    private void showPpobDialog(JSONObject results, Voucher ppobProduct) throws JSONException {
        final OrderDialogController order = new OrderDialogController(activity);
        order.setVoucher(ppobProduct);
        Object billingDetails = null;
        if (results.has("billing_details")) {
            if (results.getJSONArray("billing_details").length() > 0) {
                billingDetails = results.getJSONArray("billing_details");
            }
        } else {
            if (!results.getString("sn").isEmpty()) {
                billingDetails = results.getString("sn");
            }
        }
        order.setBillingDetails(billingDetails);
        order.setPhoneNumber(phoneNumber);
        if (customerId != null) {
            order.setCustomerId(customerId);
        }
        if (listener != null) {
            order.setListener(listener);
        }
        // The new controller receives the phone, customer id and listener but not quantity,
        // shipping or coupon.
        order.showNext();
    }

    /**
     * Asks for the transaction's status and decides whether to finish, branch into a follow-up
     * dialog, or ask again. Each retry is sent as soon as the previous reply arrives, so the
     * request rate depends on the network. Only the timer-driven pollCount bounds the loop.
     */
    private void pollTransaction(ApiClient client, int transactionId) {
        session.fetchTransaction(client, transactionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // A count of 0 means polling was never started on this controller, so the order
                // finishes without response data.
                if (pollCount == 0) {
                    finishOrder(transactionId, null);
                } else {
                    try {
                        JSONObject object = new JSONObject(response);

                        JSONObject transaction = object.getJSONObject("transaction_details");
                        if (transaction.getBoolean("success")) {
                            JSONObject results = transaction.getJSONObject("results");
                            // Finishes immediately unless the transaction is an inquiry or a check
                            // product. A missing flag counts as false, so {"is_inquiry_product":
                            // false} without is_ppob_cek finishes here.
                            if ((!results.has("is_inquiry_product") || !results.getBoolean("is_inquiry_product")) && (!results.has("is_ppob_cek") || !results.getBoolean("is_ppob_cek"))) {
                                finishOrder(transactionId, response);
                            } else {
                                if (results.has("ppob_product")) {
                                    // The timer is cancelled and the loading dialog closed by
                                    // hand, because the flow moves to a new controller instead of
                                    // going through finishOrder.
                                    if (pollTimer != null) pollTimer.cancel();
                                    loadingDialog.dismiss();
                                    showPpobDialog(results, Voucher.fromJson(activity, results.getJSONObject("ppob_product")));
                                } else if (results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    // Shown only when product_choices has at least one item. An
                                    // empty items array falls through to the is_in_process check
                                    // below.
                                    if (pollTimer != null) pollTimer.cancel();
                                    loadingDialog.dismiss();
                                    new ProductChoiceDialog(activity, results.getInt("id"), results.getJSONObject("product_choices")).show();
                                } else {
                                    // is_in_process is read without a has check. If it is missing,
                                    // the catch below finishes the order without data.
                                    if (!results.getBoolean("is_in_process")) {
                                        finishOrder(transactionId, response);
                                    } else {
                                        // Keep polling for roughly ten seconds while the transaction is processing
                                        if (pollCount < maxPolls) {
                                            pollTransaction(client, transactionId);
                                        } else {
                                            if (pollTimer != null) {
                                                pollTimer.cancel();
                                                pollTimer.purge();
                                                pollTimer = null;
                                            }
                                            finishOrder(transactionId, response);
                                        }
                                    }
                                }

                            }
                        } else {
                            // The transaction lookup failed, but the raw reply is still passed on
                            // so the details screen or listener can use it.
                            finishOrder(transactionId, response);
                        }
                    } catch (JSONException e) {
                        finishOrder(transactionId, null);
                    }
                }
            }

            @Override
            public void onError(String e) {
                finishOrder(transactionId, null);
            }
        });
    }

    /**
     * Builds the final review step: product and voucher labels, description, shipping or price
     * totals, an optional customer check panel, payment method picker, coupon row, notification
     * opt-in and the buy button. It writes paymentMethod and, when a favorite listener is set,
     * isFavorite.
     */
    private void showOrderDetails() {
        View detailsView = View.inflate(activity, R.layout.order_details_dialog, null);

        TextView title = detailsView.findViewById(R.id.title);
        title.setText(R.string.order_details);

        detailsView.findViewById(R.id.dialogCloseButton).setOnClickListener(this::closeDetails);

        // The favorite toggle exists only when a favorite listener is set, so toggleFavorite can
        // call that listener without a null check.
        if (favoriteListener != null) {
            ImageButton buttonFavorite = detailsView.findViewById(R.id.buttonFavorite);
            // Any row in favorites with this voucher id counts as a favorite, and the filled icon
            // replaces the default one.
            isFavorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + voucher.getId(), null) != 0;
            if (isFavorite) {
                buttonFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            }
            buttonFavorite.setVisibility(View.VISIBLE);
            buttonFavorite.setOnClickListener((View v) -> toggleFavorite(buttonFavorite, v));
        }

        ImageView imageView = detailsView.findViewById(R.id.imageView);
        if (productImage != null) {
            imageView.setImageDrawable(productImage);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView productName = detailsView.findViewById(R.id.productName);
        TextView providerName = detailsView.findViewById(R.id.providerName);
        TextView voucherName = detailsView.findViewById(R.id.voucher);
        TextView price = detailsView.findViewById(R.id.price);
        TextView customerId = detailsView.findViewById(R.id.customerId);
        TextView phoneNumber = detailsView.findViewById(R.id.phoneNumber);

        productName.setText(product.getProductLabel());
        ((TextView) detailsView.findViewById(R.id.labelProviderName)).setText(product.getProviderLabel());
        providerName.setText(voucher.getProviderName());
        ((TextView) detailsView.findViewById(R.id.labelVoucher)).setText(product.getVoucherLabel());
        voucherName.setText(voucher.getName());

        // Link taps inside the HTML description close the sheet and open the URL through the
        // session instead of inside the WebView. Returning true stops the WebView from loading the
        // link itself.
        String description = session.getProductDescription(voucher.getProductName(), voucher.getId());
        if (description != null && !description.isEmpty()) {
            WebView webView = detailsView.findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheet.dismiss();
                    session.openUrl(url);
                    return true;
                }
            });
            session.loadHtml(activity, webView, description);
            detailsView.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }

        // Physical orders show the recipient, courier and courier-based total. courier is
        // dereferenced here, so this branch expects a courier whenever shipping is set, which the
        // restart after courier selection provides. substring(5) drops the first five characters
        // of the formatted estimation and throws if that text is shorter than five characters.
        if (shipping != null) {
            ((TextView) detailsView.findViewById(R.id.shippingReceiver)).setText(shipping.getName());
            ((TextView) detailsView.findViewById(R.id.shippingPhone)).setText(shipping.getPhone());
            // For address "A", city "C", province "P" and postal code "123" this gives "A C - P
            // 123".
            String address = shipping.getAddress() + " " + shipping.getCity() + " - " + shipping.getProvince() + " " + shipping.getPostalCode();
            ((TextView) detailsView.findViewById(R.id.shippingAddress)).setText(address);
            ((TextView) detailsView.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) detailsView.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) detailsView.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
            ((TextView) detailsView.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
        } else {
            // Digital orders hide the shipment block. The total is formatPrice(price × quantity)
            // only when quantity exceeds 1, so price 5000 with quantity 3 shows
            // formatPrice(15000).
            detailsView.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) detailsView.findViewById(R.id.paymentAmount)).setText(quantity > 1 ? session.formatPrice(voucher.getPrice() * quantity) : voucher.getPriceStr());
        }

        // Only type 0 vouchers show customer fields and a check panel. Given billing details are
        // shown as they are. Otherwise a stored check config starts a live check, and failing that
        // a placeholder check keyed "customer_id" is prepared. The placeholder is started only if
        // the voucher defines an alternate customer id or phone below. Other types hide both the
        // customer-id and phone rows through their grandparent containers.
        if (voucher.getType() == 0) {
            CheckStatusPanel infoPanel = null;
            CustomerCheck check = session.getCustomerCheck(voucher.getProviderId(), voucher.getId());
            if (billingDetails != null) {
                infoPanel = new CheckStatusPanel(activity, detailsView, check);
                infoPanel.showBilling(billingDetails);
            } else if (check != null) {
                infoPanel = new CheckStatusPanel(activity, detailsView, check);
                infoPanel.start(this.customerId, this.phoneNumber);
            } else {
                check = new CustomerCheck();
                check.setProviderId(voucher.getProviderId());
                check.setVoucherId(voucher.getId());
                check.setIdentifier("");
                check.setKey("customer_id");
            }
            if (product.getCustomerIdLabel() != null) {
                customerId.setText(this.customerId);
                ((TextView) detailsView.findViewById(R.id.labelCustomerId)).setText(product.getCustomerIdLabel());

                // A live check is started here only when none was created above. The voucher's
                // alternate customer id becomes the identifier of the check request.
                if (infoPanel == null && voucher.getAltCustomerId() != null) {
                    check.setIdentifier(voucher.getAltCustomerId());
                    infoPanel = new CheckStatusPanel(activity, detailsView, check);
                    infoPanel.start(this.customerId, this.phoneNumber);
                }
            } else {
                ((LinearLayout) customerId.getParent().getParent()).setVisibility(View.GONE);
            }

            if (product.isPhoneRequired()) {
                phoneNumber.setText(this.phoneNumber);

                // Same rule as for the customer id, but with the alternate phone. At most one
                // panel is ever started because infoPanel is checked first.
                if (infoPanel == null && voucher.getAltPhone() != null) {
                    check.setIdentifier(voucher.getAltPhone());
                    infoPanel = new CheckStatusPanel(activity, detailsView, check);
                    infoPanel.start(this.customerId, this.phoneNumber);
                }
            } else {
                ((LinearLayout) phoneNumber.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) customerId.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneNumber.getParent().getParent()).setVisibility(View.GONE);
        }

        // For price 5000 and quantity 3 this shows formatPrice(5000) + " x 3 = " +
        // formatPrice(15000). For quantity 0 or 1 it shows the preformatted price.
        price.setText(quantity > 1 ? session.formatPrice(voucher.getPrice()) + " x " + quantity + " = " + session.formatPrice(voucher.getPrice() * quantity) : voucher.getPriceStr());

        ArrayList<PaymentMethod> methods = session.getPaymentMethods();
        // With no configured methods the order is always paid from balance and no picker label is
        // shown.
        if (methods.isEmpty()) {
            paymentMethod = "balance";
            detailsView.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
        } else {
            // Maps keys to labels and labels to keys
            Map<String, String> labelMap = new HashMap<>();
            // Holds the labels of every method marked selected, used to tell whether balance is
            // the only choice.
            ArrayList<String> selectedLabel = new ArrayList<>();
            for (int i = 0; i < methods.size(); i++) {
                PaymentMethod method = methods.get(i);
                labelMap.put(method.getKey(), method.getLabel());
                labelMap.put(method.getLabel(), method.getKey());

                if (method.isSelected()) selectedLabel.add(method.getLabel());
            }

            // Balance is the default on every build, so a method picked on an earlier details view
            // does not carry over after a restart.
            paymentMethod = "balance";

            TextView selectedPaymentName;
            selectedPaymentName = detailsView.findViewById(R.id.selectedPaymentName);
            selectedPaymentName.setText(labelMap.get("balance"));

            // The picker is offered unless exactly one method is selected and it is balance. Zero
            // selected, two selected, or a single non-balance one all build the picker.
            if (selectedLabel.size() != 1 || !selectedLabel.get(0).equals(labelMap.get("balance"))) {
                ArrayList<PaymentMethod.PaymentGroup> groups = new ArrayList<>();

                ArrayList<PaymentMethod> balances = new ArrayList<>();
                String saldo = session.prefs().getString("balance_str", "");
                // The first group always holds just the account-balance entry, showing the stored
                // balance text next to it.
                balances.add(new PaymentMethod()
                        .setKey("balance")
                        .setLabel("Saldo Akun")
                        .setDescription("")
                        .setValue(saldo.isEmpty() ? "" : saldo)
                        .setEnabled(true));
                groups.add(new PaymentMethod.PaymentGroup()
                        .setTitle("")
                        .setItems(balances));

                // When the product limits payment keys, items already marked selected whose key is
                // not allowed are disabled. Unselected items are added unchanged.
                if (product.getPaymentKeys() != null) {
                    ArrayList<PaymentMethod.PaymentGroup> paymentGroups = session.getPaymentGroups(null, false);
                    for (PaymentMethod.PaymentGroup group : paymentGroups) {
                        ArrayList<PaymentMethod> items = new ArrayList<>();
                        for (PaymentMethod item : group.getItems()) {

                            if (item.isSelected() && !product.getPaymentKeys().contains(item.getKey())) {
                                item.setEnabled(false);
                            }
                            items.add(item);
                        }
                        group.setItems(items);
                        groups.add(group);
                    }
                } else {
                    groups.addAll(session.getPaymentGroups(null, false));
                }

                detailsView.findViewById(R.id.selectedPaymentLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Rebuilt on every tap so the current paymentMethod is the one marked
                        // selected. setSelected changes the shared item objects themselves, and
                        // only the group wrappers are new.
                        ArrayList<PaymentMethod.PaymentGroup> filteredGroups = new ArrayList<>();
                        for (PaymentMethod.PaymentGroup group : groups) {
                            PaymentMethod.PaymentGroup filteredGroup = new PaymentMethod.PaymentGroup();
                            filteredGroup.setTitle(group.getTitle());

                            ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
                            for (PaymentMethod item : group.getItems()) {
                                item.setSelected(paymentMethod != null && paymentMethod.equals(item.getKey()));
                                paymentMethods.add(item);
                            }

                            filteredGroup.setItems(paymentMethods);
                            filteredGroups.add(filteredGroup);
                        }

                        new PaymentPickerDialog(activity, activity.getString(R.string.select_payment),
                                filteredGroups, method -> selectPayment(selectedPaymentName, method)).show();
                    }

                    // Stores the picked key for placeOrder and shows its label on the details
                    // view.
                    private void selectPayment(TextView selectedPaymentName, PaymentMethod method) {
                        paymentMethod = method.getKey();
                        selectedPaymentName.setText(method.getLabel());
                    }
                });
            } else {
                detailsView.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            }
        }

        if (selectedCoupon != null) ((TextView) detailsView.findViewById(R.id.coupon)).setText(selectedCoupon.getCode());
        // Tapping the coupon row closes details and reopens the sheet as the coupon picker. When
        // that picker closes, its dismiss listener calls showNext, which rebuilds details with the
        // chosen coupon.
        detailsView.findViewById(R.id.couponLayout).setOnClickListener(v -> { skipCoupon = true; sheet.dismiss(); showNext(); });

        MaterialCheckBox checkBox = detailsView.findViewById(R.id.checkbox);
        TextInputEditText editText = detailsView.findViewById(R.id.notification);
        // Assumes the notification field's grandparent is its TextInputLayout, which is where
        // validateAndBuy puts the error.
        TextInputLayout notificationLayout = (TextInputLayout) editText.getParent().getParent();

        MaterialButton buttonBuy = detailsView.findViewById(R.id.buttonBuy);
        // Non-digital vouchers are always enabled. Digital ones need a phone when the product
        // requires it and a customer id when it has a customer-id label. For example, type 0 with
        // a required phone and an empty phone stays disabled.
        buttonBuy.setEnabled((!this.phoneNumber.isEmpty() || !product.isPhoneRequired()) && (product.getCustomerIdLabel() == null || !this.customerId.isEmpty()) || voucher.getType() != 0);
        // The button wording follows the product name prefix first, then the lowercased voucher
        // name. Any other voucher keeps the layout's default text.
        if (voucher.getProductName().startsWith("rental") || voucher.getProductName().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent_now);
        } else {
            if (voucher.getProductName().startsWith("donasi")) {
                buttonBuy.setText(R.string.donation_now);
            } else {
                if (voucher.getName().toLowerCase().startsWith("cek")) {
                    buttonBuy.setText(R.string.cek_now);
                } else if (voucher.getName().toLowerCase().startsWith("bayar")) {
                    buttonBuy.setText(R.string.pay_now);
                }
            }
        }
        buttonBuy.setOnClickListener(v -> validateAndBuy(checkBox, editText, notificationLayout, v));
        // Runs after the label choice so an unavailable voucher always ends with the not-available
        // text and a disabled button.
        if (voucher.getStatus() != 1) {
            buttonBuy.setText(activity.getString(R.string.not_available));
            buttonBuy.setEnabled(false);
        }

        sheet.setContentView(detailsView);
        sheet.setOnShowListener((DialogInterface dialogInterface) -> onDetailsSheetShown(detailsView, dialogInterface));
    }

    /**
     * The listener removes itself first. Because the sheet is reused, later dismissals in other
     * steps would otherwise call showNext again.
     */
    private void onSheetDismissed(DialogInterface dialogInterface) {
        sheet.setOnDismissListener(null);
        showNext();
    }

    /**
     * Builds the contact form. The customer-id field appears only when the product has a label for
     * it, and the phone field is hidden when no phone is required. Focus goes to the customer id
     * when shown, otherwise to the phone. Saved prefills fill the boxes with the cursor at the
     * end.
     */
    private void showPhoneDialog() {
        View phoneView = View.inflate(activity, R.layout.order_phone_number_dialog, null);

        TextInputEditText customerIdView = phoneView.findViewById(R.id.customerId);
        TextInputLayout customerIdLayout = (TextInputLayout) customerIdView.getParent().getParent();
        if (product.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(product.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            if (customerIcon != null) {
                customerIdLayout.setEndIconDrawable(customerIcon);
            }
            customerIdLayout.setEndIconTintList(ColorResources.getColorStateList(activity, R.color.colorPrimary));
            customerIdView.requestFocus();
        }

        TextInputEditText phoneNumberView = phoneView.findViewById(R.id.phoneNumber);
        TextInputLayout phoneNumberLayout = (TextInputLayout) phoneNumberView.getParent().getParent();
        if (!product.isPhoneRequired()) {
            phoneNumberLayout.setVisibility(View.GONE);
            if (product.getCustomerIdLabel() != null) {
                // With the phone field hidden, the customer-id field is the last one, so its
                // keyboard action becomes Done.
                customerIdView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!customerIdView.isFocused()) {
            phoneNumberView.requestFocus();
        }

        // Contact picker icons work only when a listener exists to supply the picked value.
        if (listener != null) {
            customerIdLayout.setEndIconOnClickListener((View v) -> requestCustomerId(customerIdView, v));
            phoneNumberLayout.setEndIconOnClickListener((View v) -> requestPhoneNumber(phoneNumberView, v));
        }

        if (prefilledName != null) {
            customerIdView.setText(prefilledName);
            customerIdView.setSelection(prefilledName.length());
        }

        if (prefilledPhone != null) {
            phoneNumberView.setText(prefilledPhone);
            phoneNumberView.setSelection(prefilledPhone.length());
        }

        phoneNumberView.setOnEditorActionListener((TextView view, int actionId, KeyEvent evt) -> onPhoneImeAction(customerIdView, phoneNumberView, customerIdLayout, phoneNumberLayout, view, actionId, evt));

        FloatingActionButton next = phoneView.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);

        // The floating next button hides while the keyboard is open, where the keyboard's Done
        // action submits instead.
        KeyboardVisibility.observe(activity, visible -> setPhoneButtonVisibility(next, visible));
        next.setOnClickListener((View v) -> submitPhoneForm(customerIdView, phoneNumberView, customerIdLayout, phoneNumberLayout, v));

        sheet.setContentView(phoneView);
        sheet.setOnShowListener((DialogInterface dialogInterface) -> onPhoneSheetShown(phoneView, dialogInterface));
    }

    private void closeSheet(View v) {
        sheet.dismiss();
    }

    /**
     * A cancelled PIN entry just closes the dialog and sends nothing. An entered PIN is added to
     * the params and the check runs again, which now sends because the pin key is present.
     */
    private void requestPin(Map<String, String> params) {
        new PinDialog(activity).setListener(new PinDialog.PinListener() {
            @Override
            public void onCancel(PinDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPinEntered(PinDialog dialog, String pin) {
                dialog.dismiss();
                params.put("pin", pin);
                checkPinOrSend(params);
            }
        }).show();
    }

    /**
     * Dismissing the sheet fires the coupon sheet's dismiss listener, which returns to showNext.
     */
    private void selectCoupon(CouponListAdapter adapter, int position) {
        selectedCoupon = adapter.getItem(position);
        sheet.dismiss();
    }

    /**
     * Builds the quantity step. The field is prefilled with the voucher's minimum, and either the
     * keyboard Done action or the next button validates the value against the minimum and maximum.
     */
    private void showQuantityDialog() {
        View quantityView = View.inflate(activity, R.layout.order_quantity_dialog, null);
        TextInputEditText quantityEditText = quantityView.findViewById(R.id.quantity);
        quantityEditText.setText(String.valueOf(voucher.getMinQuantity()));
        // Puts the cursor after the first character. For a minimum of 10 it lands between "1" and
        // "0".
        quantityEditText.setSelection(1);

        TextInputLayout quantityLayout = (TextInputLayout) quantityEditText.getParent().getParent();

        // One message states both bounds and is used for empty, non-numeric range failures and
        // out-of-range values.
        String errorMessage = activity.getString(R.string.quantity_helper).replace("{MIN}", String.valueOf(voucher.getMinQuantity())).replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));

        quantityEditText.setOnEditorActionListener((TextView view, int actionId, KeyEvent evt) -> onQuantityImeAction(quantityEditText, quantityLayout, errorMessage, view, actionId, evt));

        FloatingActionButton next = quantityView.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);

        KeyboardVisibility.observe(activity, visible -> setQuantityButtonVisibility(next, visible));
        next.setOnClickListener((View v) -> submitQuantity(quantityEditText, quantityLayout, errorMessage, v));

        sheet.setContentView(quantityView);
        sheet.setOnShowListener((DialogInterface dialogInterface) -> onQuantitySheetShown(quantityView, dialogInterface));
    }

    /**
     * Empty text clears the coupon. Text equal to the current coupon's code keeps that coupon with
     * its ref id. Any other text becomes a new coupon with only the code and an empty ref id.
     * Dismissing then returns to the flow.
     */
    private void applyCoupon(EditText editText, View button) {
        String code = editText.getText().toString();
        selectedCoupon = (!code.isEmpty() && selectedCoupon != null && selectedCoupon.getCode().equals(code)) ? selectedCoupon : !code.isEmpty() ? new CouponListAdapter.Coupon().setCode(editText.getText().toString()).setRefId("").setName("").setDescription("").setEnabled(true) : null;
        sheet.dismiss();
    }

    /**
     * Lists every saved address, newest first by id. Choosing one stores it as shipping and
     * requests courier costs for it.
     */
    private void showShippingDialog() {
        View shippingView = View.inflate(activity, R.layout.order_shipping_dialog, null);

        RecyclerView recyclerView = shippingView.findViewById(R.id.recyclerView);

        ArrayList<ShippingAddress> shippingAddresses = new ArrayList<>();
        // The cursor is walked by its count from the first row, and all columns are read by name.
        Cursor rawQuery = database.rawQuery("select * from shipping_address order by id desc", null);
        int count = rawQuery.getCount();
        rawQuery.moveToFirst();

        for (int i = 0; i < count; i++) {
            ShippingAddress shippingAddress = new ShippingAddress();
            shippingAddress.setId(rawQuery.getInt(rawQuery.getColumnIndex("id")));
            shippingAddress.setName(rawQuery.getString(rawQuery.getColumnIndex("name")));
            shippingAddress.setPhone(rawQuery.getString(rawQuery.getColumnIndex("phone")));
            shippingAddress.setProvinceId(rawQuery.getInt(rawQuery.getColumnIndex("province_id")));
            shippingAddress.setProvince(rawQuery.getString(rawQuery.getColumnIndex("province")));
            shippingAddress.setCityId(rawQuery.getInt(rawQuery.getColumnIndex("city_id")));
            shippingAddress.setCity(rawQuery.getString(rawQuery.getColumnIndex("city")));
            shippingAddress.setPostalCode(rawQuery.getString(rawQuery.getColumnIndex("postal_code")));
            shippingAddress.setAddress(rawQuery.getString(rawQuery.getColumnIndex("address")));
            shippingAddresses.add(shippingAddress);
            rawQuery.moveToNext();
        }
        rawQuery.close();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<ShippingAddressHolder>() {
            @Override
            public ShippingAddressHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shipping_address_list, viewGroup, false);
                return new ShippingAddressHolder(view);
            }

            @Override
            public void onBindViewHolder(ShippingAddressHolder holder, int i) {
                bindAddress(holder, i);
            }

            public void bindAddress(ShippingAddressHolder holder, int position) {
                ShippingAddress shipping = shippingAddresses.get(position);
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(shipping.getName());
                holder.phone.setText(shipping.getPhone());
                String address = shipping.getAddress() + ", " + shipping.getCity() + ", " + shipping.getProvince() + " " + shipping.getPostalCode();
                holder.address.setText(address);
                holder.itemView.setOnClickListener((View v) -> selectAddress(shipping, v));
            }

            // The outer field is set explicitly because the local variable with the same name
            // shadows it. fetchShippingCosts reads it.
            private void selectAddress(ShippingAddress shipping, View v) {
                OrderDialogController.this.shipping = shipping;
                sheet.dismiss();
                fetchShippingCosts();
            }

            @Override
            public int getItemCount() {
                return shippingAddresses.size();
            }
        });

        shippingView.findViewById(R.id.close).setOnClickListener((View v) -> dismissShippingSheet(v));

        shippingView.findViewById(R.id.button).setOnClickListener((View v) -> openAddShippingAddress(v));

        sheet.setContentView(shippingView);
        sheet.setOnShowListener((DialogInterface dialogInterface) -> onShippingListShown(shippingView, dialogInterface));
    }

    /**
     * Validates the customer id before the phone, so at most one error is shown per attempt. On
     * success the raw text is stored directly, without the digit filtering in setPhoneNumber, and
     * the flow moves on. Returning false lets the editor continue its default action handling.
     */
    private boolean onPhoneImeAction(TextInputEditText customerIdEditText, TextInputEditText phoneNumberEditText, TextInputLayout customerIdLayout, TextInputLayout phoneNumberLayout, TextView view, int actionId, KeyEvent evt) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                CharSequence customerIdInput = customerIdEditText.getText();
                CharSequence phoneNumberInput = phoneNumberEditText.getText();
                if (product.getCustomerIdLabel() != null && (customerIdInput == null || customerIdInput.length() == 0)) {
                    customerIdLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", product.getCustomerIdLabel()));
                } else {
                    if (product.isPhoneRequired() && (phoneNumberInput == null || phoneNumberInput.length() == 0)) {
                        phoneNumberLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
                        phoneNumberLayout.setErrorEnabled(true);
                    } else {
                        if (product.isPhoneRequired()) {
                            phoneNumber = phoneNumberInput != null ? phoneNumberInput.toString() : "";
                        }
                        if (customerIdInput != null) customerId = customerIdInput.toString();

                        showNext();
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Keyboard twin of submitQuantity. With a minimum of 1 and a maximum of 5, "3" sets quantity 3
     * and moves on, while "7" or empty text shows the range error. Integer.parseInt throws
     * NumberFormatException for text that is not an int, including digits beyond int range.
     */
    private boolean onQuantityImeAction(TextInputEditText quantityEditText, TextInputLayout quantityLayout, String errorMessage, TextView view, int actionId, KeyEvent evt) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                CharSequence input = quantityEditText.getText();
                if (input != null && input.length() != 0) {
                    int q = Integer.parseInt(input.toString());
                    if (q >= voucher.getMinQuantity() && q <= voucher.getMaxQuantity()) {
                        quantity = q;
                        showNext();
                        return false;
                    }
                }

                quantityLayout.setError(errorMessage);
                quantityLayout.setErrorEnabled(true);
                break;
        }
        return false;
    }

    /**
     * Runs once the coupon sheet is on screen. It sets the peek height to the full content height,
     * attaches the close, select and apply actions, and sends the coupon request with the current
     * order context. The reply goes to CouponResponseHandler, which receives this sheet's
     * DialogInterface so it can skip views of a sheet that has since closed.
     */
    private void onCouponSheetShown(View view, Toolbar toolbar, CouponListAdapter adapter, MaterialButton button, EditText codeEditText, LinearLayout progressLayout, TextView title, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }

        toolbar.setNavigationOnClickListener((View v) -> closeSheet(v));
        adapter.setOnItemSelectedListener((int position) -> selectCoupon(adapter, position));
        button.setOnClickListener((View v) -> applyCoupon(codeEditText, v));

        Map<String, String> params = session.getDefaultParams();
        params.put("requests[coupon][product]", String.valueOf(voucher.getProductName()));
        params.put("requests[coupon][provider_id]", String.valueOf(voucher.getProviderId()));
        params.put("requests[coupon][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[coupon][phone_number]", phoneNumber != null ? phoneNumber : "");
        params.put("requests[coupon][customer_id]", customerId != null && !customerId.isEmpty() ? customerId : "");
        params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        // Courier and payment are sent as empty strings before they are chosen, as on a first pass
        // through the flow.
        params.put("requests[coupon][courier]", courier != null ? courier.getId() : "");
        params.put("requests[coupon][payment]", paymentMethod != null ? paymentMethod : "");
        ApiClient client = new ApiClient(activity);
        client.post(session.getApiUrl("get"), params, new CouponResponseHandler(this, dialogInterface, progressLayout, title, adapter));
    }

    private void closeShippingDialog(View v) {
        sheet.dismiss();
    }

    private void addShippingAddress(View v) {
        sheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Reads the content height once the sheet is shown and passes it to setPeekHeight on the sheet's
     * behavior. If the design_bottom_sheet frame is missing, this is skipped.
     */
    private static void onEmptyShippingSheetShown(View shippingView, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(shippingView.getHeight());
        }
    }

    private void closeDetails(View v) {
        sheet.dismiss();
    }

    /**
     * Flips isFavorite and keeps the table in step by deleting the voucher's row or inserting a
     * new one with product, provider and voucher ids. The icon and toast follow, and the listener
     * receives the new state.
     */
    private void toggleFavorite(ImageButton buttonFavorite, View v) {
        if (isFavorite) {
            isFavorite = false;
            database.delete("favorites", "voucher_id=" + voucher.getId(), null);
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_border_black_24dp));
            ToastHelper.make(activity, activity.getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        } else {
            isFavorite = true;
            ContentValues values = new ContentValues();
            values.put("product_id", voucher.getProductName());
            values.put("provider_id", voucher.getProviderId());
            values.put("voucher_id", voucher.getId());
            database.insert("favorites", null, values);
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            ToastHelper.make(activity, activity.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT_STYLE).show();
        }

        favoriteListener.onFavoriteChanged(voucher.getId(), isFavorite);

    }

    /**
     * With the notification box checked, the number must have at least 8 characters, so "0812345"
     * (7) shows an error and nothing is sent. Unchecked, the order is sent with an empty
     * notification number.
     */
    private void validateAndBuy(MaterialCheckBox checkBox, TextInputEditText editText, TextInputLayout notificationLayout, View v) {
        if (checkBox.isChecked()) {
            if (editText.getText() == null || editText.getText().toString().length() < 8) {
                notificationLayout.setError(activity.getString(R.string.error_wa));
                notificationLayout.setErrorEnabled(true);
            } else {
                placeOrder(voucher.getId(), editText.getText().toString());
            }
        } else {
            placeOrder(voucher.getId(), "");
        }
    }

    /**
     * Setting the peek height to the content height makes the sheet open showing all of the
     * details view instead of a partial peek.
     */
    private static void onDetailsSheetShown(View detailsView, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(detailsView.getHeight());
        }
    }

    /**
     * Besides the full-height peek, the keyboard is forced open and the window resizes so the
     * field stays above it.
     */
    private static void onQuantitySheetShown(View quantityView, DialogInterface dialogInterface) {
        if (((BottomSheetDialog) dialogInterface).getWindow() != null) {
            ((BottomSheetDialog) dialogInterface).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(quantityView.getHeight());
        }
    }

    private static void setPhoneButtonVisibility(FloatingActionButton next, boolean visible) {
        next.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Button twin of onQuantityImeAction, with the same range rule and the same parseInt edge
     * cases. On success it returns before the error is set.
     */
    private void submitQuantity(TextInputEditText quantityEditText, TextInputLayout quantityLayout, String errorMessage, View v) {
        CharSequence input = quantityEditText.getText();
        if (input != null && input.length() != 0) {
            int q = Integer.parseInt(input.toString());
            if (q >= voucher.getMinQuantity() && q <= voucher.getMaxQuantity()) {
                quantity = q;
                showNext();
                return;
            }
        }

        quantityLayout.setError(errorMessage);
        quantityLayout.setErrorEnabled(true);
    }

    private static void setQuantityButtonVisibility(FloatingActionButton next, boolean visible) {
        next.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * The locals shadow the fields, so the field writes go through this. Validation order and
     * storage match onPhoneImeAction.
     */
    private void submitPhoneForm(TextInputEditText customerIdEditText, TextInputEditText phoneNumberEditText, TextInputLayout customerIdLayout, TextInputLayout phoneNumberLayout, View v) {
        CharSequence customerId = customerIdEditText.getText();
        CharSequence phoneNumber = phoneNumberEditText.getText();

        if (product.getCustomerIdLabel() != null && (customerId == null || customerId.length() == 0)) {
            customerIdLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", product.getCustomerIdLabel()));
        } else if (product.isPhoneRequired() && (phoneNumber == null || phoneNumber.length() == 0)) {
            phoneNumberLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneNumberLayout.setErrorEnabled(true);
        } else {
            if (product.isPhoneRequired()) {
                this.phoneNumber = phoneNumber != null ? phoneNumber.toString() : "";
            }
            if (customerId != null) this.customerId = customerId.toString();

            showNext();
        }
    }

    /**
     * Same keyboard and peek-height setup as the quantity step.
     */
    private static void onPhoneSheetShown(View phoneView, DialogInterface dialogInterface) {
        if (((BottomSheetDialog) dialogInterface).getWindow() != null) {
            ((BottomSheetDialog) dialogInterface).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(phoneView.getHeight());
        }
    }

    private void requestCustomerId(TextInputEditText customerId, View v) {
        listener.pickCustomerId(customerId);
    }

    private void requestPhoneNumber(TextInputEditText phoneNumber, View v) {
        listener.pickPhoneNumber(phoneNumber);
    }

    private void dismissShippingSheet(View v) {
        sheet.dismiss();
    }

    private void openAddShippingAddress(View v) {
        sheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    private static void onShippingListShown(View shippingView, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(shippingView.getHeight());
        }
    }

    /**
     * Teardown comes first: stop the poll timer, drop the receiver, close the loading dialog.
     * Without a listener, the transaction details screen opens with the id and, when available,
     * the raw reply, and the hosting activity finishes. With a listener, the sheet closes and the
     * listener gets the same values.
     */
    private void finishOrder(int transactionId, String responseData) {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        // The order is done, so a later token broadcast must not send it again.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (listener == null) {
            sheet.dismiss();

            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            if (responseData != null) {
                intent.putExtra("data", responseData);
            }

            activity.startActivity(intent);

            activity.finish();
        } else {
            sheet.dismiss();
            listener.onOrderSuccess(transactionId, responseData);
        }
    }

    /**
     * Public so a listener that received onSendOrder can continue the flow. A required PIN is
     * requested only when the params lack one. Otherwise the order is posted.
     */
    public void checkPinOrSend(Map<String, String> params) {
        if (session.isPinRequired()) {
            if (!params.containsKey("pin")) {
                requestPin(params);
            } else {
                sendRequest(params);
            }
        } else {
            sendRequest(params);
        }
    }

    public void setBillingDetails(Object billingDetails) {
        this.billingDetails = billingDetails;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId != null ? customerId : "";
    }

    public void setPrefilledName(String prefilledName) {
        this.prefilledName = prefilledName;
    }

    public void setCustomerIcon(Drawable icon) {
        this.customerIcon = icon;
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    public void setFavoriteListener(FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setProductImage(Drawable productImage) {
        this.productImage = productImage;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Inputs shorter than three characters are kept as given, and null becomes empty. For "+62
     * 812-3456" the digits are "628123456", which becomes "08123456".
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() >= 3) {
            // Keep digits only and turn the 628 country prefix into a local 08 prefix
            phoneNumber = phoneNumber.replaceAll("[\\D]", "");
            if (phoneNumber.startsWith("628")) {
                phoneNumber = "08" + phoneNumber.substring(3);
            }
        } else if (phoneNumber == null) {
            phoneNumber = "";
        }
        this.phoneNumber = phoneNumber;
    }

    public void setPrefilledPhone(String prefilledPhone) {
        this.prefilledPhone = prefilledPhone;
    }

    /**
     * product is looked up by the voucher's product name, so this must run before showNext or any
     * step that reads product.
     */
    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
        this.product = session.getProduct(voucher.getProductName());
    }

    /**
     * Picks and shows the next step from the current fields. Dialog submits, sheet dismissals and
     * restarts all come back here.
     */
    public void showNext() {
        if (voucher.getUrl() != null && !voucher.getUrl().isEmpty()) {
            // A voucher with its own URL skips the sheet. voucher_id, phone and customer_id are
            // appended with "&" if the URL already has a query, otherwise with "?".
            session.openUrl(voucher.getUrl() + (voucher.getUrl().contains("?") ? "&" : "?") + "voucher_id=" +
                    voucher.getId() + "&phone=" + (phoneNumber != null ? phoneNumber : "") +
                    "&customer_id=" + (customerId != null ? customerId : ""));
        } else {

            // Checked in this order: coupon request, missing addresses for physical vouchers,
            // quantity, then contact details, address and finally order details.
            if (skipCoupon) {
                skipCoupon = false;
                showCouponDialog();
            } else if (voucher.getType() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                // Only non-digital vouchers need a saved address, and with none saved the user is
                // sent to add one.
                showEmptyShippingDialog();
            } else if (voucher.getMinQuantity() <= quantity && quantity <= voucher.getMaxQuantity() || voucher.getMaxQuantity() <= 1) {
                // Missing contact details lead to the form only for digital vouchers without
                // skipCheck. Otherwise the flow goes on to address selection or details exactly as
                // when the details are present.
                if ((phoneNumber.isEmpty() && product.isPhoneRequired()) || (product.getCustomerIdLabel() != null && customerId.isEmpty())) {
                    if (voucher.getType() == 0 && !skipCheck) {
                        showPhoneDialog();
                    } else {
                        if (voucher.getType() != 0 && shipping == null) {
                            showShippingDialog();
                        } else {
                            showOrderDetails();
                        }
                    }
                } else {
                    if (voucher.getType() != 0 && shipping == null) {
                        showShippingDialog();
                    } else {
                        showOrderDetails();
                    }
                }

            } else {
                // Reached when quantity is outside the voucher's range and the maximum exceeds 1.
                // With a minimum of 1, a maximum of 10 and quantity 0 the quantity form opens,
                // while a maximum of 1 skips it even at quantity 0.
                showQuantityDialog();
            }
            // Every non-URL branch has replaced the sheet's content before this, and the step's
            // show listener runs once the sheet appears.
            sheet.show();
        }
    }

    public void dismissSheet() {
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }

    /**
     * onSendOrder receives the controller so the listener can later call checkPinOrSend on it.
     * pickCustomerId and pickPhoneNumber receive the field to fill.
     */
    public interface OrderListener {
        void onSendOrder(OrderDialogController orderDialog, Map<String, String> params);

        void onOrderSuccess(int transactionId, String responseData);

        void onError(String e);

        void pickCustomerId(TextInputEditText customerId);

        void pickPhoneNumber(TextInputEditText phoneNumber);
    }

    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean isFavorite);
    }

    /**
     * Shows a customer check result in the details view's check-info area, either from given
     * billing data or by polling a check request. It keeps its own timer and pollCount, separate
     * from the controller's transaction polling.
     */
    static class CheckStatusPanel {
        Activity activity;
        String customerId;
        String phoneNumber;
        CustomerCheck check;

        LinearLayout infoContainer;
        LinearLayout infoResult;
        TextView infoText;
        LinearLayout infoView;
        ProgressBar progressBar;

        private Timer timer;
        private int pollCount = 0;
        private final int maxPolls = 10;

        CheckStatusPanel(Activity activity, View detailsView, CustomerCheck check) {
            this.activity = activity;
            this.check = check;
            infoContainer = detailsView.findViewById(R.id.checkInfo);
            infoResult = detailsView.findViewById(R.id.checkInfoResult);
            infoText = detailsView.findViewById(R.id.checkInfoText);
            infoView = detailsView.findViewById(R.id.checkInfoView);
            progressBar = detailsView.findViewById(R.id.checkInfoProgressBar);
        }

        private void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Shows the spinner and posts one check request. Every parameter is namespaced by the
         * check key, so key "customer_id" produces "requests[customer_id][action]" = "check". The
         * reply is read under the same key.
         */
        private void checkStatus() {
            infoResult.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);

            SessionStore session = SessionStore.getInstance(activity);
            Map<String, String> params = session.getDefaultParams();

            params.put("requests[" + check.getKey() + "][action]", "check");
            params.put("requests[" + check.getKey() + "][id]", check.getIdentifier());
            params.put("requests[" + check.getKey() + "][provider_id]", String.valueOf(check.getProviderId()));
            params.put("requests[" + check.getKey() + "][voucher_id]", String.valueOf(check.getVoucherId()));
            params.put("requests[" + check.getKey() + "][customer_id]", customerId != null ? customerId : "");
            params.put("requests[" + check.getKey() + "][phone_number]", phoneNumber != null ? phoneNumber : "");

            ApiClient client = new ApiClient(activity);
            client.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    // A count of 0 means start was never called, so the panel hides instead of
                    // reading the reply.
                    if (pollCount == 0) {
                        infoContainer.setVisibility(View.GONE);
                        stopTimer();
                    } else {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                if (object.has(check.getKey())) {
                                    JSONObject json = object.getJSONObject(check.getKey());
                                    if (json.getBoolean("success")) {
                                        // An array result is shown as label/value rows and a
                                        // non-empty string as HTML. Both stop polling, while an
                                        // empty string with success means the check should be
                                        // retried.
                                        if (json.has("results") && json.get("results") instanceof JSONArray) {
                                            showBilling(json.getJSONArray("results"));
                                            stopTimer();
                                        } else {
                                            if (!json.getString("result").isEmpty()) {
                                                showBilling(json.getString("result"));
                                                stopTimer();
                                            } else {
                                                // Re-check until the server-provided timeout (in seconds) elapses
                                                int maxPolls = json.has("timeout") ? json.getInt("timeout") : CheckStatusPanel.this.maxPolls;
                                                // With timeout 5, a reply that arrives when
                                                // pollCount is 6 hides the panel and stops the timer
                                                // instead of asking again.
                                                if (pollCount < maxPolls) {
                                                    checkStatus();
                                                } else {
                                                    infoContainer.setVisibility(View.GONE);
                                                    stopTimer();
                                                }
                                            }
                                        }
                                    } else {
                                        // Every failure path (unsuccessful check, missing key,
                                        // failed envelope, bad JSON, network error) hides the
                                        // whole panel and stops the timer.
                                        infoContainer.setVisibility(View.GONE);
                                        stopTimer();
                                    }
                                } else {
                                    infoContainer.setVisibility(View.GONE);
                                    stopTimer();
                                }
                            } else {
                                infoContainer.setVisibility(View.GONE);
                                stopTimer();
                            }
                        } catch (JSONException e) {
                            infoContainer.setVisibility(View.GONE);
                            stopTimer();
                        }
                    }
                }

                @Override
                public void onError(String e) {
                    infoContainer.setVisibility(View.GONE);
                    stopTimer();
                }
            });
        }

        /**
         * Null ids are sent as empty strings. Setting pollCount to 1 marks polling as started, and
         * the timer adds one per second until stopTimer.
         */
        void start(String customerId, String phoneNumber) {
            this.customerId = customerId != null ? customerId : "";
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";

            pollCount = 1;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                }
            }, 0, 1000);

            checkStatus();
        }

        /**
         * Renders the result in one of two forms. A non-empty array of [label, value] pairs
         * inflates one row per pair, so [["Name","A"],["Amount","10"]] gives two rows. A non-empty
         * string is rendered as HTML, in legacy mode on API 24 and later. Any other value, or a
         * pair that fails to parse, hides the panel.
         */
        void showBilling(Object billing) {
            progressBar.setVisibility(View.GONE);
            if (billing instanceof JSONArray && ((JSONArray) billing).length() > 0) {
                infoText.setVisibility(View.GONE);
                infoView.removeAllViews();
                try {
                    for (int i = 0; i < ((JSONArray) billing).length(); i++) {
                        JSONArray pair = ((JSONArray) billing).getJSONArray(i);

                        View view = View.inflate(activity, R.layout.order_details_billing_detail_item, null);
                        ((TextView) view.findViewById(R.id.text)).setText(pair.getString(0));
                        ((TextView) view.findViewById(R.id.text2)).setText(pair.getString(1));

                        infoView.addView(view);
                    }
                    infoView.setVisibility(View.VISIBLE);
                    infoResult.setVisibility(View.VISIBLE);
                    infoContainer.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    infoContainer.setVisibility(View.GONE);
                }
            } else if (billing instanceof String && !((String) billing).isEmpty()) {
                infoView.setVisibility(View.GONE);
                infoText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml((String) billing, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml((String) billing));
                infoText.setVisibility(View.VISIBLE);
                infoResult.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                infoContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the views of one courier row so bindCourier can fill them without repeated lookups.
     */
    static class CourierHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final TextView estimation;
        private final TextView cost;

        CourierHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
            this.name = itemView.findViewById(R.id.name);
            this.estimation = itemView.findViewById(R.id.estimation);
            this.cost = itemView.findViewById(R.id.cost);
        }
    }

    /**
     * Same role for an address row. The ids reuse the ones from the details view's shipping block.
     */
    static class ShippingAddressHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final TextView phone;
        private final TextView address;

        ShippingAddressHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
            this.name = itemView.findViewById(R.id.shippingReceiver);
            this.phone = itemView.findViewById(R.id.shippingPhone);
            this.address = itemView.findViewById(R.id.shippingAddress);
        }
    }
}
