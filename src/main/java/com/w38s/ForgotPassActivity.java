/*
 * Collects an email or username, posts it to the forgot-password endpoint, reports the server's
 * answer and, on success, leaves the screen. onCreate wires the submit and back buttons and builds
 * a speed dial with two actions; each action closes the dial and opens a help or info dialog, and
 * cancelling either dialog reopens the dial for one second. The "referrer" extra, stored once in
 * onCreate, decides whether the top back button shows and where a successful request navigates.
 * submitForgotPassword does the checks, the request and the response handling.
 */
package com.w38s;

import app.util.ToastHelper;
import app.util.ApiClient;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.HelpDialog;
import dialogs.InfoDialog;
import app.order.AlertHelper;
import app.dialog.LoadingDialog;
import themes.ThemeColor;

public class ForgotPassActivity extends BaseActivity {

    private TextInputEditText emailField;
    private TextInputLayout emailLayout;
    /**
     * Null when the screen was opened without the extra; the value is compared only against
     * "forgot_password" after a successful request.
     */
    private String referrer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        

        // Handle back button press with an explicit listener.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Finishing with a fade keeps the exit animation the same as the fade used on
                // entry below.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        emailField = findViewById(R.id.field_email);
        // The cast assumes the field sits exactly two levels inside a TextInputLayout in the
        // layout file; a different nesting fails here with a ClassCastException.
        emailLayout = (TextInputLayout) emailField.getParent().getParent();

        referrer = getIntent().getStringExtra("referrer");

        // With a referrer the top back button is gone, but the second back button still leads to
        // LoginActivity.
        if(referrer != null) // hide back button
            findViewById(R.id.btn_back).setVisibility(View.GONE);

        findViewById(R.id.btn_submit).setOnClickListener(this::onSubmitClicked);
        findViewById(R.id.btn_back_2).setOnClickListener(this::onBackToLoginClicked);

        SpeedDialView speedDial = findViewById(R.id.speed_dial);

        speedDial.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        // Both dialogs get the same listener logic: cancel briefly shows the dial options again,
        // and confirm runs the back dispatcher (which calls the callback above) and then finishes.
        final HelpDialog helpDialog = new HelpDialog(this, true);
        helpDialog.setListener(new HelpDialog.Listener() {
            @Override
            public void onCancel() {
                speedDial.open();
                new Handler().postDelayed(() -> speedDial.close(true), 1000);
            }

            @Override
            public void onConfirm() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        final InfoDialog infoDialog = new InfoDialog(this, true);
        infoDialog.setListener(new InfoDialog.Listener() {
            @Override
            public void onCancel() {
                speedDial.open();
                new Handler().postDelayed(() -> speedDial.close(true), 1000);
            }

            @Override
            public void onConfirm() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        // The label is made clickable by the second setter, which overrides the first. The mini
        // main FAB and a right margin of 16 (pixels, as setMargins takes) are applied to each
        // action.
        FabWithLabelView fab1 = speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.dial_1, R.drawable.lab_call)
                .setLabel(R.string.tel_helpline).setLabelClickable(false).setLabelClickable(true)
                .setFabBackgroundColor(ThemeColor.getColor(context, R.attr.colorBackground, Color.WHITE))
                .setLabelColor(ThemeColor.getColor(context, R.attr.colorBtnPrimaryString, Color.BLACK))
                .setLabelBackgroundColor(ThemeColor.getColor(context, R.attr.colorBackground, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryIcon, getTheme()))
                .create()
        );

        ((LinearLayout.LayoutParams)fab1.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);

        fab1.setOnActionSelectedListener(actionItem -> onFirstDialActionSelected(speedDial, helpDialog, actionItem));

        FabWithLabelView fab2 = speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.btn_submit, R.drawable.ic_submit)
                .setLabel(R.string.status_faq).setLabelClickable(false).setLabelClickable(true)
                .setFabBackgroundColor(ThemeColor.getColor(context, R.attr.colorBackground, Color.WHITE))
                .setLabelColor(ThemeColor.getColor(context, R.attr.colorBtnPrimaryString, Color.BLACK))
                .setLabelBackgroundColor(ThemeColor.getColor(context, R.attr.colorBackground, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryIcon, getTheme()))
                .create()
        );

        ((LinearLayout.LayoutParams)fab2.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);

        fab2.setOnActionSelectedListener(actionItem -> onSecondDialActionSelected(speedDial, infoDialog, actionItem));

        // Opening the dial on launch and closing it after 1000 ms shows the user the help options
        // once.
        speedDial.open();
        new Handler().postDelayed(() -> closeSpeedDial(speedDial), 1000);
    }

    private void onSubmitClicked(View view) {
        submitForgotPassword();
    }

    /**
     * Finishing here takes this screen off the back stack, so back from LoginActivity does not
     * return to it.
     */
    private void onBackToLoginClicked(View view) {
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("animation", "right");
        startActivity(i);
        finish();
    }

    private static void closeSpeedDial(SpeedDialView speedDial) {
        speedDial.close(true);
    }

    /**
     * Closes the dial before the dialog appears, so the dialog is not shown over open action
     * items.
     */
    private static boolean onFirstDialActionSelected(SpeedDialView speedDial, final HelpDialog helpDialog, SpeedDialActionItem actionItem) {
        speedDial.close(true);
        helpDialog.show();
        return true;
    }

    private static boolean onSecondDialActionSelected(SpeedDialView speedDial, final InfoDialog infoDialog, SpeedDialActionItem actionItem) {
        speedDial.close(true);
        infoDialog.show();
        return true;
    }

    private void submitForgotPassword() {

        // Throws NullPointerException if the field reports no Editable.
        String emailUsername = Objects.requireNonNull(emailField.getText()).toString();

        // In demo mode only a warning toast is shown and no request is sent.
        if(appHelper.getMode().equals("demo"))
            ToastHelper.make(context, getString(R.string.unavailable_in_demo), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
        else if(emailUsername.length() < 4) {
            emailLayout.setError(getString(R.string.email_error_string));
            emailLayout.setErrorEnabled(true);
        } else {
            // Clears any error left from an earlier too-short attempt.
            emailLayout.setError(null);
            // The dialog cannot be cancelled by the user, so each callback below must dismiss it.
            LoadingDialog loading = new LoadingDialog.Builder(context)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false).build();
            loading.show();

            // The request is sent without the auth_username and auth_token entries of the default
            // parameters; the typed value goes under "user".
            Map<String, String> data = appHelper.getDefaultParams();
            data.remove("auth_username");
            data.remove("auth_token");
            data.put("user", emailUsername);

            ApiClient apiClient = new ApiClient(this);
            apiClient.post(appHelper.getApiUrl("forgot-password"), data, new ApiClient.ApiCallback() {
                @Override
                public void onError(String s) {
                    loading.dismiss();
                    showMessage(s);
                }

                @Override
                public void onSuccess(String response) {
                    loading.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean and getString throw JSONException if the key is missing or of
                        // the wrong type; that lands in the catch below.
                        if(jsonObject.getBoolean("success")) {
                            String message = jsonObject.getString("message");
                            ToastHelper.make(context, message, Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                            // No referrer leads to LoginActivity; "forgot_password" goes back via
                            // the dispatcher; any other referrer only shows the toast and stays
                            // here.
                            if(referrer == null) {
                                Intent nextIntent = new Intent(context, LoginActivity.class);
                                nextIntent.putExtra("animation", "right");
                                startActivity(nextIntent);
                                finish();
                            } else if(referrer.equals("forgot_password")) {
                                getOnBackPressedDispatcher().onBackPressed();
                                finish();
                            }
                        } else {
                            // A failed result shows the server's message in an alert instead of a
                            // toast.
                            showMessage(jsonObject.getString("message"));
                        }
                    } catch (JSONException je) {
                        // Unparseable or incomplete responses show the exception message to the
                        // user.
                        showMessage(je.getMessage());
                    }
                }
            });
        }
    }

    /**
     * The single alert path used for network errors, server-reported failures and parse failures.
     */
    private void showMessage(String msg) {
        AlertHelper.show(context, msg, false);
    }
}
