/*
 * Shows the user's transactions as tabbed pages: one "all" page and one page per status code.
 * Every page shares a single search filter that is read from the launching intent. onCreate sends
 * users without stored auth values to login. Otherwise it sets up the toolbar and bottom
 * navigation, builds the pages, and wires a listener that either opens a transaction's details or
 * fetches its voucher to order again. The search sheet edits the shared filter through text
 * watchers and date pickers. Applying or clearing restarts the activity with the filter written as
 * intent extras, which onCreate reads back.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;

import list.TabPagerAdapter;
import app.list.TransactionAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.order.AlertHelper;
import app.order.BottomDialogBuilder;
import app.order.OrderDialogController;

import settings.TransactionsFragment;

import app.dialog.LoadingDialog;

import app.util.ApiClient;
import util.BottomMenuHelper;
import util.MenuHelper;
import app.util.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Product;
import model.SearchFilter;
import app.data.Transaction;
import app.model.Voucher;

public class TransactionsActivity  extends BaseActivity {
    /**
     * Loaded once in onCreate. It fills the product dropdown in the search sheet and maps a picked
     * name back to a product key. When it is empty, the whole product row is hidden.
     */
    ArrayList<Product> products;
    /**
     * One instance is handed to every tab fragment and also edited by the search sheet's watchers
     * and pickers. Edits made in the sheet reach the lists only through the restart done by
     * applyFilters.
     */
    SearchFilter searchFilter;
    /**
     * These extra names are used to read the filter in onCreate and to write it in applyFilters
     * and resetFilters. They are final fields with constant values, so they also act as case
     * labels in FieldTextWatcher, and the strings passed to that watcher must equal them.
     */
    final String s_key = "s_key";
    final String s_name = "s_name";
    final String s_sid = "s_sid";
    final String s_from_date = "s_from_date";
    final String s_to_date = "s_to_date";

    public void menuClickListener(MenuItem menuItem) {
        MenuHelper.handleClick(this, menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero for both animation resources suppresses the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);
        // Either auth value being empty sends the user to login. finish runs first, so this
        // activity does not stay behind the login screen.
        if (appHelper.getAuthId().isEmpty() || appHelper.getAuthToken().isEmpty()) {
            finish();
            startActivity(new Intent(this , LoginActivity.class));
        } else {
            // Suppresses the opening transition, so relaunches from the search sheet or the image
            // toggle swap the screen without animation.
            overridePendingTransition(0, 0);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            products = appHelper.getProducts();
            searchFilter = new SearchFilter();
            // getStringExtra returns null for any extra the intent lacks, as on a first launch.
            // After applyFilters or resetFilters, every filter extra is present as a string.
            searchFilter.setKey(getIntent().getStringExtra(s_key));
            searchFilter.setName(getIntent().getStringExtra(s_name));
            searchFilter.setSid(getIntent().getStringExtra(s_sid));
            searchFilter.setFromDate(getIntent().getStringExtra(s_from_date));
            searchFilter.setToDate(getIntent().getStringExtra(s_to_date));
            BottomNavigationView navView = findViewById(R.id.navigation_bottom);
            // The config value defaults to false, so the bottom menu is shown unless the config
            // asks to hide it. The transactions item is marked checked before any custom layout is
            // applied.
            if (!(boolean) appHelper.getConfig("hide_bottom_menu" , false)) {
                Menu menu = navView.getMenu();
                menu.findItem(R.id.navb_transaksi).setChecked(true);
                // The cached layout is written by applyCustomBottomMenu from an earlier server
                // response. Malformed JSON is ignored and the menu keeps its current items.
                if (appHelper.prefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        BottomMenuHelper.apply(context, navView, new JSONObject(appHelper.prefs().getString("custom_bottom_menu", "{}")));
                    } catch (JSONException ignored) {}
                }
                // Runs after the custom layout step, so setupMenuItem acts on the items as they
                // stand after that step.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    setupMenuItem(item);
                }
            } else {
                // Without a bottom menu, the toolbar shows an Up arrow that behaves like back, and
                // the padding on the constraint layout is cleared.
                toolbar.setNavigationOnClickListener(this::onBackClicked);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                findViewById(R.id.constraint).setPadding(0 , 0 , 0 , 0);
                navView.setVisibility(View.GONE);
            }

            // One listener is shared by every tab. A plain item click opens the details screen by
            // transaction id. A reorder click fetches the transaction's voucher and opens an order
            // dialog for it.
            TransactionAdapter.TransactionListener transactionListener = new TransactionAdapter.TransactionListener() {
                @Override
                public void onItemClick(View v, int position, Transaction transaction) {
                    Intent intent = new Intent(v.getContext(), TransactionDetailsActivity.class);
                    intent.putExtra("id", transaction.getId());
                    v.getContext().startActivity(intent);
                }
                @Override
                public void onReorderClick(View v, int position, Transaction transaction) {
                    // Not cancellable, so the user cannot act while the request runs. Both
                    // callbacks dismiss it.
                    LoadingDialog loadingDialog = new LoadingDialog.Builder(context)
                            .setMessage(getString(R.string.please_wait_))
                            .setCancelable(false)
                            .build();
                    loadingDialog.show();
                    Map<String, String> _params = appHelper.getDefaultParams();
                    // The bracketed key names a request called vouchers_by_id with the given id.
                    // The response carries that request's result under the same name.
                    _params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));

                    new ApiClient(TransactionsActivity.this).post(appHelper.getApiUrl("get"), _params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();
                            try {
                                JSONObject jResponse = new JSONObject(response);
                                // Success is checked at two levels, the whole response and then
                                // the vouchers_by_id request. A failure at either level shows that
                                // level's own message.
                                if (jResponse.getBoolean("success")) {
                                    if (jResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                        JSONArray voucherArray = jResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                                        Map<String, String> voucherDescriptions = new HashMap<>();
                                        for (int i = 0; i < voucherArray.length(); i++) {
                                            JSONObject vi = voucherArray.getJSONObject(i);
                                            // Only a result whose id equals the transaction's
                                            // voucher id opens the order dialog. Descriptions are
                                            // cached for every result that has one. If no id
                                            // matches, no dialog and no message appear.
                                            if (transaction.getVoucherId() == vi.getInt("id")) {
                                                buildVoucherView(transaction, Voucher.fromJson(context, vi)).showNext();
                                            }
                                            if (vi.has("description")) {
                                                voucherDescriptions.put(String.valueOf(vi.getInt("id")), vi.getString("description"));
                                            }
                                        }

                                        if (!voucherDescriptions.isEmpty()) {
                                            appHelper.saveVoucherDescriptions(voucherDescriptions);
                                        }
                                    } else {
                                        AlertHelper.show(context, jResponse.getJSONObject("vouchers_by_id").getString("message"), false);
                                    }
                                } else {
                                    AlertHelper.show(context, jResponse.getString("message"), false);
                                }
                            } catch (JSONException e) {
                                // A missing key or a wrong type in the response shows the JSON
                                // exception's message in an alert.
                                AlertHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                            }
                        }
                        @Override
                        public void onError(String errorMessage) {
                            // Only the loading dialog is closed; no message is shown on a failed
                            // request.
                            loadingDialog.dismiss();
                        }
                    });
                }
            };

            ViewPager2 viewPager = findViewById(R.id.pager);

            TabPagerAdapter pagerAdapter = new TabPagerAdapter(this);

            // Only the "all" page receives the callback that applies the custom bottom menu, so
            // the menu is updated from that page's response alone. All pages get the same filter
            // object and listener.
            pagerAdapter.addFragment(new TransactionsFragment("all", searchFilter , json -> applyCustomBottomMenu(navView, json), transactionListener), null, getString(R.string.all));
            pagerAdapter.addFragment(new TransactionsFragment("ok", searchFilter, null, transactionListener), null, getString(R.string.status_ok));
            pagerAdapter.addFragment(new TransactionsFragment("ip", searchFilter, null, transactionListener), null, getString(R.string.status_ip));
            // For one specific domain the "wp" page is left out, which moves the "cl" page to
            // position three. Titles are read from the adapter by position, so the tabs stay
            // aligned.
            if (!appHelper.getDomain().equals("shop.example")) {
                pagerAdapter.addFragment(new TransactionsFragment("wp", searchFilter, null, transactionListener), null, getString(R.string.status_wp));
            }
            pagerAdapter.addFragment(new TransactionsFragment("cl", searchFilter, null, transactionListener), null, getString(R.string.status_cl));

            // Keeps one page on each side of the visible page created.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(pagerAdapter);


            TabLayout tabs = findViewById(R.id.tabs);
            // The mediator asks configureTab for each position. Attaching links tab taps with page
            // swipes.
            new TabLayoutMediator(tabs, viewPager, (tab, position) -> configureTab(pagerAdapter, tab, position)).attach();
        }
    }

    /**
     * Builds an order controller preset with the voucher and with the transaction's phone number
     * and customer id. Contact picks fill only the number; the picked name and number type are
     * ignored. A successful order replaces this screen with the new order's details.
     */
    private OrderDialogController buildVoucherView(Transaction transaction, Voucher voucher) {
        OrderDialogController _orderDialogController = new OrderDialogController(this);
        _orderDialogController.setVoucher(voucher);
        _orderDialogController.setPhoneNumber(transaction.getPhoneNumber());
        // An empty customer id is passed on as null rather than as an empty string.
        _orderDialogController.setCustomerId(!transaction.getCustomerId().isEmpty() ? transaction.getCustomerId() : null);
        _orderDialogController.setListener(new OrderDialogController.OrderListener() {
            @Override
            public void onOrderSuccess(int id, String flag) {
                Intent intent = new Intent(context , TransactionDetailsActivity.class);
                intent.putExtra("id" , id);
                if (flag != null) {
                    intent.putExtra("data", flag);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void pickPhoneNumber(TextInputEditText _edittext) {
                pickContact(_edittext, (number, name, numberType) -> applyPhoneNumber(_edittext, number, name, numberType));
            }

            private void applyPhoneNumber(TextInputEditText _edittext, String number, String name, String numberType) {
                fillNumber(_edittext, number);
            }

            @Override
            public void onSendOrder(OrderDialogController controller, Map<String, String> flags) {
                controller.checkPinOrSend(flags);
            }

            @Override
            public void pickCustomerId(TextInputEditText _edittext) {
                pickContact(_edittext, (number, name, numberType) -> applyCustomerId(_edittext, number, name, numberType));
            }

            private void applyCustomerId(TextInputEditText _edittext, String number, String name, String numberType) {
                fillNumber(_edittext, number);
            }

            @Override
            public void onError(String message) {
                AlertHelper.show(context, message, false);
            }
        });

        return _orderDialogController;
    }

    /**
     * Static because it uses only its arguments. Titles follow the order of the addFragment calls,
     * including when the "wp" page is skipped.
     */
    private static void configureTab(TabPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
        tab.setCustomView(R.layout.tab_textview2_all_caps);
    }

    /**
     * Receives the raw response from the "all" page. When the top-level success and the
     * bottom_menu success are both true, it caches the results and applies them. When bottom_menu
     * is absent or unsuccessful, the cache is removed. A top-level failure or a JSON error leaves
     * the cache as it was.
     */
    private void applyCustomBottomMenu(BottomNavigationView navigationView, String json) {
        try {
            JSONObject _object = new JSONObject(json);
            if (_object.getBoolean("success")) {
                if (_object.has("bottom_menu") && _object.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject customMenuObject = _object.getJSONObject("bottom_menu").getJSONObject("results");
                    appHelper.prefs().edit().putString("custom_bottom_menu", customMenuObject.toString()).apply();
                    BottomMenuHelper.apply(context , navigationView , customMenuObject);
                } else {
                    appHelper.prefs().edit().remove("custom_bottom_menu").apply();
                }
            }
        } catch (JSONException ignored) {
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action always shows in the toolbar. Its badge is hidden only when name,
        // number and both dates are all empty. For example, setting just a from date keeps the
        // badge visible.
        MenuItem _searchMenu = menu.add(R.string.search);
        _searchMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View _searchActionLayout = View.inflate(context , R.layout.search_menu_item , null);
        if (
                searchFilter.getName().isEmpty() &&
                        searchFilter.getSid().isEmpty() &&
                        searchFilter.getFromDate().isEmpty() &&
                        searchFilter.getToDate().isEmpty()
        ) {
            _searchActionLayout.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        _searchMenu.setActionView(_searchActionLayout);
        _searchActionLayout.setOnClickListener(this::onSearchClicked);

        // Offered only when toggling is enabled. The label names the opposite of the current
        // setting, and choosing it flips the setting and restarts the screen.
        if (appHelper.isImageToggleEnabled()) {
            MenuItem _menuItem;
            if (appHelper.isShowImages()) {
                _menuItem = menu.add(getString(R.string.hide_images));
                _menuItem.setOnMenuItemClickListener(this::hideImages);
            } else {
                _menuItem = menu.add(getString(R.string.show_images));
                _menuItem.setOnMenuItemClickListener(this::showImages);
            }
            _menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        }
        return true;
    }

    private void onSearchClicked(View view) {
        showSearchDialog();
    }

    /**
     * Saves the preference and relaunches the same intent, which keeps the current filter extras.
     * finish closes the old instance so only the rebuilt list remains.
     */
    private boolean hideImages(MenuItem _menuItem) {
        appHelper.setShowImages(false);
        ToastHelper.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    private boolean showImages(MenuItem _menuItem) {
        appHelper.setShowImages(true);
        ToastHelper.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    private void showSearchDialog() {
        View _view = View.inflate(context , R.layout.transactions_search_dialog , null);
        ((TextView) _view.findViewById(R.id.title)).setText(R.string.search);
        // Setup waits for the show listener, so the sheet's content has been laid out before its
        // height is read for the peek height.
        BottomSheetDialog _searchDialog = new BottomSheetDialog(context);
        _searchDialog.setContentView(_view);
        _searchDialog.setOnShowListener(_dialog -> setupSearchDialog(_view, _dialog));
        _searchDialog.show();
    }

    private void setupSearchDialog(View _view, DialogInterface _dialog) {

        FrameLayout _bottomSheet = ((BottomSheetDialog)_dialog).findViewById(R.id.design_bottom_sheet);
        if (_bottomSheet != null) {
            BottomSheetBehavior _bottomSheetBehavior = BottomSheetBehavior.from(_bottomSheet);
            // Setting the peek height to the content's height lets the sheet open showing the
            // whole form instead of a partial peek.
            _bottomSheetBehavior.setPeekHeight(_view.getHeight());
        }


        AutoCompleteTextView sProduk = _view.findViewById(R.id.sProduk);
        TextInputEditText sNomor = _view.findViewById(R.id.sNomor);
        TextInputEditText sDate1 = _view.findViewById(R.id.sDate1);
        TextInputEditText sDate2 = _view.findViewById(R.id.sDate2);

        ((TextInputLayout)sNomor.getParent().getParent()).setEndIconOnClickListener(v -> onNumberIconClick(sNomor, v));

        // Fields are filled before the watchers are added at the end, so this prefill does not
        // feed back into the filter.
        sProduk.setText(searchFilter.getName());
        sNomor.setText(searchFilter.getSid());
        sDate1.setText(searchFilter.getFromDate());
        sDate2.setText(searchFilter.getToDate());

        if (!products.isEmpty()) {
            // Index 0 holds the "all" entry and product i sits at index i+1. For example, three
            // products give four entries.
            String[] names = new String[products.size() + 1];
            names[0] = getString(R.string.__all__);
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                names[i+1] = product.getName();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names);
            sProduk.setAdapter(adapter);
            sProduk.setOnItemClickListener(this::onProductSelected);
        } else {
            // Three levels up is the row holding the product field; hiding it removes the whole
            // row when there are no products.
            LinearLayout parent = (LinearLayout) sProduk.getParent().getParent().getParent();
            parent.setVisibility(View.GONE);
        }

        // The mode string serves both as the picker's title and as the test that tells the from
        // picker from the to picker.
        sDate1.setOnClickListener(new DatePickerClickListener(sDate1 , getResources().getString(R.string.from_date)));
        sDate2.setOnClickListener(new DatePickerClickListener(sDate2 , getResources().getString(R.string.to_date)));

        View btnSubmit = _view.findViewById(R.id.sButton1);
        btnSubmit.setOnClickListener(v -> applyFilters(_dialog , v));

        View btnClear = _view.findViewById(R.id.sButton2);
        btnClear.setOnClickListener(v -> resetFilters(_dialog , v));

        // Each watcher copies edits into searchFilter. The keys given here must equal the values
        // of the constants used as case labels.
        sProduk.addTextChangedListener(new FieldTextWatcher("s_name"));
        sNomor.addTextChangedListener(new FieldTextWatcher("s_sid"));
        sDate1.addTextChangedListener(new FieldTextWatcher("s_from_date"));
        sDate2.addTextChangedListener(new FieldTextWatcher("s_to_date"));
    }

    private void applyPickedNumber(TextInputEditText _edittext, String number, String name, String numberType) {
        fillNumber(_edittext, number);
    }

    private void onNumberIconClick(TextInputEditText _edittext, View view) {
        pickContact(_edittext, (number, name, numberType) -> applyPickedNumber(_edittext, number, name, numberType));
    }

    private void onProductSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The position counts within the list that typing has narrowed, so the picked name is
        // looked up among the products. The "all" entry clears the key.
        Object name = adapterView.getItemAtPosition(i);
        searchFilter.setKey("");
        for (Product product : products) {
            if (product.getName().equals(name)) {
                searchFilter.setKey(product.getKey());
                break;
            }
        }
    }

    private void applyFilters(DialogInterface _dialog , View _v) {
        _dialog.dismiss();

        // Reuses the current intent with the filter as extras and starts it again. onCreate of the
        // new instance reads them back, and finish keeps the screens from stacking up.
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(s_key, searchFilter.getKey());
        intent.putExtra(s_name, searchFilter.getName());
        intent.putExtra(s_sid, searchFilter.getSid());
        intent.putExtra(s_from_date, searchFilter.getFromDate());
        intent.putExtra(s_to_date, searchFilter.getToDate());
        startActivity(intent);
        finish();
    }

    class FieldTextWatcher implements TextWatcher {
        String prefKey;
        FieldTextWatcher(String _prefKey) {
            prefKey = _prefKey;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (prefKey) {
                case s_name:
                    // Picking the "all" entry puts its label in the field, which clears the name.
                    // The product key is cleared separately by onProductSelected.
                    if (s.toString().equals(getResources().getString(R.string.__all__)))
                        searchFilter.setName("");
                    else
                        searchFilter.setName(s.toString());
                    break;
                case s_from_date:
                    searchFilter.setFromDate(s.toString());
                    break;
                case s_to_date:
                    searchFilter.setToDate(s.toString());
                    break;
                case s_sid:
                    searchFilter.setSid(s.toString());
                    break;
            }
        }
    }

    class DatePickerClickListener implements View.OnClickListener {

        TextInputEditText date1;
        String mode;
        DatePickerClickListener(TextInputEditText _date1, String _mode) {
            date1 = _date1;
            mode  = _mode;
        }
        @Override
        public void onClick(View v) {
            // Clearing the field fires its watcher, so the matching filter date becomes empty. If
            // the picker is closed without a choice, the field and the filter date stay empty.
            date1.setText("");
            CalendarView calendarView = new CalendarView(context);
            // The maximum is the current moment, so future days cannot be picked.
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());

            long selectableDate = 0;
            if (mode.equals(getResources().getString(R.string.from_date))) {
                if (!searchFilter.getFromDate().isEmpty()) {
                    selectableDate = parseDate(searchFilter.getFromDate());
                    if (selectableDate != 0) {
                        calendarView.setDate(selectableDate);
                    }
                }
            } else {
                // For the to picker, the earliest selectable day is the parsed from date, so a
                // range cannot end before it starts. A return value of 0, meaning empty or
                // unparsable, leaves no minimum.
                selectableDate = parseDate(searchFilter.getFromDate());
                if (selectableDate != 0) {
                    calendarView.setMinDate(selectableDate);
                }
                if (!searchFilter.getToDate().isEmpty()) {
                    selectableDate = parseDate(searchFilter.getToDate());
                    if (selectableDate != 0) {
                        calendarView.setDate(selectableDate);
                    }
                }
            }
            Dialog dialog = new BottomDialogBuilder(context)
                    .setTitle(mode)
                    .setView(calendarView)
                    .create();
            dialog.setOnShowListener(_dialog -> attachDateListener(calendarView , _dialog));
            dialog.show();
        }

        private void attachDateListener(CalendarView calendarView, DialogInterface _dialog) {
            // Picking a day writes it and closes the dialog right away; there is no confirm
            // button.
            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> onDateSet(_dialog, view, year, month, dayOfMonth));
        }

        // Formats the picked date as dd-MM-yyyy
        private void onDateSet(DialogInterface _dialog, CalendarView view, int year, int month, int dayOfMonth) {
            String sYear = String.valueOf(year);
            // CalendarView months are zero-based, so one is added. For example, month index 2 with
            // day 7 gives "07-03-" followed by the year.
            String sMonth = String.valueOf(month + 1);
            String sDayOfMonth = String.valueOf(dayOfMonth);
            if (sDayOfMonth.length() == 1) {
                sDayOfMonth = "0" + sDayOfMonth;
            }
            if (sMonth.length() == 1) {
                sMonth = "0" + sMonth;
            }
            String dateString = sDayOfMonth + "-" + sMonth + "-" + sYear;

            date1.setText(dateString);
            _dialog.dismiss();
        }

    }

    private void resetFilters(DialogInterface _dialog , View view) {
        _dialog.dismiss();

        // Works like applyFilters but writes empty strings for every filter extra, so the new
        // instance starts unfiltered with no null values.
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(s_key, "");
        intent.putExtra(s_name, "");
        intent.putExtra(s_sid, "");
        intent.putExtra(s_from_date, "");
        intent.putExtra(s_to_date, "");
        startActivity(intent);
        finish();
    }

    /**
     * Parses dd-MM-yyyy using the configured locale and returns epoch milliseconds at the start of
     * that day. It returns 0 for text that does not parse, and callers treat 0 as meaning no date.
     */
    private long parseDate(String dateString) {
        long selectableDate = 0;
        DateFormat _dateFormat = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            selectableDate = Objects.requireNonNull(_dateFormat.parse(dateString)).getTime();
        } catch (ParseException ignored) {}
        return selectableDate;
    }

}
