/*
 * Drives the deposit screen against the stub API server under Robolectric. It covers the balance
 * and paged history, amount entry and its checks, the payment-method picker and confirm sheet, and
 * refused or broken replies. Each test starts a fresh server and stops it afterwards. terms points
 * into the server's live data, so edits made before an activity is opened change what that
 * activity receives. The helpers read the latest dialog: pickerRows, pick and checkedRow walk its
 * radio buttons, and dialogMessage reads its standard message view.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kimnoon.cell.R;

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

import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class DepositActivityV2Test
{
    private ApiServer server;
    /**
     * This is the server's own deposit_terms object, as org.json hands back the stored value, so
     * puts and removes reach later requests.
     */
    private JSONObject terms;

    @Before
    public void setUp() throws Exception
    {
        server = Harness.startServer();
        terms = server.data.getJSONObject("deposit_terms");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void opensWithBalanceAndFirstPageOfHistory()
    {
        DepositActivityV2 activity = open();
        assertEquals("Rp250.000", activity.balanceItem.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page holds ten deposits; the paging test shows there are twelve in all.
        assertEquals(10, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Rp200.000", text(row, R.id.amount));
        assertEquals("Transfer BCA", text(row, R.id.payment));
        assertEquals("Menunggu Pembayaran", text(row, R.id.status));
        assertEquals(activity.getColor(R.color.warning), ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("2026-12-12 10:55:00", text(row, R.id.date));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void emptyFirstPageShowsTheEmptyView() throws Exception
    {
        // An empty deposits array makes the very first page empty, and the empty view must then
        // become visible.
        server.data.put("deposits", new JSONArray());
        DepositActivityV2 activity = Robolectric.buildActivity(DepositActivityV2.class).setup().get();
        Harness.await(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void refusedAndBrokenRepliesShowTheirMessage() throws Exception
    {
        // An unknown auth token makes the stub refuse the request, which is shown as an ended
        // session; dismissing that dialog must finish the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("auth_token", "wrong").commit();
        DepositActivityV2 refused = Robolectric.buildActivity(DepositActivityV2.class).setup().get();
        Harness.await(() -> dialogMessage() != null);
        assertEquals("Sesi Anda telah berakhir, silakan masuk kembali.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        Harness.await(refused::isFinishing);

        // With the valid token back, the request goes through, but removing days makes parsing
        // fail. The JSONException text is shown as it is, and the activity stays open.
        PreferenceManager.getDefaultSharedPreferences(refused).edit()
                .putString("auth_token", "demo-token-7f3a91").commit();
        terms.remove("days");
        DepositActivityV2 broken = Robolectric.buildActivity(DepositActivityV2.class).setup().get();
        Harness.await(() -> !broken.loading);
        assertEquals("No value for days", dialogMessage());
        assertFalse(broken.isFinishing());
    }

    @Test
    public void amountIsRegroupedQuickButtonsAddAndDoneActsAsTheButton()
    {
        DepositActivityV2 activity = open();
        // Digits are regrouped as they are typed, so 1500000 reads 1.500.000, and d50 then adds
        // 50.000 to give 1.550.000.
        activity.amountInput.setText("1500000");
        assertEquals("1.500.000", activity.amountInput.getText().toString());
        activity.findViewById(R.id.d50).performClick();
        assertEquals("1.550.000", activity.amountInput.getText().toString());
        // Adding d1000 to 999.990.000 is expected to stop at 999.999.999, so quick-button sums are
        // capped at that value.
        activity.amountInput.setText("999990000");
        activity.findViewById(R.id.d1000).performClick();
        assertEquals("999.999.999", activity.amountInput.getText().toString());

        // From an empty field, d10 alone gives an amount that passes the Rp10.000 minimum, and the
        // Done action then does what the submit button does by opening the picker.
        activity.amountInput.setText("");
        activity.findViewById(R.id.d10).performClick();
        activity.amountInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(pickerRows().contains("QRIS"));
    }

    @Test
    public void pickedMethodIsConfirmedAndTheNewDepositOpens() throws Exception
    {
        DepositActivityV2 activity = open();
        activity.amountInput.setText("150000");
        // Only enabled radio rows are listed, so both methods accept 150.000 here.
        activity.submitButton.performClick();
        assertEquals("[Transfer BCA, QRIS]", pickerRows().toString());
        Dialog first = pick("QRIS");
        first.findViewById(R.id.sButton2).performClick();
        assertFalse(first.isShowing());
        activity.submitButton.performClick();
        // The sheet's payment field reopens the picker with the current method checked; picking
        // QRIS again returns a sheet showing the amount, name and description.
        pick("QRIS").findViewById(R.id.payment).performClick();
        assertEquals("QRIS", checkedRow());
        Dialog sheet = pick("QRIS");
        assertEquals("Rp150.000", text(sheet.getWindow().getDecorView(), R.id.amount));
        assertEquals("QRIS", text(sheet.getWindow().getDecorView(), R.id.paymentName));
        assertEquals("Semua e-wallet", text(sheet.getWindow().getDecorView(), R.id.description));

        // sButton1 confirms. The sheet closes, the details screen opens with the id the stub
        // assigned, and the stub's last deposit records the amount, method code and pending
        // status.
        sheet.findViewById(R.id.sButton1).performClick();
        Harness.await(() -> !sheet.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(113, next.getIntExtra("id", 0));
        JSONArray deposits = server.data.getJSONArray("deposits");
        JSONObject recorded = deposits.getJSONObject(deposits.length() - 1);
        assertEquals(150000, recorded.getLong("amount"));
        assertEquals("qris", recorded.getString("payment"));
        assertEquals("pending", recorded.getString("status"));
    }

    @Test
    public void buttonChecksTheAmountAgainstTheTerms() throws Exception
    {
        DepositActivityV2 activity = open();
        // An empty field fails the range check, and so does 10000001, one above the Rp10.000.000
        // maximum. 1500500 is in range but is 500 over a multiple of 1.000, so it gets the
        // multiple message instead.
        activity.submitButton.performClick();
        assertEquals("Jumlah deposit minimal Rp10.000 dan maksimal Rp10.000.000.", dialogMessage());
        activity.amountInput.setText("10000001");
        activity.submitButton.performClick();
        assertEquals("Jumlah deposit minimal Rp10.000 dan maksimal Rp10.000.000.", dialogMessage());
        activity.amountInput.setText("1500500");
        activity.submitButton.performClick();
        assertEquals("Jumlah deposit harus kelipatan Rp1.000.", dialogMessage());

        // With no payment methods in the terms, even a valid 50000 cannot reach the picker.
        terms.put("payments", new JSONArray());
        DepositActivityV2 none = open();
        none.amountInput.setText("50000");
        none.submitButton.performClick();
        assertEquals("Metode pembayaran tidak ditemukan.", dialogMessage());
    }

    @Test
    public void confirmChecksOpeningAndTheMethodsLimitsAndKeepsTheSheetOnRefusal() throws Exception
    {
        // Raising Transfer BCA's minimum to 100.000 makes 15000 fail there, and 15000 is also
        // below QRIS's own range of 20.000 to 2.000.000.
        terms.getJSONArray("payments").getJSONObject(0).put("min", 100000);
        DepositActivityV2 activity = open();
        activity.amountInput.setText("15000");
        activity.submitButton.performClick();
        Dialog bca = pick("Transfer BCA");
        bca.findViewById(R.id.sButton1).performClick();
        assertEquals("Deposit melalui Transfer BCA minimal Rp100.000.", dialogMessage());
        activity.submitButton.performClick();
        Dialog qris = pick("QRIS");
        qris.findViewById(R.id.sButton1).performClick();
        assertEquals("Deposit melalui QRIS minimal Rp20.000 dan maksimal Rp2.000.000.", dialogMessage());

        // The closed message wins even though 15000 still breaks QRIS's limits, so the opening
        // check runs before the method limits. A deposit_closed_message in the config replaces the
        // default text.
        activity.depositTerms.setDepositAllowed(false);
        qris.findViewById(R.id.sButton1).performClick();
        assertEquals("Deposit sedang tidak tersedia, silakan coba lagi nanti.", dialogMessage());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("config", "{\"deposit_closed_message\":\"Deposit tutup sampai pukul 08.00.\"}").commit();
        qris.findViewById(R.id.sButton1).performClick();
        assertEquals("Deposit tutup sampai pukul 08.00.", dialogMessage());

        // The local check now passes and 60000 fits QRIS, so the confirm reaches the stub, and its
        // allow_deposit refusal is shown while the sheet stays open. The sheet was opened with
        // 15000, so the amount must be read again at confirm time.
        activity.depositTerms.setDepositAllowed(true);
        terms.put("allow_deposit", false);
        activity.amountInput.setText("60000");
        qris.findViewById(R.id.sButton1).performClick();
        Harness.await(() -> "Deposit sedang ditutup.".equals(dialogMessage()));
        assertTrue(qris.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bottomOfTheListLoadsTheNextPageUntilTheLastAndPullRestarts() throws Exception
    {
        DepositActivityV2 activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Reaching the bottom loads page 2, giving all twelve rows. A second scroll must not ask
        // for a page past the last, so both page and count stay put.
        scrollToBottom(activity);
        Harness.await(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(2, activity.page);
        scrollToBottom(activity);
        Harness.settle(500);
        assertEquals(2, activity.page);
        assertEquals(12, list.getAdapter().getItemCount());

        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called in place of a pull gesture; refreshing finishes this activity and starts a fresh
        // one.
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        assertTrue(activity.isFinishing());
        assertEquals(DepositActivityV2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNextPageThatFailsIsAskedForAgain()
    {
        DepositActivityV2 activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        String url = PreferenceManager.getDefaultSharedPreferences(activity).getString("api_url", null);
        // Nothing listens on port 1 of the loopback address, so the next page fails. page must
        // stay at 1 so that the same page is asked for again once the saved url is back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_url", "http://127.0.0.1:1/").commit();
        scrollToBottom(activity);
        Harness.await(() -> dialogMessage() != null && !activity.loading);
        assertEquals(1, activity.page);
        ShadowDialog.getLatestDialog().dismiss();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_url", url).commit();
        scrollToBottom(activity);
        Harness.await(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(2, activity.page);
    }

    @Test
    public void rowOpensItsDepositAndComplainsOnTheNamedHosts()
    {
        DepositActivityV2 activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // With the stub's api_url the complaint button is hidden, and clicking the row opens that
        // deposit's details by its id.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.button).getVisibility());
        list.getChildAt(1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DepositDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(111, details.getIntExtra("id", 0));

        // Pointing api_url at another host and rebinding the rows makes the button visible. Its
        // view intent carries the deposit id and amount in the message text.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_url", "https://shop.example/api/").commit();
        list.getAdapter().notifyDataSetChanged();
        Harness.settle(200);
        View button = list.getChildAt(1).findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent complaint = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, complaint.getAction());
        assertTrue(complaint.getDataString().startsWith("https://wa.me/62811000000?text=Komplain+Deposit%0A%0AID%3A+111%0AJumlah%3A+Rp80.000"));
    }

    /**
     * Returns once the terms have arrived and no request is loading; the extra settle lets the
     * list lay out rows for getChildAt.
     */
    private DepositActivityV2 open()
    {
        DepositActivityV2 activity = Robolectric.buildActivity(DepositActivityV2.class).setup().get();
        Harness.await(() -> activity.depositTerms != null && !activity.loading);
        Harness.settle(100);
        return activity;
    }

    private static void scrollToBottom(DepositActivityV2 activity)
    {
        // Scrolling to the top first makes the next scrollTo a real change, since a scroll to the
        // current position reports nothing. The target is the content height minus the viewport
        // height.
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    /** The labels of the open picker's methods that can be picked. */
    private static java.util.List<String> pickerRows()
    {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (RadioButton row : radios(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new java.util.ArrayList<>())) {
            // A row's text is its label, a newline and further details, so only the first line is
            // kept.
            if (row.isEnabled()) labels.add(row.getText().toString().split("\n")[0]);
        }
        return labels;
    }

    private static String checkedRow()
    {
        for (RadioButton row : radios(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new java.util.ArrayList<>())) {
            if (row.isChecked()) return row.getText().toString().split("\n")[0];
        }
        return null;
    }

    /** Picks a method in the open picker; returns the confirm sheet it opens. */
    private static Dialog pick(String label)
    {
        for (RadioButton row : radios(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new java.util.ArrayList<>())) {
            // Matching the label plus a newline stops one label from matching a longer label that
            // starts with it. After the settle, the latest dialog is the one the click opened.
            if (row.getText().toString().startsWith(label + "\n")) row.performClick();
        }
        Harness.settle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static java.util.List<RadioButton> radios(View view, java.util.List<RadioButton> found)
    {
        // Depth-first walk that appends every RadioButton under view to found and returns that
        // same list.
        if (view instanceof RadioButton) found.add((RadioButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) radios(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static String dialogMessage()
    {
        // Null when no dialog has been shown or the latest one has no standard message view, as
        // with a custom sheet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
