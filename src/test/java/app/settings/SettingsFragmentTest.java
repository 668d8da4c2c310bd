/*
 * Robolectric tests of SettingsFragment inside SettingsActivity, run against a stub server holding
 * a demo account. Each test calls open(), which waits until the preference screen has categories.
 * It then changes preferences through click or change-listener calls and checks the screen,
 * toasts, shared preferences and the account JSON the fragment posted to. The cases cover the
 * category order sent by the server, theme restart, PIN change and PIN-guarded switches, biometric
 * gating, the print logo menu, security options and server-defined items.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.kimnoon.cell.R;
import com.mukesh.OtpView;
import com.w38s.HomeActivity;
import com.w38s.SettingsActivity;
import com.w38s.utils.ImagePreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.SessionStore;
import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    /**
     * The server's wrong-PIN reply, expected in both sheet errors and toasts.
     */
    private static final String WRONG_PIN = "PIN yang Anda masukkan salah.";

    private ApiServer server;
    /**
     * The first stub account. Tests edit it before open() and read it afterwards to see what the
     * fragment sent.
     */
    private JSONObject demo;
    private Activity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        server = Harness.startServer();
        demo = server.data.getJSONArray("accounts").getJSONObject(0);
    }

    @After
    public void tearDown()
    {
        server.stop();
        // The default night mode is process-wide, and the theme test changes it, so it is reset to
        // keep later tests unaffected.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void openBuildsTheReturnedOrderWithTheAccount()
    {
        open();
        // Without settings_order, the built-in categories come first and the server's categories
        // follow. No dialog stays open after loading.
        assertEquals(Arrays.asList("Tampilan", "PIN & sidik jari", "Cetak struk", "Keamanan", "Notifikasi", "Transaksi"), categories());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Kirim OTP ke email", ((ListPreference) fragment.findPreference("pref_otp")).getSummary().toString());
        assertTrue(this.<TwoStatePreference>pref("pref_login_notify").isChecked());
        assertFalse(this.<TwoStatePreference>pref("pref_order_verify").isChecked());
    }

    @Test
    public void underscoreNamesKeepBuiltInsOutAndTheRestAreAppended() throws Exception
    {
        // Names with a leading underscore remove built-in categories, here display and print.
        // Listed names come first, and the remaining categories are appended.
        server.data.put("settings_order", new JSONArray().put("security").put("_display").put("_print"));
        open();
        assertEquals(Arrays.asList("Keamanan", "Notifikasi", "Transaksi", "PIN & sidik jari"), categories());
    }

    @Test
    public void refusedRequestStillBuildsTheDefaultOrder()
    {
        // An expired token makes the request fail. Only the four built-in categories are built,
        // without server items.
        prefs().edit().putString("auth_token", "expired").commit();
        open();
        assertEquals(Arrays.asList("Tampilan", "PIN & sidik jari", "Cetak struk", "Keamanan"), categories());
    }

    @Test
    public void themeIsStoredAndRestartsIntoHome()
    {
        open();
        // Choosing the dark entry stores theme id 2, switches night mode on and restarts into
        // HomeActivity with the task cleared.
        this.<ListPreference>pref("app_theme_name").callChangeListener("Gelap");
        assertEquals(2, prefs().getInt("app_theme_id", 0));
        assertFalse(prefs().contains("disabled_restart"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePinTakesTheCurrentThenTheNewOneTwice() throws Exception
    {
        open();
        byTitle("Ubah PIN").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The order is current PIN, new PIN, then confirmation. A confirmation that differs shows
        // an error and asks for the new PIN twice again.
        type(sheet, "123456");
        type(sheet, "654321");
        type(sheet, "654322");
        assertEquals("PIN baru tidak sama, ulangi lagi", text(sheet, R.id.error));
        type(sheet, "654321");
        type(sheet, "654321");
        // The sheet closes only after the server stores the new PIN.
        Harness.await(() -> !sheet.isShowing());
        assertEquals("654321", demo.getString("pin"));
        assertEquals("PIN berhasil diubah.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePinRefusedShowsWhyAndStartsAgain() throws Exception
    {
        open();
        byTitle("Ubah PIN").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The server refuses the current PIN only after all three entries. The sheet then returns
        // to its first step and the stored PIN is unchanged.
        for (String pin : new String[]{"111111", "654321", "654321"}) type(sheet, pin);
        Harness.await(() -> WRONG_PIN.equals(text(sheet, R.id.error)));
        assertEquals("Masukkan PIN saat ini", text(sheet, R.id.title));
        assertEquals("123456", demo.getString("pin"));
    }

    @Test
    public void pinSwitchFlipsOnlyWhenTheServerAcceptsThePin() throws Exception
    {
        open();
        TwoStatePreference trx = pref("pref_use_pin_trx");
        // The switch stays off until the server accepts the PIN. When accepted, both the local
        // preference and the account setting are stored.
        trx.performClick();
        type(ShadowDialog.getLatestDialog(), "000000");
        Harness.await(() -> WRONG_PIN.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trx.isChecked());
        trx.performClick();
        type(ShadowDialog.getLatestDialog(), "123456");
        Harness.await(trx::isChecked);
        assertTrue(prefs().getBoolean("pref_use_pin_trx", false));
        assertTrue(demo.getJSONObject("settings").getBoolean("pref_use_pin_trx"));
    }

    @Test
    public void fingerprintFlipsOnlyAfterASuccessfulPrompt()
    {
        open();
        TwoStatePreference fingerprint = pref("pref_fingerprint");
        assertTrue(fingerprint.isEnabled());
        fingerprint.performClick();
        // Idling the main looper lets the biometric prompt open. A single failure leaves the
        // switch off; a successful authentication turns it on and saves it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fingerprint.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fingerprint.isChecked());
        assertTrue(prefs().getBoolean("pref_fingerprint", false));
    }

    @Test
    public void fingerprintIsOffAndDisabledWithoutBiometrics()
    {
        // The stored value starts as true. With biometrics unavailable, the item is disabled and
        // the value is rewritten to false, which the default of true in the read proves.
        prefs().edit().putBoolean("pref_fingerprint", true).commit();
        BiometricManager biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(biometrics)).setCanAuthenticate(false);
        open();
        TwoStatePreference fingerprint = pref("pref_fingerprint");
        assertFalse(fingerprint.isEnabled());
        assertFalse(fingerprint.isChecked());
        assertFalse(prefs().getBoolean("pref_fingerprint", true));
    }

    @Test
    public void printLogoIsPickedUsedAndDeletedThroughItsMenu() throws Exception
    {
        open();
        this.<Preference>pref("print_header").callChangeListener("Toko Kimnoon");
        assertEquals("Toko Kimnoon", pref("print_header").getSummary().toString());
        ImagePreference logo = (ImagePreference) byTitle("Logo");
        Menu menu = openLogoMenu(logo);
        // The four entries are the logo menu items. Before a logo is chosen, only the first item
        // (pick) is visible.
        assertEquals(Arrays.asList(true, false, false, false), visible(menu));
        menu.performIdentifierAction(R.id.menu1, 0);
        Uri uri = Uri.parse("content://test/logo.png");
        // Answers the pick intent with a content uri. The preference's preview is 252 pixels wide,
        // and the stored logo is 320 pixels wide.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(252, logo.getImage().getWidth());
        assertTrue(prefs().getBoolean("print_use_logo", false));
        assertEquals(320, SessionStore.getInstance(activity).getLogo(0).getWidth());
        assertEquals(Arrays.asList(true, true, false, true), visible(openLogoMenu(logo)));
        // menu4 turns logo use off and menu2 deletes the stored logo. The visible items change
        // after each step.
        menu.performIdentifierAction(R.id.menu4, 0);
        assertEquals("Tidak digunakan", logo.getSummary().toString());
        assertEquals(Arrays.asList(true, true, true, false), visible(openLogoMenu(logo)));
        menu.performIdentifierAction(R.id.menu2, 0);
        assertFalse(prefs().contains("logo"));
        assertEquals(null, logo.getImage());
    }

    @Test
    public void securityChangePostsAllThreeValues() throws Exception
    {
        open();
        // A change to any one security option posts all three values, so login_notify stays true
        // while the others change.
        this.<ListPreference>pref("pref_otp").callChangeListener("sms");
        Harness.await(() -> demo.optJSONObject("security").optString("otp").equals("sms"));
        this.<TwoStatePreference>pref("pref_order_verify").performClick();
        Harness.await(() -> demo.optJSONObject("security").optBoolean("password_verify"));
        assertTrue(demo.getJSONObject("security").getBoolean("login_notify"));
        assertEquals("sms", this.<ListPreference>pref("pref_otp").getValue());
    }

    @Test
    public void securityRefusalShowsItsMessage() throws Exception
    {
        // An account with no email refuses email OTP. A toast shows the server's reason, and the
        // stored option stays none.
        demo.put("email", "");
        demo.getJSONObject("security").put("otp", "none");
        open();
        this.<ListPreference>pref("pref_otp").callChangeListener("email");
        Harness.await(() -> "Akun Anda belum punya alamat email untuk menerima OTP.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("none", demo.getJSONObject("security").getString("otp"));
    }

    @Test
    public void serverItemChangeIsSentAndRefreshRebuildsFromTheNewOrder() throws Exception
    {
        open();
        // Keys prefixed custom_set_ are server-defined items, and a change is posted under the key
        // without the prefix.
        this.<TwoStatePreference>pref("custom_set_confirm_order").performClick();
        Harness.await(() -> !demo.optJSONObject("settings").optBoolean("confirm_order", true));
        assertTrue(this.<Preference>pref("custom_set_notify_channel").isEnabled());
        this.<TwoStatePreference>pref("custom_set_notify_promo").performClick();
        // Turning the promo item off rebuilds the screen from the server's reply, so the channel
        // item is looked up again until it appears disabled.
        Harness.await(() -> fragment.findPreference("custom_set_notify_channel") != null
                && !fragment.findPreference("custom_set_notify_channel").isEnabled());
        assertFalse(demo.getJSONObject("settings").getBoolean("notify_promo"));
        assertFalse(this.<TwoStatePreference>pref("custom_set_notify_promo").isChecked());
    }

    @Test
    public void pinItemCancelAndRefusalRestoreTheDefault() throws Exception
    {
        open();
        // This local variable hides the server field. A PIN-guarded list shows the new value at
        // once, and cancelling or a wrong PIN puts back "1".
        ListPreference server = pref("custom_set_trx_server");
        server.callChangeListener("2");
        assertEquals("2", server.getValue());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals("1", server.getValue());
        server.callChangeListener("2");
        type(ShadowDialog.getLatestDialog(), "000000");
        Harness.await(() -> WRONG_PIN.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", server.getValue());
        server.callChangeListener("2");
        type(ShadowDialog.getLatestDialog(), "123456");
        // Only the accepted PIN posts trx_server to the account.
        Harness.await(() -> "2".equals(demo.optJSONObject("settings").optString("trx_server")));
    }

    @Test
    public void urlItemOpensItsLink()
    {
        open();
        // A URL item opens its link with a view intent.
        byTitle("Panduan pengaturan").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://kimnoon.example/panduan", next.getDataString());
    }

    private void open()
    {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment sits in the activity's content container. Its categories arrive after an
        // API reply, hence the wait that follows.
        fragment = (SettingsFragment) ((SettingsActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
        Harness.await(() -> fragment.getPreferenceScreen().getPreferenceCount() > 0);
    }

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key)
    {
        return (T) fragment.findPreference(key);
    }

    private List<String> categories()
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            titles.add(fragment.getPreferenceScreen().getPreference(i).getTitle().toString());
        }
        return titles;
    }

    private Preference byTitle(String title)
    {
        PreferenceGroup screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Every top-level preference is cast to a group, and only one level below it is
            // searched. A missing title fails the test.
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                if (title.equals(String.valueOf(category.getPreference(j).getTitle()))) return category.getPreference(j);
            }
        }
        throw new AssertionError("no " + title);
    }

    private static void type(Dialog sheet, String pin)
    {
        ((OtpView) sheet.findViewById(R.id.otp_view)).setText(pin);
        // Idling lets the OTP listener handle the full entry before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog sheet, int id)
    {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private static Menu openLogoMenu(Preference logo)
    {
        logo.performClick();
        // The logo menu lives in a NavigationView inside a dialog, found by a depth-first search
        // from the decor view.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getMenu();
    }

    private static NavigationView find(View view)
    {
        if (view instanceof NavigationView) return (NavigationView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NavigationView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static List<Boolean> visible(Menu menu)
    {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) shown.add(menu.getItem(i).isVisible());
        return shown;
    }
}
