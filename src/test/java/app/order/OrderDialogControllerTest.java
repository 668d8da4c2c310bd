package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;
import com.mukesh.OtpView;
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
import org.robolectric.shadows.ShadowDialog;

import app.util.DatabaseHelper;
import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class OrderDialogControllerTest
{
    private ApiServer server;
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
        server.data.getJSONArray("transactions").put(new JSONObject().put("username", "demo").put("id", 2000)
                .put("voucher_id", voucherId).put("product", "").put("voucher", "").put("phone", phone)
                .put("customer_id", customerId).put("price", 0).put("status", "ok").put("date", "2026-12-31 23:59"));
        activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        Harness.await(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.button).performClick();
        Harness.await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        return sheet();
    }

    private static Dialog sheet()
    {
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
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performClick();
    }

    private static boolean shows(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean shows(Dialog dialog, String text)
    {
        return shows(dialog.getWindow().getDecorView(), text);
    }

    private JSONObject lastTransaction() throws Exception
    {
        JSONArray all = server.data.getJSONArray("transactions");
        return all.getJSONObject(all.length() - 1);
    }

    private Intent awaitStarted()
    {
        Intent[] started = new Intent[1];
        Harness.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void buy(Dialog details)
    {
        details.findViewById(R.id.buttonBuy).performClick();
    }

    @Test
    public void missingCustomerIdIsAskedForFirst() throws Exception
    {
        Dialog dialog = reorder(201, "081234567890", null);
        TextInputLayout idLayout = (TextInputLayout) dialog.findViewById(R.id.customerId).getParent().getParent();
        assertEquals("No. Meter/ID Pelanggan", idLayout.getHint().toString());
        assertEquals(View.GONE, ((View) dialog.findViewById(R.id.phoneNumber).getParent().getParent()).getVisibility());
        dialog.findViewById(R.id.next).performClick();
        assertEquals("No. Meter/ID Pelanggan tidak boleh kosong", idLayout.getError().toString());
        setText(dialog, R.id.customerId, "14234567890");
        dialog.findViewById(R.id.next).performClick();
        Dialog details = sheet();
        assertEquals("14234567890", text(details, R.id.customerId));
        Harness.await(() -> shows(details, "BUDI SANTOSO"));
    }

    @Test
    public void quantityOutsideTheRangeIsAskedWithInclusiveBounds() throws Exception
    {
        Dialog dialog = reorder(401, "081234567890", "12345");
        assertEquals("1", text(dialog, R.id.quantity));
        TextView quantity = dialog.findViewById(R.id.quantity);
        TextInputLayout layout = (TextInputLayout) quantity.getParent().getParent();
        quantity.setText("6");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Jumlah minimal 1 dan maksimal 5", layout.getError().toString());
        quantity.setText("5");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Rp20.000 x 5 = Rp100.000", text(sheet(), R.id.price));
    }

    @Test
    public void shippedGoodsGoThroughAddressAndCourier() throws Exception
    {
        Dialog dialog = reorder(701, "", null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());
        dialog.findViewById(R.id.button).performClick();
        Intent add = awaitStarted();
        assertEquals(ShippingAddressActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add", false));

        String row = "insert into shipping_address (name, phone, province_id, province, city_id, city, postal_code,"
                + " address) values (?, ?, 9, 'Jawa Barat', 22, 'Bandung', '40111', 'Jl. Merdeka 1')";
        new DatabaseHelper(activity).getWritableDatabase().execSQL(row, new Object[]{"Ani", "0811111111"});
        new DatabaseHelper(activity).getWritableDatabase().execSQL(row, new Object[]{"Budi", "0822222222"});
        Dialog sheet = reorder(701, "", null);
        setText(sheet, R.id.quantity, "2");
        sheet.findViewById(R.id.next).performClick();
        clickRow(sheet, 0);
        Harness.await(() -> shows(ShadowDialog.getLatestDialog(), "J&T EZ"));
        Dialog couriers = sheet();
        clickRow(couriers, 1);
        Dialog details = sheet();
        assertEquals("Budi", text(details, R.id.shippingReceiver));
        assertEquals("1-2 hari", text(details, R.id.etd));
        assertEquals("Rp90.000", text(details, R.id.paymentAmount));
    }

    @Test
    public void detailsShowTheCheckDescriptionAndPayments() throws Exception
    {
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
        assertTrue(shows(picker, "Saldo Akun\nRp250.000"));
        assertTrue(shows(picker, "QRIS\nSemua e-wallet"));
    }
}
