/*
 * Exercises the forgot-password screen on the stub server: its speed dial, and the reset request
 * with known, unknown, too short and demo-mode input. It also checks where the screen goes
 * afterwards. The referrer extra passed by open decides whether the back button shows and whether
 * a successful reset starts LoginActivity or only finishes. message reads whichever dialog is
 * latest, so it returns null while only the loading dialog is up.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;
import com.leinardi.android.speeddial.SpeedDialView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialogs.HelpDialog;
import dialogs.InfoDialog;
import stub.ApiServer;
import testing.Harness;

@RunWith(RobolectricTestRunner.class)
public class ForgotPassActivityTest
{
    private ApiServer server;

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

    private ForgotPassActivity open(String referrer)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPassActivity.class).putExtra("referrer", referrer);
        return Robolectric.buildActivity(ForgotPassActivity.class, intent).setup().get();
    }

    private static void submit(ForgotPassActivity a, String user)
    {
        ((TextView) a.findViewById(R.id.field_email)).setText(user);
        // Sets the text and clicks submit, so both validation and the request follow from this one
        // call.
        a.findViewById(R.id.btn_submit).performClick();
    }

    /** The message of the latest dialog: the loading dialog has none, the message dialog has one. */
    private static CharSequence message()
    {
        TextView message = ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText();
    }

    @Test
    public void opensTheDialWithTwoActionsAndClosesIt()
    {
        ForgotPassActivity a = open(null);
        SpeedDialView dial = a.findViewById(R.id.speed_dial);
        // The dial starts open with two actions and closes by itself within the 1200 ms settle;
        // the back button is hidden for the forgot_password referrer.
        assertEquals(2, dial.getActionItems().size());
        assertTrue(dial.isOpen());
        Harness.settle(1200);
        assertFalse(dial.isOpen());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.GONE, open("forgot_password").findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void knownUserGetsTheMessageAndLogin()
    {
        ForgotPassActivity a = open(null);
        submit(a, "demo@kimnoon.example");
        // A known user finishes the screen with a toast naming that user and starts LoginActivity.
        Harness.await(a::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("demo@kimnoon.example"));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void referrerGoesBackInsteadOfLogin()
    {
        ForgotPassActivity a = open("forgot_password");
        // With a referrer, success only finishes the screen and starts no other activity.
        submit(a, "081234567890");
        Harness.await(a::isFinishing);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unknownUserShowsTheRefusal()
    {
        ForgotPassActivity a = open(null);
        submit(a, "siapa");
        // The loading dialog has no message, so a non-empty message marks the refusal dialog; the
        // screen must stay open.
        Harness.await(() -> message() != null && message().length() > 0);
        assertEquals("Akun siapa tidak ditemukan.", message().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void shortInputAndDemoModeSendNothing()
    {
        ForgotPassActivity a = open(null);
        submit(a, "abc");
        // Three characters are rejected locally, and the email error is set on the TextInputLayout
        // two parents above the field.
        TextInputLayout layout = (TextInputLayout) a.findViewById(R.id.field_email).getParent().getParent();
        assertEquals(a.getString(R.string.email_error_string), layout.getError().toString());
        // In demo mode submit only shows a toast; no dialog appears and the screen stays open.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("config", "{\"mode\":\"demo\"}").commit();
        submit(a, "demo");
        assertEquals(a.getString(R.string.unavailable_in_demo), ShadowToast.getTextOfLatestToast());
        Harness.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void helpConfirmLeavesAndFaqCancelClosesTheDial()
    {
        ForgotPassActivity a = open(null);
        SpeedDialView dial = a.findViewById(R.id.speed_dial);
        Harness.settle(1200);
        // The FAB inside the dial's btn_submit action opens the FAQ InfoDialog. Cancelling it
        // leaves the dial open, and the dial then closes by itself after the settle.
        dial.findViewById(R.id.btn_submit).findViewById(com.leinardi.android.speeddial.R.id.sd_fab).performClick();
        InfoDialog faq = (InfoDialog) ShadowDialog.getLatestDialog();
        faq.findViewById(R.id.negative).performClick();
        Harness.settle(50);
        assertFalse(faq.isShowing());
        assertTrue(dial.isOpen());
        Harness.settle(1200);
        assertFalse(dial.isOpen());
        // The dial_1 action opens a HelpDialog whose positive button finishes the screen.
        dial.findViewById(R.id.dial_1).findViewById(com.leinardi.android.speeddial.R.id.sd_fab).performClick();
        HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
        help.findViewById(R.id.positive).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backToLoginOpensLogin()
    {
        ForgotPassActivity a = open(null);
        // Even with no referrer, btn_back_2 starts LoginActivity directly.
        a.findViewById(R.id.btn_back_2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
