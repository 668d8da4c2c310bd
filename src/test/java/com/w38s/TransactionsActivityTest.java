/*
 * Robolectric tests of the transactions screen run against a local API server, with the demo
 * session and the product, payment-method and customer-check lists copied into preferences by
 * Harness.startServer. Each test starts the activity from an Intent whose s_* extras carry search
 * filters. Searching or clearing starts a fresh activity rather than filtering in place, so tests
 * read the next started Intent and, in one case, start it again to check the filtered list.
 * Helpers build the options menu by hand, open the search sheet through its action view and walk
 * view trees to reach widgets inside dialogs. A small ContentProvider serves one contact for the
 * number picker.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.data.Transaction;
import app.list.TransactionAdapter;
import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class TransactionsActivityTest
{
    private ApiServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        server = Harness.startServer();
        // The app's default preferences, edited by tests before start so the activity reads the
        // changed values.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private static TransactionsActivity start(Intent intent)
    {
        // setup runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
    }

    /** The "all" tab's list once its rows are laid out. */
    private static RecyclerView rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits for both adapter items and laid-out children, since the tests index rows with
        // getChildAt.
        Harness.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static MenuBuilder menu(Activity activity)
    {
        // A detached menu filled by the activity, so items and their action views can be clicked
        // directly; item 0 is search and, when the config allows, item 1 toggles images.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens the search sheet through the search item; returns the sheet's view. */
    private static View openSearch(Activity activity)
    {
        // Clicking the search item's action view opens the sheet, and 300 ms lets it show.
        menu(activity).getItem(0).getActionView().performClick();
        Harness.settle(300);
        // The root of sButton1 is returned so every field in the sheet can be looked up from it.
        return ShadowDialog.getLatestDialog().findViewById(R.id.sButton1).getRootView();
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first, returning the first view of the type or null if none; used to reach the
        // CalendarView inside a date dialog.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void signedOutGoesToLogin()
    {
        // Without a stored auth_token, the screen is expected to send the user to login and
        // finish.
        prefs.edit().remove("auth_token").commit();
        TransactionsActivity activity = start(new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsListTheAccountsTransactionsAndTheBottomMenu()
    {
        TransactionsActivity activity = start(new Intent());
        View first = rows(activity).getChildAt(0);
        assertEquals("Telkomsel Data 5GB", text(first, R.id.voucher));
        assertEquals("Rp52.000", text(first, R.id.price));
        // The first row is waiting for payment, and its status is drawn in the warning colour.
        assertEquals("Menunggu Pembayaran", text(first, R.id.status));
        assertEquals(activity.getColor(R.color.warning), ((TextView) first.findViewById(R.id.status)).getCurrentTextColor());
        // The "all" tab holds six transactions, and five tabs are shown.
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // Other tabs are fragments tagged "f1" and so on, as ViewPager2's FragmentStateAdapter
        // names them; tab 1 is expected to list two rows.
        Harness.await(() -> activity.getSupportFragmentManager().findFragmentByTag("f1") != null);
        RecyclerView ok = activity.getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.recyclerView);
        Harness.await(() -> ok.getAdapter().getItemCount() == 2);

        BottomNavigationView nav = activity.findViewById(R.id.navigation_bottom);
        assertTrue(nav.getMenu().findItem(R.id.navb_transaksi).isChecked());
        assertEquals("Isi Saldo", nav.getMenu().findItem(R.id.navb_deposit).getTitle().toString());
        // The bottom bar's titles come from the server's bottom_menu, and a copy is kept in
        // custom_bottom_menu.
        assertTrue(prefs.getString("custom_bottom_menu", "").contains("Isi Saldo"));
        // Choosing home starts HomeActivity and finishes this screen.
        nav.findViewById(R.id.navb_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutACustomMenuItIsForgottenAndTheConfigCanHideTheBar()
    {
        // With no bottom_menu from the server, the stored custom_bottom_menu is expected to be
        // removed.
        server.data.remove("bottom_menu");
        prefs.edit().putString("custom_bottom_menu", "{}").putString("config", "{\"hide_bottom_menu\":true}").commit();
        TransactionsActivity activity = start(new Intent());
        Harness.await(() -> !prefs.contains("custom_bottom_menu"));
        // hide_bottom_menu hides the bar, and the toolbar then shows a navigation icon.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_bottom).getVisibility());
        assertNotNull(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    @Test
    public void searchRestartsWithTheFilterAndClearRestartsUnfiltered()
    {
        TransactionsActivity activity = start(new Intent());
        // With no filter extras, the search item's badge stays hidden.
        assertEquals(View.GONE, menu(activity).getItem(0).getActionView().findViewById(R.id.badge).getVisibility());
        View sheet = openSearch(activity);
        // The product field offers seven suggestions built from the stored products.
        assertEquals(7, ((AutoCompleteTextView) sheet.findViewById(R.id.sProduk)).getAdapter().getCount());
        ((TextView) sheet.findViewById(R.id.sNomor)).setText("0812");
        // Searching starts a new activity with the number in s_sid instead of filtering this list.
        sheet.findViewById(R.id.sButton1).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("0812", search.getStringExtra("s_sid"));

        // Feeding that Intent back narrows the list to four rows.
        TransactionsActivity filtered = start(search);
        Harness.await(() -> ((RecyclerView) filtered.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 4);
        // The clear button starts the screen again with an empty s_sid.
        openSearch(filtered).findViewById(R.id.sButton2).performClick();
        assertEquals("", shadowOf(filtered).getNextStartedActivity().getStringExtra("s_sid"));
    }

    @Test
    public void aSuggestionPickedFromTheNarrowedListKeepsItsProduct()
    {
        TransactionsActivity activity = start(new Intent());
        View sheet = openSearch(activity);
        AutoCompleteTextView product = sheet.findViewById(R.id.sProduk);
        // Typing "Tag" narrows the suggestions to one, and picking it must carry its own key,
        // pln_pasca, into s_key.
        product.setText("Tag");
        Harness.await(() -> product.getAdapter().getCount() == 1);
        product.showDropDown();
        Harness.settle(100);
        product.setListSelection(0);
        product.performCompletion();
        assertEquals("Tagihan PLN", product.getText().toString());
        sheet.findViewById(R.id.sButton1).performClick();
        assertEquals("pln_pasca", shadowOf(activity).getNextStartedActivity().getStringExtra("s_key"));
    }

    @Test
    public void filterExtrasRoundTripShowTheBadgeAndBoundTheToDate() throws Exception
    {
        // Dates travel as dd-MM-yyyy strings in the extras.
        Intent intent = new Intent().putExtra("s_key", "pln").putExtra("s_name", "Token PLN")
                .putExtra("s_from_date", "01-12-2026").putExtra("s_to_date", "10-12-2026");
        TransactionsActivity activity = start(intent);
        RecyclerView list = rows(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("14234567890", text(list.getChildAt(0), R.id.phoneNumber));
        // Any filter extra shows the badge on the search item.
        assertEquals(View.VISIBLE, menu(activity).getItem(0).getActionView().findViewById(R.id.badge).getVisibility());

        View sheet = openSearch(activity);
        assertEquals("Token PLN", text(sheet, R.id.sProduk));
        // The to-date picker's minimum is the from-date at local midnight, so a to-date cannot
        // precede it.
        sheet.findViewById(R.id.sDate2).performClick();
        Harness.settle(300);
        CalendarView calendar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CalendarView.class);
        long from = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse("01-12-2026").getTime();
        assertEquals(from, calendar.getMinDate());
        ShadowDialog.getLatestDialog().dismiss();

        sheet.findViewById(R.id.sButton1).performClick();
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals("pln", again.getStringExtra("s_key"));
        assertEquals("Token PLN", again.getStringExtra("s_name"));
        assertEquals("01-12-2026", again.getStringExtra("s_from_date"));
        // Resubmitting keeps the key, name and from-date, while s_to_date comes back empty.
        assertEquals("", again.getStringExtra("s_to_date"));
    }

    @Test
    public void withoutProductsTheRowHidesAndTheContactIconFillsThePickedNumber()
    {
        // Registers the Contacts provider below under the contacts authority so the picked URI
        // resolves.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        prefs.edit().remove("products").commit();
        TransactionsActivity activity = start(new Intent());
        View sheet = openSearch(activity);
        // Without stored products, the whole row holding the product field is hidden.
        assertEquals(View.GONE, ((View) sheet.findViewById(R.id.sProduk).getParent().getParent().getParent()).getVisibility());
        TextView number = sheet.findViewById(R.id.sNomor);
        ((TextInputLayout) number.getParent().getParent()).findViewById(R.id.text_input_end_icon).performClick();
        // The end icon of the number field starts an ACTION_PICK for a contact.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI is answered by Contacts, whose "+62 812-3456-7890" is expected to land as
        // 081234567890.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("081234567890", number.getText().toString());
    }

    @Test
    public void imagesCanBeHiddenWhenTheConfigAllows()
    {
        prefs.edit().putString("config", "{\"image_toggle\":true}").commit();
        TransactionsActivity activity = start(new Intent());
        MenuBuilder menu = menu(activity);
        MenuItem hide = menu.getItem(1);
        assertEquals("Sembunyikan Gambar", hide.getTitle().toString());
        // Hiding images stores show_images false, shows a toast, then finishes and starts the
        // screen anew.
        menu.performItemAction(hide, 0);
        assertFalse(prefs.getBoolean("show_images", true));
        assertEquals("Gambar disembunyikan", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRowOpensItsDetails()
    {
        TransactionsActivity activity = start(new Intent());
        rows(activity).getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The first row opens details for transaction 1006.
        assertEquals(1006, details.getIntExtra("id", 0));
    }

    @Test
    public void reorderOpensTheOrderSheetWithTheDescription()
    {
        TransactionsActivity activity = start(new Intent());
        rows(activity).getChildAt(0).findViewById(R.id.button).performClick();
        // Reorder caches voucher descriptions in preferences before the order sheet opens for the
        // row's voucher.
        Harness.await(() -> prefs.getString("voucher_descriptions", "").contains("301"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Telkomsel Data 5GB", text(sheet.findViewById(R.id.voucher), R.id.voucher));
    }

    @Test
    public void reorderRefusalShowsTheMessageAndANetworkErrorOnlyClosesTheLoading() throws Exception
    {
        // Dropping the third catalogue voucher makes reorder answer with an unavailability
        // message.
        server.data.getJSONObject("catalogue").getJSONArray("vouchers").remove(2);
        TransactionsActivity activity = start(new Intent());
        View button = rows(activity).getChildAt(0).findViewById(R.id.button);
        button.performClick();
        Harness.await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("tidak tersedia"));
        ShadowDialog.getLatestDialog().dismiss();

        // Nothing listens on port 1 of localhost, so the request fails; the loading dialog closes,
        // no other dialog follows and no descriptions are cached.
        prefs.edit().putString("api_url", "http://127.0.0.1:1/").commit();
        button.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Harness.await(() -> !loading.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == loading);
        assertNull(prefs.getString("voucher_descriptions", null));
    }

    @Test
    public void theNamedDomainLeavesOutWaitingAndAsksForHelpOnWhatsApp() throws Exception
    {
        // Under this host the screen shows one tab fewer.
        prefs.edit().putString("api_url", "http://shop.example:1/").commit();
        TransactionsActivity activity = start(new Intent());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        ((TransactionAdapter) list.getAdapter()).addItem(new Transaction(new JSONObject()
                .put("id", 7).put("voucher", "Pulsa 5.000").put("phone", "+6281").put("status", "ok")));
        // The row is added straight to the adapter because nothing answers at this URL.
        Harness.await(() -> list.getChildCount() > 0);
        MaterialButton help = list.getChildAt(0).findViewById(R.id.button);
        assertEquals("Bantuan", help.getText().toString());
        help.performClick();
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        // The help button opens a wa.me link whose text carries the phone URL-encoded, so "+6281"
        // appears as "%2B6281".
        assertTrue(link, link.startsWith("https://wa.me/62811000000?text=Komplain+Transaksi") && link.contains("%2B6281"));
    }

    /** A phone book with one number, for the contact picker. */
    public static class Contacts extends ContentProvider
    {
        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
        {
            // Ignores the URI and selection, returning one row in the caller's column order: a
            // number, a name, the integer 2 and null; MatrixCursor requires exactly four columns
            // for it.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"+62 812-3456-7890", "Budi", 2, null});
            return cursor;
        }

        /**
         * Only query serves data; the remaining operations return null or 0.
         */
        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
