/*
 * Shows a form for entering a deposit amount, choosing a payment method and submitting it, with
 * the user's deposit history in a paged list underneath. onCreate wires the amount field, the
 * quick-add buttons and the list, then loadData fetches the deposit terms, the balance and the
 * first history page. Once terms arrive, the submit button opens the payment picker, then a
 * confirmation sheet, then submitDeposit, which opens the deposit details screen on success. The
 * fields page, totalPages and loading are shared by the two scroll listeners and loadData's
 * callbacks to keep next-page requests from overlapping. Amount validation reads depositTerms, so
 * it relies on the first reply having arrived.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.kimnoon.cell.R;
import com.squareup.picasso.Picasso;

import app.dialog.LoadingDialog;

import app.list.DepositAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.order.AlertHelper;
import app.order.PaymentPickerDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.DepositItemParser;
import app.model.DepositTerms;
import app.model.PaymentMethod;

import app.util.ApiClient;

public class DepositActivityV2 extends BaseActivity
{
    /**
     * Holds the amount with grouping separators added by the formatter, so every reader strips
     * non-digits before parsing it.
     */
    EditText amountInput;
    MaterialButton submitButton;
    SwipeRefreshLayout refreshLayout;
    ApiClient apiClient;
    DepositAdapter historyAdapter;
    MenuItem balanceItem;
    DepositTerms depositTerms;
    /**
     * page is the last history page requested, starting at 1; totalPages comes from each history
     * reply and is the upper bound for further page loads.
     */
    int balance, page = 1, totalPages = 0;
    /**
     * Starts true so neither scroll listener can ask for a page before the first reply; it is set
     * again before each next-page request and cleared when a reply or an error arrives.
     */
    boolean loading = true;
    /**
     * prefetchOffset lets onHistoryScrolled load the next page when the last item or the one
     * before it is visible; the other two hold the counts it last read.
     */
    int prefetchOffset = 1, totalItemCount = 0, lastVisibleItem = 0;
    /**
     * The method last shown in the confirmation sheet, kept so that reopening the picker marks it
     * as selected.
     */
    String selectedPaymentId;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity_v2);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        amountInput = findViewById(R.id.amount_v2);
        submitButton = findViewById(R.id.button);

        // Styling of the submit button depends on the configured domain; the bold text appearance
        // needs API 23.
        if (appHelper.getDomain().equals("store-one.example")) {
            submitButton.setCornerRadius(8);
        } else if (Build.VERSION.SDK_INT >= 23) {
            submitButton.setTextAppearance(R.style.BtnTextAppearanceBold);
        }

        // The formatter is attached before any text is set, so values written by addAmount are
        // formatted as well.
        amountInput.addTextChangedListener(createAmountFormatter());
        amountInput.requestFocus();

        amountInput.setOnEditorActionListener(this::onEditorAction);
        if (appHelper.getDomain().equals("store-two.example")) {
            findViewById(R.id.coordinator).setBackgroundColor(Color.WHITE);
        }
        // Only the second amount layout is used by this screen; the first one is hidden.
        findViewById(R.id.amount_layout_v2).setVisibility(View.VISIBLE);
        findViewById(R.id.amount_layout_v1).setVisibility(View.GONE);
        // Each quick-add button adds its fixed amount to the current value through addAmount.
        findViewById(R.id.d10).setOnClickListener(this::addTenThousand);
        findViewById(R.id.d50).setOnClickListener(this::addFiftyThousand);
        findViewById(R.id.d100).setOnClickListener(this::addHundredThousand);
        findViewById(R.id.d250).setOnClickListener(this::addTwoFiftyThousand);
        findViewById(R.id.d500).setOnClickListener(this::addFiveHundredThousand);
        findViewById(R.id.d1000).setOnClickListener(this::addOneMillion);

        progressBar = findViewById(R.id.progressBar);

        // refresh
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh relaunches the whole activity; see refresh.
        refreshLayout.setOnRefreshListener(this::refresh);

        apiClient = new ApiClient(this);
        historyAdapter = new DepositAdapter();

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(historyAdapter);
        // The list's own top padding is scaled by two and a half, e.g. a top padding of 8 gives 16
        // + 4 = 20, which is applied to top and bottom while left and right are cleared.
        int padding = (recyclerView.getPaddingTop() * 2) + (recyclerView.getPaddingTop() / 2);
        recyclerView.setPadding(0, padding, 0, padding);

        // The history list sits inside the scroll view, so reaching the bottom of the scroll view
        // drives the paging.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onHistoryScrolled(linearLayoutManager, nestedScrollView, v, scrollX, scrollY, oldScrollX, oldScrollY));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Second trigger for the next page, used while the list is no taller than the
                // scroll view; it uses the same page and loading guards as onHistoryScrolled.
                if (page < totalPages && !loading && recyclerView.getHeight() <= nestedScrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(() -> loadNextPage(nestedScrollView));
                }
            }

            private void loadNextPage(NestedScrollView nestedScrollView)
            {
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                page++;
                loadData();
            }
        });
        // The first request uses page 1 and also asks for terms and balance, because depositTerms
        // is still null. It is sent once the window is up, so the options menu whose item shows
        // the balance exists when the reply lands.
        refreshLayout.post(this::loadData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Placeholder title, replaced by the balance text when loadData's reply contains the
        // balance.
        balanceItem = menu.add(R.string.dot3);
        balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends one request for the current history page and, while depositTerms is null, also for the
     * terms and the balance; the reply fills depositTerms, the menu title and the list.
     */
    private void loadData()
    {
        // Pull to refresh stays disabled until the reply or the error is handled, so a relaunch
        // cannot start during a request.
        refreshLayout.setEnabled(false);
        Map<String, String> params = appHelper.getDefaultParams();
        if (depositTerms == null) {
            params.put("requests[0]", "deposit_terms");
            params.put("requests[1]", "balance");
        }
        params.put("requests[deposit_history][page]", String.valueOf(page));
        apiClient.post(appHelper.getApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String json)
            {
                // On the first page the shimmer placeholder is replaced, whatever the reply holds.
                if (page == 1) {
                    ((ShimmerFrameLayout) findViewById(R.id.shimmer)).stopShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.getBoolean("success")) {
                        if (response.has("deposit_terms")) {
                            JSONObject jsonTerms = response.getJSONObject("deposit_terms").getJSONObject("results");
                            depositTerms = new DepositTerms();
                            depositTerms.setDepositAllowed(jsonTerms.getBoolean("allow_deposit"));
                            depositTerms.setMin(jsonTerms.getLong("min"));
                            depositTerms.setMax(jsonTerms.getLong("max"));
                            depositTerms.setMultiple(jsonTerms.getLong("multiple"));
                            JSONObject jsonDays = jsonTerms.getJSONObject("days");
                            DepositTerms.DepositDays days = new DepositTerms.DepositDays();
                            days.setSunday(jsonDays.getString("sun"));
                            days.setMonday(jsonDays.getString("mon"));
                            days.setTuesday(jsonDays.getString("tue"));
                            days.setWednesday(jsonDays.getString("wed"));
                            days.setThursday(jsonDays.getString("thu"));
                            days.setFriday(jsonDays.getString("fri"));
                            days.setSaturday(jsonDays.getString("sat"));
                            depositTerms.setDays(days);
                            JSONArray jsonPayments = jsonTerms.getJSONArray("payments");
                            ArrayList<PaymentMethod> payments = new ArrayList<>();
                            ArrayList<String> paymentIds = new ArrayList<>();
                            for (int i = 0; i < jsonPayments.length(); i++) {
                                JSONObject jsonPayment = jsonPayments.getJSONObject(i);
                                PaymentMethod paymentMethod = new PaymentMethod();
                                paymentMethod.setKey(jsonPayment.getString("id"));
                                paymentMethod.setLabel(jsonPayment.getString("name"));
                                paymentMethod.setRate(jsonPayment.getInt("rate"));
                                paymentMethod.setRound(jsonPayment.getInt("round"));
                                paymentMethod.setMin(jsonPayment.getInt("min"));
                                paymentMethod.setMax(jsonPayment.getInt("max"));
                                paymentMethod.setTemplate(jsonPayment.getString("template"));
                                // A method counts as enabled unless it has a status equal to
                                // "off"; a missing status means enabled.
                                paymentMethod.setEnabled(!jsonPayment.has("status") || !jsonPayment.getString("status").equals("off"));
                                // Only enabled ids go into the groups shown by the picker, but
                                // every method, enabled or not, is kept in depositTerms so
                                // findPayment can still match it.
                                if (paymentMethod.isEnabled()) {
                                    paymentIds.add(paymentMethod.getKey());
                                }
                                payments.add(paymentMethod);
                            }
                            depositTerms.setPayments(payments);
                            // The submit button gets its click listener only here, after the terms
                            // and payment groups are known.
                            setSubmitClick(appHelper.getPaymentGroups(paymentIds, true));
                        }
                        if (response.has("balance")) {
                            balance = response.getJSONObject("balance").getJSONObject("results").getInt("balance");
                            balanceItem.setTitle(response.getJSONObject("balance").getJSONObject("results").getString("balance_str"));
                        }
                        // The history block is read on every successful reply; if it is missing,
                        // the JSONException below turns into an alert.
                        JSONObject jsonHistory = response.getJSONObject("deposit_history");
                        totalPages = jsonHistory.getInt("pages");
                        JSONArray jsonArray = jsonHistory.getJSONArray("results");
                        // Rows are appended, so each new page adds to the ones already shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            historyAdapter.addItem(DepositItemParser.parse(context, jsonArray.getJSONObject(i)));
                        }
                        // The empty view is shown only when the first page has no rows; an empty
                        // later page changes nothing.
                        if (page == 1 && jsonArray.length() == 0) {
                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                    } else {
                        AlertHelper.show(context, response.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
                // Runs after both a parsed reply and a JSON error, so paging and refresh are
                // enabled again in either case.
                refreshLayout.setEnabled(true);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMessage)
            {
                // Errors also clear loading, so a later scroll can try again.
                loading = false;
                refreshLayout.setEnabled(true);
                if (page == 1) {
                    ((ShimmerFrameLayout) findViewById(R.id.shimmer)).stopShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    // The failed page is asked for again on the next scroll to the bottom.
                    page--;
                }
                progressBar.setVisibility(View.GONE);
                AlertHelper.show(context, errorMessage, false);
            }
        });
    }

    private void setSubmitClick(ArrayList<PaymentMethod.PaymentGroup> paymentGroup)
    {
        // The groups built from the terms reply are captured here and reused on every click.
        submitButton.setOnClickListener(v -> showPaymentPicker(paymentGroup, v));
    }

    private void showPaymentPicker(ArrayList<PaymentMethod.PaymentGroup> paymentGroupList, View view)
    {
        // The picker opens only after the amount passes validateAmount.
        if (validateAmount()) {
            ArrayList<PaymentMethod.PaymentGroup> paymentGroups = new ArrayList<>();

            for (PaymentMethod.PaymentGroup raw : paymentGroupList) {
                PaymentMethod.PaymentGroup group = new PaymentMethod.PaymentGroup();
                group.setTitle(raw.getTitle());
                ArrayList<PaymentMethod> methods = new ArrayList<>();
                for (PaymentMethod method : raw.getItems()) {
                    // Each method is marked selected only when its key equals selectedPaymentId;
                    // the same method objects are added, so the flag is written onto the instances
                    // held by the groups.
                    method.setSelected(selectedPaymentId != null && selectedPaymentId.equals(method.getKey()));
                    methods.add(method);
                }
                group.setItems(methods);
                paymentGroups.add(group);
            }
            // Picking a method hands it to showConfirmDialog.
            PaymentPickerDialog paymentPickerDialog = new PaymentPickerDialog(this, getString(R.string.select_payment), paymentGroups, this::showConfirmDialog);
            paymentPickerDialog.show();
        }
    }

    private void showConfirmDialog(PaymentMethod method)
    {
        // Remembered so that reopening the picker from the sheet marks this method.
        selectedPaymentId = method.getKey();
        View view = View.inflate(this, R.layout.deposit_confirm_dialog_v2, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.deposit_details);
        // The amount is shown as typed, with the formatter's separators, e.g. "Rp50.000".
        String amount = "Rp" + amountInput.getText();
        ((TextView) view.findViewById(R.id.amount)).setText(amount);

        Picasso.get().load(appHelper.getImageUrl(method.getLogo())).error(R.drawable.image_broken).into((ImageView) view.findViewById(R.id.paymentLogo));
        ((TextView) view.findViewById(R.id.paymentName)).setText(method.getLabel());
        ((TextView) view.findViewById(R.id.description)).setText(method.getDescription());

        BottomSheetDialog confirmDialog = createConfirmDialog(method, view);

        confirmDialog.show();
    }

    private BottomSheetDialog createConfirmDialog(PaymentMethod paymentMethod, View dialogView)
    {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        bottomSheetDialog.setContentView(dialogView);

        // The buttons are wired and the peek height set only once the sheet is shown, when the
        // content view has been laid out and has a height.
        bottomSheetDialog.setOnShowListener(dialog -> setupConfirmDialog(dialogView, paymentMethod, bottomSheetDialog, dialog));

        return bottomSheetDialog;
    }

    private void setupConfirmDialog(View dialogView, PaymentMethod paymentMethod, BottomSheetDialog bottomSheetDialog, DialogInterface dialog)
    {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Setting the peek height to the content's height makes the sheet open with all of its
            // content visible.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
        }

        // Changing the payment reopens the picker through the submit button, which validates the
        // amount again, and closes this sheet.
        dialogView.findViewById(R.id.payment).setOnClickListener(v -> onPaymentClick(dialog, v));
        dialogView.findViewById(R.id.sButton1).setOnClickListener(v -> onConfirmClick(paymentMethod, bottomSheetDialog, v));
        dialogView.findViewById(R.id.sButton2).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    private void onPaymentClick(DialogInterface dialog, View view)
    {
        submitButton.performClick();
        dialog.dismiss();
    }

    private void onConfirmClick(PaymentMethod paymentMethod, BottomSheetDialog dialog, View view)
    {
        submitDeposit(paymentMethod.getKey(), dialog);
    }

    private static void dismissDialog(DialogInterface dialog, View view)
    {
        dialog.dismiss();
    }

    /**
     * Linear search over all loaded methods; returns null when the id is null, the terms are not
     * loaded yet, or no key matches.
     */
    private PaymentMethod findPayment(String paymentMethodId)
    {
        if (paymentMethodId != null && depositTerms != null && depositTerms.getPayments() != null) {
            for (PaymentMethod method : depositTerms.getPayments()) {
                if (method.getKey().equals(paymentMethodId)) return method;
            }
        }
        return null;
    }

    private boolean validateAmount()
    {
        // Checks run in order: empty field, no payment methods, range, then multiple; the first
        // failure shows its alert and returns false.
        if (amountInput.getText() == null || amountInput.getText().length() == 0) {
            String amountError = getString(R.string.error_deposit_amount);
            AlertHelper.show(context, amountError.replace("{MIN}", appHelper.formatNumber(depositTerms.getMin())).replace("{MAX}", appHelper.formatNumber(depositTerms.getMax())), false);
            return false;
        }
        if (depositTerms.getPayments().isEmpty()) {
            AlertHelper.show(context, getString(R.string.payment_not_found), false);
            return false;
        }
        // Separators are stripped before parsing, e.g. "1.500.000" becomes 1500000.
        long amount = Long.parseLong(amountInput.getText().toString().replaceAll("\\D", ""));
        if (amount < depositTerms.getMin() || amount > depositTerms.getMax()) {
            String amountError = getString(R.string.error_deposit_amount);
            AlertHelper.show(context, amountError.replace("{MIN}", appHelper.formatNumber(depositTerms.getMin())).replace("{MAX}", appHelper.formatNumber(depositTerms.getMax())), false);
            return false;
        }
        // Integer division drops any remainder, e.g. with a multiple of 1000, 15500 / 1000 * 1000
        // = 15000, which differs from 15500, so the amount is rejected.
        if (((amount / depositTerms.getMultiple()) * depositTerms.getMultiple()) != amount) {
            AlertHelper.show(context, getString(R.string.error_deposit_multiple).replace("{AMOUNT}", appHelper.formatNumber(depositTerms.getMultiple())), false);
            return false;
        }
        return true;
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Pressing Done on the keyboard acts like tapping the submit button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitButton.performClick();
        }
        // Returns false, so the editor action is not marked as consumed.
        return false;
    }

    /**
     * Adds the given amount to the digits in the field, e.g. "10.000" plus 50000 gives 60000,
     * which the formatter then shows as "60.000".
     */
    public void addAmount(long amount)
    {
        if (amountInput != null) {
            if (amountInput.getText() == null || amountInput.getText().toString().isEmpty()) {
                amountInput.setText(String.valueOf(amount));
            } else {
                long currentAmount = Long.parseLong(amountInput.getText().toString().replaceAll("\\D", ""));
                amount = currentAmount + amount;
                // Sums above 999999999 are capped at that value.
                amountInput.setText((amount > 999999999 ? "999999999" : String.valueOf(amount)));
            }
        }
    }

    private void addTenThousand(View view)
    {
        addAmount(10000);
    }

    private void addFiftyThousand(View view)
    {
        addAmount(50000);
    }

    private void addHundredThousand(View view)
    {
        addAmount(100000);
    }

    private void addTwoFiftyThousand(View view)
    {
        addAmount(250000);
    }

    private void addFiveHundredThousand(View view)
    {
        addAmount(500000);
    }

    private void addOneMillion(View view)
    {
        addAmount(1000000);
    }

    private void submitDeposit(String paymentMethodId, BottomSheetDialog dialog)
    {
        // The closed check comes before validation, so no amount errors are shown while deposits
        // are not allowed.
        if (!depositTerms.isDepositAllowed()) {
            // Falls back to the built-in text both when the config value is missing and when it is
            // empty.
            String closedMessage = (String) appHelper.getConfig("deposit_closed_message", getString(R.string.deposit_unavailable));
            if (closedMessage.isEmpty()) {
                closedMessage = getString(R.string.deposit_unavailable);
            }
            AlertHelper.show(context, closedMessage, false);
            return;
        }
        if (!validateAmount()) return;
        String amountStr = amountInput.getText().toString().replaceAll("\\D", "");
        // validateAmount has already checked the amount against the terms' min and max before it
        // is parsed as an int here.
        int amount = Integer.parseInt(amountStr);
        PaymentMethod method = findPayment(paymentMethodId);
        if (method == null) {
            AlertHelper.show(context, "Silakan pilih pembayaran.", false);
            return;
        }
        // A method max of 0 means no upper limit for that method, e.g. min 10000, max 0 rejects
        // only amounts below 10000.
        if (amount < method.getMin() || (method.getMax() != 0 && amount > method.getMax())) {
            // The message without an upper bound is used when the method has no max.
            int errorMessageId = (method.getMax() == 0) ? R.string.error_deposit_amount2 : R.string.error_deposit_amount3;
            AlertHelper.show(context, getString(errorMessageId).replace("{PAYMENT}", method.getLabel()).replace("{MIN}", appHelper.formatNumber(method.getMin())).replace("{MAX}", appHelper.formatNumber(method.getMax())), false);
            return;
        }
        // The loading dialog cannot be cancelled and stays until the request succeeds or fails.
        LoadingDialog loadingDialog = new LoadingDialog.Builder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = appHelper.getDefaultParams();
        params.put("amount", amountStr);
        params.put("payment", method.getKey());
        apiClient.post(appHelper.getApiUrl("deposit"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String json)
            {
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.getBoolean("success")) {
                        // success marks a valid reply and status marks an accepted deposit; only
                        // then is the sheet closed and the details screen opened with the new id.
                        if (response.getBoolean("status")) {
                            dialog.dismiss();
                            Intent intent = new Intent(DepositActivityV2.this.context, DepositDetailsActivity.class);
                            intent.putExtra("id", response.getJSONObject("results").getInt("id"));
                            startActivity(intent);
                        } else {
                            // On a rejected deposit the confirmation sheet stays open, so the user
                            // can change the payment or try again.
                            AlertHelper.show(DepositActivityV2.this.context, response.getString("message"), false);
                        }
                    } else {
                        AlertHelper.show(DepositActivityV2.this.context, response.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                loadingDialog.dismiss();
                AlertHelper.show(DepositActivityV2.this.context, errorMessage, false);
            }
        });
    }

    /**
     * Reformats the field after each edit with the grouping separators of the Indonesian locale,
     * e.g. typing 1500000 shows "1.500.000".
     */
    private TextWatcher createAmountFormatter()
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove this listener to avoid infinite loop when text get changed
                amountInput.removeTextChangedListener(this);
                // A field with no digits, e.g. after clearing it, makes parseLong throw and leaves
                // the text as it is.
                try {
                    String originalString = s.toString().replaceAll("\\D", "");
                    // Parse it to long first
                    long longval = Long.parseLong(originalString);
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    String formattedString = formatter.format(longval);
                    amountInput.setText(formattedString);
                    if (amountInput.getText() != null) {
                        // Setting the text resets the cursor, so it is moved back to the end for
                        // further typing.
                        amountInput.setSelection(amountInput.getText().length());
                    }
                } catch (NumberFormatException ignored) {

                }
                // Reattached in every case, including after the parse failure.
                amountInput.addTextChangedListener(this);
            }
        };
    }

    /**
     * Restarts this screen from its own intent and closes the current one, so page, terms, balance
     * and list all start over.
     */
    private void refresh()
    {
        startActivity(getIntent());
        finish();
    }

    private void onHistoryScrolled(LinearLayoutManager linearLayoutManager, NestedScrollView nestedScrollView, NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        // The bottom is reached when scrollY equals the content height minus the view height, e.g.
        // 3000 − 1800 = 1200.
        View contentView = view.getChildAt(0);
        // check if the bottom is reached
        if (scrollY == (contentView.getMeasuredHeight() - view.getMeasuredHeight())) {
            totalItemCount = linearLayoutManager.getItemCount();
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            // With 20 items and the last visible at position 19, 20 <= 19 + 1 holds, so the next
            // page is requested.
            if (page < totalPages && !loading && totalItemCount <= ((lastVisibleItem + prefetchOffset))) {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.post(() -> loadNextPage(nestedScrollView));
            }
        }
    }

    /**
     * Scrolls to the bottom so the progress bar is in view, then asks loadData for the following
     * page.
     */
    private void loadNextPage(NestedScrollView nestedScrollView)
    {
        nestedScrollView.fullScroll(View.FOCUS_DOWN);
        page++;
        loadData();
    }
}
