/*
 * Robolectric tests that drive the order flow from the transaction list against a stub API server.
 * Each test seeds a transaction through reorder(), opens TransactionsActivity and taps the first
 * row's button. It then works through the bottom sheets that follow: quantity, identifiers,
 * address and courier, details, payment, coupon and PIN. Assertions read dialog views, started
 * intents and the server's JSON data, which the tests also edit beforehand to force refusals.
 * Asynchronous steps are waited on with Harness.await conditions or fixed Harness.settle delays.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.TransactionsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.SessionStore;
import app.model.Voucher;
import app.util.DatabaseHelper;
import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class OrderDialogControllerTest
{
    /**
     * Started before every test and stopped after it. Tests change server.data directly to set
     * balances, settings and catalogue answers.
     */
    private ApiServer server;
    /**
     * Replaced on each reorder call, so awaitStarted reads the most recently opened list screen.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        server = Harness.startServer();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Re-orders the newest transaction, of this voucher, through the transaction list; returns the sheet. */
    private Dialog reorder(int voucherId, String phone, String customerId) throws Exception
    {
        JSONArray transactions = server.data.getJSONArray("transactions");
        // The id is 2000 plus the current count, so it is unique. The time part also grows with
        // the count, so the new row is the latest. For example, with five existing rows the new
        // row gets id 2005 and minute 15.
        transactions.put(new JSONObject().put("username", "demo").put("id", 2000 + transactions.length())
                .put("voucher_id", voucherId).put("product", "").put("voucher", "").put("phone", phone)
                .put("customer_id", customerId).put("price", 0).put("status", "ok").put("date", "2026-12-31 23:" + (10 + transactions.length())));
        activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        // The list fills from an API reply, so the test waits for a row before clicking it.
        Harness.await(() -> rows.getChildCount() > 0);
        // Row 0 is expected to be the newly seeded, latest transaction.
        rows.getChildAt(0).findViewById(R.id.button).performClick();
        Harness.await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        return sheet();
    }

    private static Dialog sheet()
    {
        // Gives queued work time to run before reading the newest dialog, then asserts that it is
        // actually showing.
        Harness.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void setText(Dialog dialog, int id, String text)
    {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void clickRow(Dialog dialog, int row)
    {
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        // Forces a measure and layout pass inside the dialog so getChildAt can find row views.
        // 1000 by 2000 pixels leaves room for the rows the tests click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performClick();
    }

    /** The visible view that shows this text, or null. */
    private static View find(View view, String text)
    {
        // A hidden view hides its whole subtree, so invisible matches are never returned. The
        // search is depth-first and returns the first exact match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shows(Dialog dialog, String text)
    {
        // Starts at the decor view, so any visible text in the dialog's window can match.
        return find(dialog.getWindow().getDecorView(), text) != null;
    }

    private JSONObject lastTransaction() throws Exception
    {
        JSONArray all = server.data.getJSONArray("transactions");
        // The last entry is the newest, which lets tests check the order the flow just created.
        return all.getJSONObject(all.length() - 1);
    }

    private Intent awaitStarted()
    {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity consumes
        // each intent, so the next call sees the following one.
        Intent[] started = new Intent[1];
        Harness.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String message()
    {
        // Returns an empty string when the latest dialog has no message view, so await conditions
        // can compare strings safely.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static String error(View field)
    {
        // The edit text sits in a frame inside its TextInputLayout, hence the two getParent calls.
        CharSequence error = ((TextInputLayout) field.getParent().getParent()).getError();
        return error == null ? "" : error.toString();
    }

    private void buy(Dialog details)
    {
        details.findViewById(R.id.buttonBuy).performClick();
    }

    @Test
    public void missingCustomerIdIsAskedForFirst() throws Exception
    {
        // A null customer id sends the flow back to the identifier step. The phone field is hidden
        // there.
        Dialog dialog = reorder(201, "081234567890", null);
        TextInputLayout idLayout = (TextInputLayout) dialog.findViewById(R.id.customerId).getParent().getParent();
        assertEquals("No. Meter/ID Pelanggan", idLayout.getHint().toString());
        assertEquals(View.GONE, ((View) dialog.findViewById(R.id.phoneNumber).getParent().getParent()).getVisibility());
        idLayout.findViewById(R.id.text_input_end_icon).performClick();
        // The field's end icon opens a pick intent.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        dialog.findViewById(R.id.next).performClick();
        assertEquals("No. Meter/ID Pelanggan tidak boleh kosong", idLayout.getError().toString());
        // Once a non-empty id is entered, the details sheet waits for the name the server looks up
        // for it.
        setText(dialog, R.id.customerId, "14234567890");
        dialog.findViewById(R.id.next).performClick();
        Dialog details = sheet();
        assertEquals("14234567890", text(details, R.id.customerId));
        Harness.await(() -> shows(details, "BUDI SANTOSO"));
    }

    @Test
    public void quantityOutsideTheRangeIsAskedWithInclusiveBounds() throws Exception
    {
        // Quantity starts at 1, and the allowed range is 1 to 5 inclusive.
        Dialog dialog = reorder(401, "081234567890", "12345");
        assertEquals("1", text(dialog, R.id.quantity));
        TextView quantity = dialog.findViewById(R.id.quantity);
        TextInputLayout layout = (TextInputLayout) quantity.getParent().getParent();
        quantity.setText("6");
        // The keyboard's done action submits the step, like the next button.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Jumlah minimal 1 dan maksimal 5", layout.getError().toString());
        quantity.setText("5");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog details = sheet();
        // The unit price of 20,000 times 5 gives a total of 100,000.
        assertEquals("Rp20.000 x 5 = Rp100.000", text(details, R.id.price));
        assertEquals("Rp100.000", text(details, R.id.paymentAmount));
    }

    @Test
    public void shippedGoodsGoThroughAddressAndCourier() throws Exception
    {
        // With no saved addresses, the address step shows the empty view, and its button opens
        // ShippingAddressActivity with add=true.
        Dialog dialog = reorder(701, "", null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());
        dialog.findViewById(R.id.button).performClick();
        Intent add = awaitStarted();
        assertEquals(ShippingAddressActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add", false));

        String row = "insert into shipping_address (name, phone, province_id, province, city_id, city, postal_code,"
                + " address) values (?, ?, 9, 'Jawa Barat', 22, 'Bandung', '40111', 'Jl. Merdeka 1')";
        // Two addresses go straight into the local database. The second reorder then finds them
        // without opening the address screen.
        new DatabaseHelper(activity).getWritableDatabase().execSQL(row, new Object[]{"Ani", "0811111111"});
        new DatabaseHelper(activity).getWritableDatabase().execSQL(row, new Object[]{"Budi", "0822222222"});
        Dialog sheet = reorder(701, "", null);
        setText(sheet, R.id.quantity, "2");
        sheet.findViewById(R.id.next).performClick();
        clickRow(sheet, 0);
        // Picking an address loads the couriers. Row 1 of the courier list is the one chosen next.
        Harness.await(() -> shows(ShadowDialog.getLatestDialog(), "J&T EZ"));
        Dialog couriers = sheet();
        clickRow(couriers, 1);
        Dialog details = sheet();
        assertEquals("Budi", text(details, R.id.shippingReceiver));
        assertEquals("1-2 hari", text(details, R.id.etd));
        assertEquals("Rp90.000", text(details, R.id.paymentAmount));
        details.findViewById(R.id.selectedPaymentLayout).performClick();
        // The details sheet carries the chosen receiver, delivery estimate and total, and one
        // payment option is expected to be disabled for this order.
        assertFalse(find(sheet().getWindow().getDecorView(), "QRIS\nSemua e-wallet").isEnabled());
    }

    @Test
    public void detailsShowTheCheckDescriptionAndPayments() throws Exception
    {
        // Voucher 401 with both identifiers given still starts at the quantity step.
        Dialog details = reorder(401, "081234567890", "12345");
        setText(details, R.id.quantity, "1");
        details.findViewById(R.id.next).performClick();
        details = sheet();
        assertEquals("Voucher Game", text(details, R.id.productName));
        assertEquals("Mobile Legends", text(details, R.id.providerName));
        assertEquals("Item", text(details, R.id.labelVoucher));
        assertEquals("12345", text(details, R.id.customerId));
        assertEquals(View.VISIBLE, details.findViewById(R.id.descriptionLayout).getVisibility());
        assertEquals("Saldo Akun", text(details, R.id.selectedPaymentName));
        details.findViewById(R.id.selectedPaymentLayout).performClick();
        Dialog picker = sheet();
        // The picker's balance row shows the account's seeded balance of 250,000.
        assertTrue(shows(picker, "Saldo Akun\nRp250.000"));
        find(picker.getWindow().getDecorView(), "QRIS\nSemua e-wallet").performClick();
        assertEquals("QRIS", text(details, R.id.selectedPaymentName));

        ((CompoundButton) details.findViewById(R.id.checkbox)).setChecked(true);
        setText(details, R.id.notification, "0812345");
        // Ticking the checkbox with a too-short number makes buy stop at the field error.
        buy(details);
        assertEquals("Nomor WhatsApp tidak valid",
                ((TextInputLayout) details.findViewById(R.id.notification).getParent().getParent()).getError().toString());
        WebView description = details.findViewById(R.id.webView);
        // A link tapped in the description closes the details sheet and opens the URL in a view
        // intent.
        shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "https://kimnoon.example/id");
        assertFalse(details.isShowing());
        assertEquals(Uri.parse("https://kimnoon.example/id"), awaitStarted().getData());
        // The expected 7 includes the row that reorder seeded. Any order placed in this test would
        // raise the count.
        assertEquals(7, server.data.getJSONArray("transactions").length());
    }

    @Test
    public void aTypedOrPickedCouponIsSentWithTheOrder() throws Exception
    {
        Dialog details = reorder(201, "081234567890", "14234567890");
        details.findViewById(R.id.couponLayout).performClick();
        // A typed code is confirmed with the coupon sheet's button and shown on the details sheet.
        // The server refuses that code only when the order is placed.
        setText(sheet(), R.id.code, "GAME10");
        details.findViewById(R.id.button).performClick();
        Harness.settle(300);
        assertEquals("GAME10", text(details, R.id.coupon));
        buy(details);
        Harness.await(() -> message().equals("Kupon GAME10 tidak berlaku untuk produk ini."));
        ShadowDialog.getLatestDialog().dismiss();
        details.findViewById(R.id.couponLayout).performClick();
        Dialog coupons = sheet();
        Harness.await(() -> shows(coupons, "HEMAT5"));
        // The second coupon is picked from the server's list rather than typed.
        clickRow(coupons, 0);
        Harness.settle(300);
        assertEquals("HEMAT5", text(details, R.id.coupon));
        buy(details);
        Intent opened = awaitStarted();
        assertEquals(lastTransaction().getInt("id"), opened.getIntExtra("id", 0));
        // The stored order records a discount of 5,000 and a final price of 16,500.
        assertEquals(5000, lastTransaction().getInt("discount"));
        assertEquals(16500, lastTransaction().getInt("price"));
    }

    @Test
    public void anOrderAsksThePinAndOpensTheNewTransaction() throws Exception
    {
        // The PIN sheet needs both the server account setting and the local preference to be on.
        server.data.getJSONArray("accounts").getJSONObject(0).put("settings", new JSONObject().put("pref_use_pin_trx", true));
        SessionStore.getInstance(RuntimeEnvironment.getApplication()).prefs().edit().putBoolean("pref_use_pin_trx", true).commit();
        Dialog details = reorder(101, "081234567890", "");
        buy(details);
        ((TextView) sheet().findViewById(R.id.otp_view)).setText("111111");
        // The wrong PIN leaves the sheet with the server's message and no order.
        Harness.await(() -> message().equals("PIN yang Anda masukkan salah."));
        ShadowDialog.getLatestDialog().dismiss();
        buy(details);
        ((TextView) sheet().findViewById(R.id.otp_view)).setText("123456");
        Intent opened = awaitStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(lastTransaction().getInt("id"), opened.getIntExtra("id", 0));
        assertTrue(opened.getStringExtra("data").contains("transaction_details"));
        // A successful order opens the details screen with the reply data and finishes the list
        // screen.
        assertTrue(activity.isFinishing());
        // The account's starting balance of 250,000 drops by the order total of 11,500, leaving
        // 238,500.
        assertEquals(250000 - 11500, server.data.getJSONArray("accounts").getJSONObject(0).getInt("balance"));
    }

    @Test
    public void aRefusalOrANetworkErrorShowsTheMessage() throws Exception
    {
        // A balance of 1,000 is below the 11,500 total, so the server refuses the order.
        server.data.getJSONArray("accounts").getJSONObject(0).put("balance", 1000);
        Dialog details = reorder(101, "081234567890", "");
        buy(details);
        Harness.await(() -> message().equals("Saldo Anda tidak mencukupi. Saldo: Rp1.000, total: Rp11.500."));
        ShadowDialog.getLatestDialog().dismiss();
        // Port 1 on the loopback address has nothing listening, so the second buy fails at the
        // connection and shows the network message.
        SessionStore.getInstance(activity).prefs().edit().putString(SessionStore.API_URL, "http://127.0.0.1:1/").commit();
        buy(details);
        Harness.await(() -> message().startsWith("Gagal terhubung ke server"));
    }

    @Test
    public void inquiriesOpenTheBillOrTheProductChoices() throws Exception
    {
        // An inquiry product first runs a check. Its bill sheet then shows the amount and switches
        // the button to pay.
        Dialog check = reorder(501, "", "53123456789");
        assertEquals("Cek Sekarang", text(check, R.id.buttonBuy));
        buy(check);
        Harness.await(() -> ShadowDialog.getLatestDialog() != check && shows(ShadowDialog.getLatestDialog(), "SITI AMINAH"));
        Dialog bill = ShadowDialog.getLatestDialog();
        assertEquals("Rp156.500", text(bill, R.id.price));
        assertEquals("Bayar Sekarang", text(bill, R.id.buttonBuy));
        assertEquals("081234567890", lastTransaction().getString("phone"));

        // This voucher's check returns product choices in a list. Picking entry 1 opens a sheet
        // with that product and the same phone.
        buy(reorder(390, "081234567890", ""));
        Harness.await(() -> shows(ShadowDialog.getLatestDialog(), "Telkomsel Data 10GB - Rp85.000"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Dialog chosen = sheet();
        assertEquals("Telkomsel Data 10GB", text(chosen, R.id.voucher));
        assertEquals("081234567890", text(chosen, R.id.phoneNumber));
    }

    @Test
    public void aTokenBroadcastResendsTheWaitingOrderAndNoTokenStopsWaiting() throws Exception
    {
        JSONObject account = server.data.getJSONArray("accounts").getJSONObject(0);
        account.put("balance", 0);
        // The order is refused for lack of balance and waits. A token broadcast after the balance
        // is raised re-sends it, which opens the new transaction.
        buy(reorder(101, "081234567890", ""));
        Harness.await(() -> message().startsWith("Saldo Anda tidak mencukupi"));
        account.put("balance", 20000);
        activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "t-1"));
        int opened = awaitStarted().getIntExtra("id", 0);
        assertEquals(lastTransaction().getInt("id"), opened);

        account.put("balance", 0);
        buy(reorder(101, "081234567890", ""));
        Harness.await(() -> message().startsWith("Saldo Anda tidak mencukupi"));
        account.put("balance", 20000);
        // A broadcast with no token ends the wait. The later token broadcast then creates no
        // transaction, so the count stays the same.
        activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER"));
        Harness.settle(300);
        int count = server.data.getJSONArray("transactions").length();
        activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "t-2"));
        Harness.settle(1000);
        assertEquals(count, server.data.getJSONArray("transactions").length());
    }

    @Test
    public void stepsComeInOrderQuantityThenIdentifiersThenDetails() throws Exception
    {
        Dialog sheet = reorder(401, "081234567890", "");
        // A quantity of 0 is below the range, so the quantity step stays open with the range
        // error.
        setText(sheet, R.id.quantity, "0");
        sheet.findViewById(R.id.next).performClick();
        assertEquals("Jumlah minimal 1 dan maksimal 5", error(sheet.findViewById(R.id.quantity)));
        setText(sheet, R.id.quantity, "1");
        sheet.findViewById(R.id.next).performClick();
        // With an empty customer id, the identifier step comes next, labelled for this voucher.
        assertEquals("User ID", ((TextInputLayout) sheet.findViewById(R.id.customerId).getParent().getParent()).getHint());
        setText(sheet, R.id.customerId, "777");
        setText(sheet, R.id.phoneNumber, "081234567890");
        sheet.findViewById(R.id.next).performClick();
        assertEquals("777", text(sheet, R.id.customerId));
        assertEquals("Rp20.000", text(sheet, R.id.price));
    }

    @Test
    public void theBuyButtonNeedsTheIdentifiersAndAnAvailableVoucher() throws Exception
    {
        // Voucher 402 is expected to be unavailable, so buy is disabled with the unavailable text.
        Dialog details = reorder(402, "081234567890", "777");
        assertEquals("Tidak Tersedia", text(details, R.id.buttonBuy));
        assertFalse(details.findViewById(R.id.buttonBuy).isEnabled());
        // A controller built directly for the first catalogue voucher, with the check skipped,
        // goes straight to details. Buy stays disabled because no identifiers were set.
        OrderDialogController order = new OrderDialogController(activity);
        order.setVoucher(Voucher.fromJson(activity, server.data.getJSONObject("catalogue").getJSONArray("vouchers").getJSONObject(0)));
        order.setSkipCheck(true);
        order.showNext();
        details = sheet();
        assertEquals("Beli Sekarang", text(details, R.id.buttonBuy));
        assertFalse(details.findViewById(R.id.buttonBuy).isEnabled());
    }

    @Test
    public void pollingAnInquiryInProcessStopsAfterAboutTenSeconds() throws Exception
    {
        // Every transaction_details answer now reports an inquiry still in process, so the
        // controller keeps polling.
        server.section("transaction_details", (request, args) -> ApiServer.results(new JSONObject()
                .put("is_inquiry_product", true).put("is_in_process", true)));
        buy(reorder(101, "081234567890", ""));
        // After 6 seconds nothing has opened yet. The details screen opens later with the
        // in-process data once polling stops.
        Harness.settle(6000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(awaitStarted().getStringExtra("data").contains("is_in_process"));
    }
}
