/*
 * Robolectric tests drive the registration screen against a local API server that Harness starts
 * before each test and stops after it, with the demo account's session already in the default
 * preferences. Each test stores a JSON config string under "config" before the activity is built,
 * then picks a card, fills fields and presses submit. The server's in-memory data supplies the
 * one-time code it issued and the account it stored. Dialog buttons and link touches go through
 * ShadowDialog and synthetic touch events, while Harness.await and settle pump the main looper so
 * network replies and delayed work land before each assertion.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.kimnoon.cell.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialogs.TosDialog;
import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest
{
    /**
     * Created anew in each setUp; tests edit its data JSON before opening the screen to change
     * what the screen receives, and read it afterwards for issued codes and stored accounts.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception
    {
        server = Harness.startServer();
    }

    @After
    public void tearDown()
    {
        // Stopped after every test, so each test works with the server its own setUp started.
        server.stop();
    }

    private RegisterActivity open(String config)
    {
        // The config is written before the activity is built, so the screen sees it from creation
        // onward.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config", config).commit();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Returns only once recaptchaKey is non-null, the sign the tests use that the screen's
        // first server reply has landed.
        Harness.await(() -> a.recaptchaKey != null);
        return a;
    }

    /** Sends a code to the phone and enters it: right, or a wrong one. */
    private RegisterActivity askCode(String config, String phone, boolean right) throws Exception
    {
        RegisterActivity a = open(config);
        // The WhatsApp card routes the code to the phone number; the email route is driven
        // directly in other tests.
        a.findViewById(R.id.waCard).performClick();
        a.phoneInput.setText(phone);
        a.tosCheckBox.setChecked(true);
        a.submitButton.performClick();
        Harness.await(() -> a.otpDialog != null && a.otpDialog.isShowing());
        // Pending codes sit under register.pending keyed "phone:" plus the number, so the test
        // enters exactly the code the server issued.
        String code = server.data.getJSONObject("register").getJSONObject("pending").getJSONObject("phone:" + phone).getString("code");
        // A wrong code is built to always differ from the real one: "00000", unless that is the
        // real code, in which case "11111".
        a.otpView.setText(right ? code : code.equals("00000") ? "11111" : "00000");
        return a;
    }

    private RegisterActivity verified(String config) throws Exception
    {
        // Uses one fixed number and the right code; waiting for the sheet to close is the point
        // the tests treat as verified.
        RegisterActivity a = askCode(config, "081234500001", true);
        Harness.await(() -> !a.otpDialog.isShowing());
        return a;
    }

    private JSONObject newest() throws Exception
    {
        // The last entry of the accounts array, which the tests read as the account a registration
        // has just stored.
        return server.data.getJSONArray("accounts").getJSONObject(server.data.getJSONArray("accounts").length() - 1);
    }

    private void fill(RegisterActivity a, String username)
    {
        // Email and an eight-character password are always valid, so only the username chosen by
        // the caller varies the outcome.
        a.usernameInput.setText(username);
        a.emailInput.setText("baru@kimnoon.example");
        a.passwordInput.setText("rahasia1");
        a.submitButton.performClick();
    }

    /** Clicks a dialog button, whose listener runs through the main looper. */
    private static void click(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Fifty milliseconds of looper time lets the posted listener and any dismiss run before
        // the caller asserts.
        Harness.settle(50);
    }

    private static AlertDialog alert()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void touchLink(TextView view, String url)
    {
        // Settling first gives the TextView a layout, which the coordinate math below reads.
        Harness.settle(100);
        Spanned text = (Spanned) view.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // Every span whose URL matches gets one touch; only ACTION_DOWN is sent, and the tests
            // expect that alone to follow the link.
            if (!span.getURL().equals(url)) continue;
            // One character past the span start lands inside the link rather than on its left
            // edge.
            int offset = text.getSpanStart(span) + 1;
            Layout layout = view.getLayout();
            int line = layout.getLineForOffset(offset);
            // Text coordinates become view coordinates by adding the padding, plus one pixel to
            // stay past the glyph's edge.
            float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 1;
            // Vertical middle of the line: a line with top 0 and bottom 40 gives y = 20 plus the
            // top padding.
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        }
    }

    @Test
    public void opensOnBothCardsAndReadsTheSiteKey() throws Exception
    {
        // The key is set on the server before opening, so a match shows the screen takes it from
        // the reply.
        server.data.getJSONObject("register").put("recaptcha_key", "site-1");
        RegisterActivity a = open("{}");
        assertEquals("site-1", a.recaptchaKey);
        assertEquals(a.getString(R.string.verifications), ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.waCard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emailCard).getVisibility());
        // While both routes are offered, the account form stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.form).getVisibility());
    }

    @Test
    public void configSetsTextsAndCards()
    {
        // With only a whatsapp entry under data, the config sets the title and summary; enable
        // false keeps that card shown but disabled, and the email card is expected to be gone.
        RegisterActivity a = open("{\"reg_step_wa_email\":{\"title\":\"Daftar\",\"message\":\"Pilih\",\"data\":"
                + "{\"whatsapp\":{\"title\":\"WA\",\"summary\":\"Cepat\",\"enable\":false}}}}");
        assertEquals("Daftar", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals("Cepat", ((TextView) a.findViewById(R.id.waInfo)).getText().toString());
        assertFalse(a.findViewById(R.id.waCard).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.emailCard).getVisibility());
    }

    @Test
    public void rightCodeLocksThePhoneAndShowsTheForm() throws Exception
    {
        server.data.getJSONObject("register").put("recaptcha_key", "site-1");
        RegisterActivity a = verified("{}");
        assertEquals("081234500001", a.phoneInput.getText().toString());
        // After verification the number stays filled but locked, a phone token is held and submit
        // becomes the register action.
        assertFalse(a.phoneInput.isEnabled());
        assertNotNull(a.phoneToken);
        assertEquals(View.VISIBLE, a.usernameLayout.getVisibility());
        assertEquals(a.getString(R.string.register), a.submitButton.getText().toString());
    }

    @Test
    public void wrongCodeShowsTheErrorAndCancelClosesTheSheet() throws Exception
    {
        RegisterActivity a = askCode("{}", "081234500001", false);
        // The wrong-code reply arrives asynchronously, so the test waits for the error chip rather
        // than asserting at once.
        Harness.await(() -> a.errorChip.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.wrong_otp_code), a.errorChip.getText().toString());
        assertNull(a.phoneToken);
        // The code field starts masked; the mask button clears the transformation and must not
        // trigger a resend, which the progress dialog check covers.
        assertTrue(a.otpView.getTransformationMethod() instanceof PasswordTransformationMethod);
        a.otpDialog.findViewById(R.id.maskButton).performClick();
        assertNull(a.otpView.getTransformationMethod());
        assertFalse("showing the digits sends no code", a.progressDialog.isShowing());
        a.otpDialog.findViewById(R.id.cancel).performClick();
        assertFalse(a.otpDialog.isShowing());
        // The error's delayed reset and hide land after the cancel.
        Harness.settle(1600);
        // Cancel only closes the sheet; the activity stays open even after the delayed work has
        // run.
        assertFalse(a.isFinishing());
    }

    @Test
    public void contactAndTermsAreCheckedBeforeSending()
    {
        RegisterActivity a = open("{}");
        a.findViewById(R.id.emailCard).performClick();
        a.emailInput.setText("a@b.id");
        a.tosCheckBox.setChecked(true);
        a.submitButton.performClick();
        assertEquals(a.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
        a.emailInput.setText("baru@kimnoon.example");
        a.tosCheckBox.setChecked(false);
        a.submitButton.performClick();
        // With terms unchecked, the terms row gets an animation instead of a send, and after 300
        // ms no code sheet exists.
        assertNotNull(a.tosLayout.getAnimation());
        Harness.settle(300);
        assertNull(a.otpDialog);
    }

    @Test
    public void registersWithTheNormalisedPhoneAndOpensLogin() throws Exception
    {
        RegisterActivity a = open("{}");
        a.findViewById(R.id.emailCard).performClick();
        a.emailInput.setText("baru@kimnoon.example");
        a.tosCheckBox.setChecked(true);
        a.submitButton.performClick();
        Harness.await(() -> a.otpDialog != null && a.otpDialog.isShowing());
        // Email codes are keyed "email:" plus the address under register.pending.
        a.otpView.setText(server.data.getJSONObject("register").getJSONObject("pending")
                .getJSONObject("email:baru@kimnoon.example").getString("code"));
        Harness.await(() -> !a.otpDialog.isShowing());
        // "+62 812-3456-0002" is expected to be stored as 081234560002, and the referral "teman1"
        // as "TEMAN1".
        a.phoneInput.setText("+62 812-3456-0002");
        a.refInput.setText("teman1");
        a.usernameInput.setText("pengguna1");
        a.passwordInput.setText("rahasia1");
        a.submitButton.performClick();
        Harness.await(() -> a.isFinishing());
        // Login is started with the new username and password so the user can sign in without
        // retyping.
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("pengguna1", login.getStringExtra("username"));
        assertEquals("rahasia1", login.getStringExtra("password"));
        JSONObject account = newest();
        assertEquals("081234560002", account.getString("phone"));
        assertEquals("TEMAN1", account.getString("ref"));
    }

    @Test
    public void everyFieldRuleShowsAtOnce() throws Exception
    {
        RegisterActivity a = verified("{}");
        a.tosCheckBox.setChecked(false);
        a.usernameInput.setText("abc");
        a.emailInput.setText("a@b");
        a.passwordInput.setText("12345");
        // Under the rule, "081" is too short, just as "abc" is for the username and "a@b" for the
        // email.
        a.phoneInput.setText("081"); // locked for the user once verified; the rule still reads it
        a.submitButton.performClick();
        // Every failing rule is flagged in one submit rather than stopping at the first; the
        // referral field has no error and the button stays enabled.
        assertEquals(a.getString(R.string.error_username_length), a.usernameLayout.getError().toString());
        assertEquals(a.getString(R.string.error_email), a.emailLayout.getError().toString());
        assertEquals(a.getString(R.string.password_length_helper), a.passwordLayout.getError().toString());
        assertEquals(a.getString(R.string.error_wa), a.phoneLayout.getError().toString());
        assertNull(a.refLayout.getError());
        assertNotNull(a.tosLayout.getAnimation());
        assertTrue(a.submitButton.isEnabled());
    }

    @Test
    public void takenUsernameShowsTheMessageAndEnablesTheButton() throws Exception
    {
        RegisterActivity a = verified("{}");
        a.tosCheckBox.setChecked(true);
        fill(a, "demo");
        // The button re-enabling marks the end of the rejected request, whose alert names the
        // taken username.
        Harness.await(() -> a.submitButton.isEnabled());
        assertTrue(((TextView) alert().findViewById(android.R.id.message)).getText().toString().contains("demo"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void strictPolicyLeavesWhenThePermissionIsRefused() throws Exception
    {
        // With a strict policy, refusing the location prompt through its negative button ends the
        // activity.
        RegisterActivity a = verified("{\"location_policy\":{\"required\":true,\"strict\":true}}");
        a.tosCheckBox.setChecked(true);
        fill(a, "pengguna2");
        assertTrue(alert().isShowing());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void looserPolicyStaysWhenThePermissionIsRefused() throws Exception
    {
        RegisterActivity a = verified("{\"location_policy\":{\"required\":true}}");
        a.tosCheckBox.setChecked(true);
        fill(a, "pengguna2");
        // Without strict, refusing only dismisses the prompt; the screen stays open and no account
        // is made.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(alert().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void grantedLocationIsStoredThenTheAccountIsMade() throws Exception
    {
        RegisterActivity a = verified("{\"location_policy\":{\"required\":true,\"strict\":true}}");
        // Both the permission and an enabled GPS provider are needed for this route to reach the
        // fix.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.tosCheckBox.setChecked(true);
        fill(a, "pengguna3");
        // Gives the screen time to start listening before the fix is simulated.
        Harness.settle(100);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-6.2);
        location.setLongitude(106.8);
        shadowOf(manager).simulateLocation(location);
        Harness.await(() -> a.isFinishing());
        // The fix's longitude is stored as the string "106.8" before the account is created.
        assertEquals("106.8", PreferenceManager.getDefaultSharedPreferences(a).getString("longitude", ""));
        assertEquals("pengguna3", newest().getString("username"));
    }

    @Test
    public void gpsOffAsksForItAndLooserPolicyGoesOn() throws Exception
    {
        RegisterActivity a = verified("{\"location_policy\":{\"required\":true}}");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted but GPS off leads to the enable-GPS prompt.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.tosCheckBox.setChecked(true);
        fill(a, "pengguna5");
        assertEquals(a.getString(R.string.location_gps_message), ((TextView) alert().findViewById(R.id.message)).getText().toString());
        // Declining it under a non-strict policy still lets registration finish.
        click(AlertDialog.BUTTON_NEGATIVE);
        Harness.await(a::isFinishing);
    }

    @Test
    public void termsLinkOpensTheTermsAndDecliningReturnsToLogin()
    {
        RegisterActivity a = open("{}");
        a.findViewById(R.id.emailCard).performClick();
        // The link whose URL is "tos" opens the terms dialog instead of a browser.
        touchLink(a.findViewById(R.id.tosContent), "tos");
        Dialog tos = ShadowDialog.getLatestDialog();
        assertTrue(tos instanceof TosDialog && tos.isShowing());
        assertEquals(View.GONE, tos.findViewById(R.id.progressLayout).getVisibility());
        // Declining the terms from the registration screen returns to login and finishes.
        tos.findViewById(R.id.negative).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionMessageLinksUnderStrictPolicy() throws Exception
    {
        // The permission message is HTML carrying an external link and a "tos" link, both tapped
        // below.
        RegisterActivity a = verified("{\"location_policy\":{\"required\":true,\"strict\":true,\"permission_message\":"
                + "\"Baca <a href=\\\"https://kimnoon.example/izin\\\">izin</a> dan <a href=\\\"tos\\\">syarat</a>\"}}");
        a.tosCheckBox.setChecked(true);
        fill(a, "pengguna4");
        TextView message = alert().findViewById(R.id.message);
        touchLink(message, "https://kimnoon.example/izin");
        // An ordinary URL is opened with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        touchLink(message, "tos");
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        // Declining the terms from the permission prompt starts ExitActivity, not LoginActivity.
        assertEquals(ExitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginLinkOpensLogin()
    {
        RegisterActivity a = open("{}");
        // The login button starts LoginActivity and finishes this screen.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
