/*
 * Drives account sign-up in stages: the user picks WhatsApp or email verification, the contact is
 * posted to the pre-register endpoint, and a bottom sheet collects a five-digit code that is
 * posted back to the same endpoint. A successful check stores the returned token in phoneToken or
 * emailToken, locks that field and swaps in the full form. Submitting the form validates the
 * fields, runs the location permission and GPS checks that the location policy asks for, then gets
 * a reCAPTCHA token and posts everything to the register endpoint. recaptchaKey arrives
 * asynchronously from register-terms; while it is absent, each request carries an empty token.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.kimnoon.cell.R;
import com.mukesh.OtpView;

import java.util.Map;
import java.util.Objects;

import config.AppConfig;

import app.order.AlertHelper;
import app.order.BottomDialogBuilder;
import dialogs.PrivacyPolicyDialog;
import dialogs.TosDialog;

import app.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiClient;
import app.util.ToastHelper;

/**
 * Views and tokens are fields so that the stage methods, the OTP sheet callbacks and the delayed
 * Handler posts can share them; onCreate fills the view fields before any listener is attached.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * Points at the open OTP sheet's chip. cancelOtpSheet sets it to null, so delayed error
     * handling can tell that the sheet is gone.
     */
    Chip errorChip;
    TextInputEditText usernameInput, addressInput, pinInput, emailInput, phoneInput, passwordInput, refInput;
    TextInputLayout usernameLayout, addressLayout, pinLayout, emailLayout, phoneLayout, passwordLayout, refLayout;
    MaterialButton submitButton;
    MaterialCheckBox tosCheckBox;
    RelativeLayout tosLayout;
    /**
     * Null until register-terms answers with recaptcha_key. While it is null or empty, the email
     * step, the WhatsApp step and startRegistrationFlow skip reCAPTCHA and post an empty token.
     */
    String recaptchaKey = null;
    ApiClient apiClient;
    /**
     * Each pre-register and OTP request replaces this with a fresh dialog; registerAccount reuses
     * whatever instance is present and shows it only if it is not already showing.
     */
    LoadingDialog progressDialog;
    BottomSheetDialog otpDialog;
    OtpView otpView;
    /**
     * Token returned by a successful WhatsApp code check. showOtpSheet resets it to null each time
     * a sheet opens.
     */
    String phoneToken = null;
    /**
     * Email from the launching intent. When non-empty it fills the email field in both the email
     * step and the full form, and the full form also locks it there.
     */
    String prefillEmail = null;
    /**
     * Starts as the intent's token extra and is overwritten by a successful email code check.
     * registerAccount sends it as both etoken and email_token.
     */
    String emailToken = null;

    /**
     * Maps the touch point to a character offset and looks for a URLSpan there. The targets tos
     * and privacy-policy open the matching dialog built in onCreate. A touch on any link returns
     * false so the TextView still handles it; a touch off a link returns true and is consumed.
     */
    private boolean handleLinkTouch(TextView textView, TosDialog tos, PrivacyPolicyDialog privacy,
                           View view, MotionEvent motionEvent) {
        Spanned widget = (Spanned) textView.getText();
        int off = appHelper.getOffsetForPosition(textView, motionEvent.getX(), motionEvent.getY());
        URLSpan[] link = widget.getSpans(off, off, URLSpan.class);

        if (link.length > 0) {
            if (link[0].getURL().equals("tos")) {
                tos.show();
            } else if (link[0].getURL().equals("privacy-policy")) {
                privacy.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Starts LoginActivity with the animation extra set to right, then finishes, so back does not
     * return to registration.
     */
    private void openLogin(View view) {
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    /**
     * Hides the channel chooser, reveals the shared form and configures it for WhatsApp entry;
     * onEmailCardClicked does the same for email.
     */
    private void onWaCardClicked(View v) {
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.GONE);
        showWaForm();
    }

    private void onEmailCardClicked(View v) {
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.GONE);
        showEmailForm();
    }

    /**
     * Runs 500 ms after the shake starts and removes the finished animation from tosLayout.
     */
    private void clearEmailShake() {
        tosLayout.clearAnimation();
    }

    /**
     * Success path of the email reCAPTCHA check. A null or empty token is treated like a failed
     * check, and nothing is posted.
     */
    private void onEmailTokenReceived(SafetyNetApi.RecaptchaTokenResponse result) {
        String token = result.getTokenResult();
        if (token == null || token.isEmpty()) {
            AlertHelper.show(context, getString(R.string.cannot_verify_request), false);
            return;
        }
        requestPreRegister("email", emailInput.getText().toString(), token);
    }

    /**
     * An ApiException shows the generic message. Other exceptions show their own message, or
     * nothing when the message is null.
     */
    private void onEmailTokenError(Exception e) {
        if (e instanceof ApiException) {
            AlertHelper.show(context, getString(R.string.cannot_verify_request), false);
        } else if (e.getMessage() != null) {
            AlertHelper.show(context, e.getMessage(), false);
        }
    }

    private void onSendEmailClicked(View view) {
        if (emailInput.getText() == null || emailInput.getText().length() <= 6
                || !emailInput.getText().toString().contains("@")) {
            ToastHelper.make(context, getString(R.string.error_email), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }
        if (!tosCheckBox.isChecked()) {
            final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            tosLayout.startAnimation(shake);
            // A no-argument Handler binds to the current thread's looper, which is the main thread
            // inside a click callback, so the clear runs on the UI thread.
            new Handler().postDelayed(this::clearEmailShake, 500);
            return;
        }
        // With no key, either because none is configured or because register-terms has not
        // answered yet, the step goes straight to pre-register with an empty token.
        if (recaptchaKey == null || recaptchaKey.isEmpty()) {
            requestPreRegister("email", emailInput.getText().toString(), "");
            return;
        }
        // Listeners registered with the activity are removed when it stops, so a late result does
        // not run against a stopped screen.
        SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                .addOnSuccessListener(this, this::onEmailTokenReceived)
                .addOnFailureListener(this, this::onEmailTokenError);
    }

    private void clearWaShake() {
        tosLayout.clearAnimation();
    }

    /**
     * Mirrors onEmailTokenReceived for the WhatsApp channel and posts the raw phone text; the
     * phone is normalized only in registerAccount.
     */
    private void onWaTokenReceived(SafetyNetApi.RecaptchaTokenResponse result) {
        String token = result.getTokenResult();
        if (token == null || token.isEmpty()) {
            AlertHelper.show(context, getString(R.string.cannot_verify_request), false);
            return;
        }
        requestPreRegister("whatsapp", phoneInput.getText().toString(), token);
    }

    /**
     * Same handling as the email error path: a non-ApiException with a null message shows nothing.
     */
    private void onWaTokenError(Exception e) {
        if (e instanceof ApiException) {
            AlertHelper.show(context, getString(R.string.cannot_verify_request), false);
        } else if (e.getMessage() != null) {
            AlertHelper.show(context, e.getMessage(), false);
        }
    }

    /**
     * Phone text of eight characters or fewer is rejected, so 08123456 fails and 081234567 passes.
     * Otherwise this matches the email step, including the terms check and the reCAPTCHA branch.
     */
    private void onSendWaClicked(View view) {
        if (phoneInput.getText() == null || phoneInput.getText().length() <= 8) {
            ToastHelper.make(context, getString(R.string.error_wa), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }
        if (!tosCheckBox.isChecked()) {
            final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            tosLayout.startAnimation(shake);
            new Handler().postDelayed(this::clearWaShake, 500);
            return;
        }
        if (recaptchaKey == null || recaptchaKey.isEmpty()) {
            requestPreRegister("whatsapp", phoneInput.getText().toString(), "");
            return;
        }
        SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                .addOnSuccessListener(this, this::onWaTokenReceived)
                .addOnFailureListener(this, this::onWaTokenError);
    }

    /**
     * Runs 500 ms after a wrong code. It clears the entered digits, refocuses the view and
     * restores the normal colour and item background, so the next attempt starts clean.
     */
    private void resetOtpInput() {
        // The sheet may have been cancelled since this was posted.
        if (otpView == null) {
            return;
        }
        otpView.setText("");
        otpView.requestFocus();
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    /**
     * Ends the error display 1500 ms after showOtpError. The null check covers a sheet cancelled
     * in between.
     */
    private void hideOtpError() {
        if (errorChip == null) {
            return;
        }
        errorChip.clearAnimation();
        errorChip.setVisibility(View.GONE);
    }

    /**
     * Called by the OtpView completion listener once all five digits are entered.
     */
    private void submitOtp(String channel, String contact, String token, String code) {
        verifyOtp(channel, contact, token, code);
    }

    /**
     * The button's label holds the state. When it reads show (case-insensitive), the digits are
     * unmasked and the label flips to hide; otherwise every digit is masked with a dot again and
     * the label returns to show.
     */
    private void toggleMaskButton(MaterialButton b, View view) {
        if (b.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            b.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            b.setText(R.string.show);
        }
    }

    /**
     * Clears otpView and errorChip before dismissing. Pending Handler posts and any later error
     * display then find them null and return early, and verifyOtp refuses to start without them.
     */
    private void cancelOtpSheet(View view) {
        otpView = null;
        errorChip = null;
        otpDialog.dismiss();
    }

    /**
     * Runs once the sheet is shown, when popup.getHeight() is known. Using that height as the peek
     * height shows the whole content in the collapsed state. The dim is removed, and the keyboard
     * is kept open with the window resized around it.
     */
    private static void onOtpSheetShow(View popup, DialogInterface dialog) {
        final BottomSheetDialog d = (BottomSheetDialog) dialog;
        final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(popup.getHeight());
        }
        if (d.getWindow() != null) {
            d.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
            d.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reads data.email.message from the reg_step_wa_email config. A missing config yields an empty
     * JSONObject whose getJSONObject("data") throws, so any absent level falls back to the
     * built-in string.
     */
    private void showEmailForm() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        try {
            final JSONObject obj = (JSONObject) appHelper.getConfig("reg_step_wa_email", new JSONObject());
            final JSONObject data = obj.getJSONObject("data");
            final JSONObject emailData = data.getJSONObject("email");
            final TextView message = findViewById(R.id.message);
            message.setText(emailData.getString("message"));
        } catch (JSONException e) {
            final TextView message = findViewById(R.id.message);
            message.setText(R.string.reg_step_email_message);
        }

        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailInput.setText(prefillEmail);
        }

        // Only the email field stays visible in this step, and the button now sends a code instead
        // of registering.
        usernameLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        submitButton.setText(R.string.send_code);
        submitButton.setOnClickListener(v -> onSendEmailClicked(v));
    }

    /**
     * Same config lookup under data.whatsapp. phoneLayout's visibility is not changed here; it
     * only gets the WhatsApp hint and icon while the other fields are hidden.
     */
    private void showWaForm() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        try {
            final JSONObject obj = (JSONObject) appHelper.getConfig("reg_step_wa_email", new JSONObject());
            final JSONObject data = obj.getJSONObject("data");
            final JSONObject waData = data.getJSONObject("whatsapp");
            final TextView message = findViewById(R.id.message);
            message.setText(waData.getString("message"));
        } catch (JSONException e) {
            final TextView message = findViewById(R.id.message);
            message.setText(R.string.reg_step_wa_message);
        }

        usernameLayout.setVisibility(View.GONE);
        phoneLayout.setHint(R.string.wa_number);
        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);
        emailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        submitButton.setText(R.string.send_code);
        submitButton.setOnClickListener(v -> onSendWaClicked(v));
    }

    /**
     * Final submit. The button is disabled for the request's lifetime and re-enabled on any
     * failure; on success the activity finishes instead.
     */
    private void registerAccount(String token) {
        submitButton.setEnabled(false);
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.Builder(context)
                    .setMessage(getString(R.string.processing)).setCancelable(false).build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Every field is sent, with null text sent as an empty string, plus both verification
        // tokens under two key names each.
        final Map<String, String> params = appHelper.getDefaultParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // Phone goes through normalizePhone, for example 628123 becomes 08123.
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        params.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");
        params.put("ref", refInput.getText() != null ? refInput.getText().toString() : "");
        params.put("etoken", emailToken != null ? emailToken : "");
        params.put("email_token", emailToken != null ? emailToken : "");
        params.put("ptoken", phoneToken != null ? phoneToken : "");
        params.put("phone_token", phoneToken != null ? phoneToken : "");
        params.put("token", token);

        apiClient.post(appHelper.getApiUrl("register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    final JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // On success the show_privacy_policy preference is cleared, and the
                        // username and password that were sent are handed to LoginActivity as
                        // extras.
                        appHelper.prefs().edit().remove("show_privacy_policy").apply();
                        ToastHelper.make(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        final Intent i = new Intent(context, LoginActivity.class);
                        i.putExtra("username", params.get("username"));
                        i.putExtra("password", params.get("password"));
                        startActivity(i);
                        finish();
                    } else {
                        submitButton.setEnabled(true);
                        AlertHelper.show(context, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A malformed reply, or one lacking success or message, re-enables the button
                    // and shows the exception text, or the generic message if the text is null.
                    submitButton.setEnabled(true);
                    AlertHelper.show(context, e.getMessage() != null ? e.getMessage()
                            : getString(R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                submitButton.setEnabled(true);
                AlertHelper.show(context, error, false);
            }
        });
    }

    /**
     * Any edit clears and disables the layout's error, even an edit that leaves the field invalid;
     * validateAndRegister sets the error again on the next submit.
     */
    private TextWatcher createClearErrorWatcher(TextInputLayout layout) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                layout.setError("");
                layout.setErrorEnabled(false);
            }
        };
    }

    /**
     * First half of the code exchange. It posts phone (for whatsapp) or email together with the
     * reCAPTCHA token. The reply's results object must carry the contact under the same key plus a
     * token. The message is optional, and an empty one makes showOtpSheet build a default text.
     */
    private void requestPreRegister(String channel, String inputValue, String token) {
        progressDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        progressDialog.show();
        final Map<String, String> params = appHelper.getDefaultParams();
        params.remove("auth_username");
        params.remove("auth_token");
        // whatsapp maps to the phone key; every other channel maps to email.
        String type = channel.equals("whatsapp") ? "phone" : "email";
        params.put(type, inputValue);
        params.put("token", token);
        apiClient.post(appHelper.getApiUrl("pre-register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    final JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        String resultType = channel.equals("whatsapp") ? "phone" : "email";
                        showOtpSheet(channel,
                                object.getJSONObject("results").getString(resultType),
                                object.getJSONObject("results").getString("token"),
                                object.getJSONObject("results").has("message")
                                        ? object.getJSONObject("results").getString("message")
                                        : "");
                    } else {
                        AlertHelper.show(context, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                AlertHelper.show(context, error, false);
            }
        });
    }

    private void registerWithToken(String token) {
        registerAccount(token);
    }

    /**
     * Token from the reCAPTCHA check started by startRegistrationFlow. An empty token counts as a
     * failure, nothing is posted, and the submit button stays enabled.
     */
    private void onRegisterTokenReceived(SafetyNetApi.RecaptchaTokenResponse result) {
        String token = result.getTokenResult();
        if (token == null || token.isEmpty()) {
            AlertHelper.show(context, getString(R.string.cannot_verify_request), false);
            return;
        }
        registerWithToken(token);
    }

    /**
     * Unlike the two send-step error handlers, this one still shows the generic text when a
     * non-ApiException has a null message.
     */
    private void onRecaptchaError(Exception e) {
        if (e instanceof ApiException) {
            AlertHelper.show(context, getString(R.string.cannot_verify_request), false);
        } else {
            AlertHelper.show(context, e.getMessage() != null ? e.getMessage()
                    : getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Second half of the code exchange. It uses the same endpoint and fields as the request that
     * opened the sheet, plus the entered code, and returns without posting if the sheet was
     * cancelled.
     */
    private void verifyOtp(String channel, String contact, String token, String code) {
        if (otpView == null || otpDialog == null) {
            return;
        }
        progressDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();
        final Map<String, String> params = appHelper.getDefaultParams();
        params.remove("auth_username");
        params.remove("auth_token");
        String type = channel.equals("whatsapp") ? "phone" : "email";
        params.put(type, contact);
        params.put("token", token);
        params.put("code", code);

        apiClient.post(appHelper.getApiUrl("pre-register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    final JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // On success the server's token and its own form of the contact replace
                        // local state. The field is then made uneditable for focus, touch and
                        // input, so registerAccount posts the verified value.
                        if (channel.equals("whatsapp")) {
                            phoneToken = object.getJSONObject("results").getString("token");
                            phoneInput.setText(object.getJSONObject("results").getString("phone"));
                            phoneInput.clearFocus();
                            phoneInput.setClickable(false);
                            phoneInput.setFocusable(false);
                            phoneInput.setFocusableInTouchMode(false);
                            phoneInput.setEnabled(false);
                        } else {
                            emailToken = object.getJSONObject("results").getString("token");
                            emailInput.setText(object.getJSONObject("results").getString("email"));
                            emailInput.clearFocus();
                            emailInput.setClickable(false);
                            emailInput.setFocusable(false);
                            emailInput.setFocusableInTouchMode(false);
                            emailInput.setEnabled(false);
                        }
                        otpDialog.dismiss();
                        // The full form replaces the single-field step only after a verified code.
                        showRegisterForm();
                    } else {
                        // A false success flag, a malformed reply and a network error all show the
                        // same wrong-code message.
                        showOtpError(getString(R.string.wrong_otp_code));
                    }
                } catch (JSONException e) {
                    showOtpError(getString(R.string.wrong_otp_code));
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                showOtpError(getString(R.string.wrong_otp_code));
            }
        });
    }

    /**
     * Starts two timers: at 500 ms the digits are cleared and recoloured, and at 1500 ms the chip
     * is hidden. Both targets are checked again when the timers fire, because the sheet may be
     * cancelled in between.
     */
    private void showOtpError(String message) {
        if (errorChip == null || otpView == null) {
            return;
        }
        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
        new Handler().postDelayed(this::resetOtpInput, 500);
        errorChip.setText(message);
        errorChip.setVisibility(View.VISIBLE);
        final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        errorChip.startAnimation(shake);
        new Handler().postDelayed(this::hideOtpError, 1500);
    }

    /**
     * Builds a fresh sheet for each code request and points otpView and errorChip at its views.
     * When the server gave no message, the {NUMBER} or {EMAIL} placeholder in the template is
     * replaced by the contact; a channel other than these two keeps the empty message.
     */
    private void showOtpSheet(String channel, String contact, String token, String message) {
        // Any earlier WhatsApp token is discarded whenever a sheet opens, for either channel.
        phoneToken = null;
        if (message.isEmpty()) {
            if (channel.equals("whatsapp")) {
                message = getString(R.string.verification_sent_to_wa).replace("{NUMBER}", contact);
            } else if (channel.equals("email")) {
                message = getString(R.string.verification_sent_to_email).replace("{EMAIL}", contact);
            }
        }

        otpDialog = new BottomSheetDialog(context);
        final View popupView = View.inflate(context, R.layout.pin_view, null);
        popupView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.footer).setVisibility(View.GONE);
        final TextView title = popupView.findViewById(R.id.title);
        title.setText(R.string.otp_code);
        final TextView messageView = popupView.findViewById(R.id.message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        errorChip = popupView.findViewById(R.id.error);
        otpView = popupView.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill importance call exists only from API 26 (O).
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Five cells, so the completion listener fires on the fifth digit and the code is
        // submitted without a button press.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(otp -> submitOtp(channel, contact, token, otp));
        final MaterialButton maskButton = popupView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMaskButton(maskButton, v));
        final TextView cancel = popupView.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> cancelOtpSheet(v));
        // Back presses and outside taps cannot dismiss the sheet; the cancel text or a verified
        // code are the only ways out.
        otpDialog.setCancelable(false);
        otpDialog.setContentView(popupView);
        otpDialog.setOnShowListener(d -> onOtpSheetShow(popupView, d));
        otpDialog.show();
    }

    /**
     * Values for pendingLocationMode. They record which system request was launched last, so
     * onLocationSettingsResult knows whether to recheck GPS.
     */
    private final int modeGpsSettings = 1;
    private final int modePermission = 2;
    /**
     * 0 means nothing is pending.
     */
    private int pendingLocationMode = 0;
    /**
     * Location policy from the app config, read in onCreate. Its flags decide whether location is
     * demanded (isRequired) and whether refusing ends the screen (isStrict), and it supplies the
     * HTML for each prompt.
     */
    AppConfig.LocationPolicy permissionHelper;
    /**
     * Registered in onCreate, because androidx only allows registration before the activity is
     * started.
     */
    private ActivityResultLauncher locationSettingsLauncher, permissionLauncher;

    /**
     * Besides the two policy links, any other link target is opened through appHelper.openUrl.
     * Declining a policy exits the app only under strict policy.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView linkTextView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Spanned widget = (Spanned) linkTextView.getText();
                int off = appHelper.getOffsetForPosition(linkTextView, event.getX(), event.getY());
                URLSpan[] link = widget.getSpans(off, off, URLSpan.class);

                if (link.length > 0) {
                    Dialog d;
                    // A new policy dialog is built on each tap, and accepting does nothing
                    // further.
                    if (link[0].getURL().equals("tos")) {
                        d = new TosDialog(RegisterActivity.this, true).setListener(new TosDialog.Listener() {
                            @Override
                            public void onAccept() {

                            }

                            @Override
                            public void onDecline() {
                                if (permissionHelper.getFlags().isStrict()) {
                                    ExitActivity.exitApplication(context);
                                }
                            }
                        });
                    } else if (link[0].getURL().equals("privacy-policy")) {
                        d = new PrivacyPolicyDialog(RegisterActivity.this, true).setListener(new PrivacyPolicyDialog.Listener() {
                            @Override
                            public void onAccept() {

                            }

                            @Override
                            public void onDecline() {
                                if (permissionHelper.getFlags().isStrict()) {
                                    ExitActivity.exitApplication(context);
                                }
                            }
                        });
                    } else {
                        appHelper.openUrl(link[0].getURL());
                        return false;
                    }
                    d.show();
                    return false;
                }
                // A touch away from any link is consumed.
                return true;
            }
        };
    }

    /**
     * Entry point after a valid submit. When the policy requires location and fine location is not
     * granted, a sheet explains why, and its Next button launches the permission request. If the
     * permission is already held, the GPS check follows. Without the requirement, the flow goes
     * straight to reCAPTCHA and registration.
     */
    private void checkLocationPermission() {
        String html;
        if (permissionHelper.getFlags().isRequired()) {
            // check if permission is granted before continue
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                html = permissionHelper.getPermissionMessage();
                final View layout = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                final TextView message = layout.findViewById(R.id.message);
                // The two-argument fromHtml exists from API 24; flag 0 is the legacy mode, which
                // matches the older one-argument call.
                message.setText(Build.VERSION.SDK_INT >= 24 ?
                        Html.fromHtml(html, 0) : Html.fromHtml(html));
                final View.OnTouchListener linkTouch = createLinkTouchListener(message);
                message.setOnTouchListener(linkTouch);
                new BottomDialogBuilder(context).setCancelable(false)
                        .setTitle(R.string.permission_request)
                        .setView(layout)
                        .setNegativeButton(R.string.cancel, (di, w) -> onPermissionCancel(di, w))
                        .setPositiveButton(R.string.next, (di, w) -> onPermissionNext(di, w))
                        .show();
            } else {
                checkLocationService();
            }
            // Both branches end here, so in the required case registration continues only through
            // the dialog and permission callbacks.
            return;
        }
        startRegistrationFlow();
    }

    /**
     * Last step before posting: it gets a reCAPTCHA token when a key is known, and otherwise
     * registers with an empty token.
     */
    private void startRegistrationFlow() {
        if (recaptchaKey == null || recaptchaKey.isEmpty()) {
            registerWithToken("");
            return;
        }
        SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                .addOnSuccessListener(this, this::onRegisterTokenReceived)
                .addOnFailureListener(this, this::onRecaptchaError);
    }

    /**
     * Turns the single-field step into the full form after a verified code. The help text comes
     * from the register config value with a string fallback. Username, phone, email, password and
     * referral end up visible, and address stays hidden.
     */
    private void showRegisterForm() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        usernameLayout.setVisibility(View.VISIBLE);
        final String registerHelp = (String) appHelper.getConfig("register", getString(R.string.register_help));
        phoneLayout.setHint(R.string.wa_number);
        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);
        ((TextView) findViewById(R.id.message)).setText(registerHelp);
        submitButton.setText(R.string.register);
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);
        // A prefilled email is locked here as well, like a verified one.
        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailInput.setText(prefillEmail);
            emailInput.setEnabled(false);
        }
        refLayout.setVisibility(View.VISIBLE);

        // Each field loses its error as soon as it is edited.
        usernameInput.addTextChangedListener(createClearErrorWatcher(usernameLayout));
        emailInput.addTextChangedListener(createClearErrorWatcher(emailLayout));
        phoneInput.addTextChangedListener(createClearErrorWatcher(phoneLayout));
        passwordInput.addTextChangedListener(createClearErrorWatcher(passwordLayout));
        addressInput.addTextChangedListener(createClearErrorWatcher(addressLayout));
        pinInput.addTextChangedListener(createClearErrorWatcher(pinLayout));
        refInput.addTextChangedListener(createClearErrorWatcher(refLayout));

        // From now on the button validates and registers instead of sending a code.
        submitButton.setOnClickListener(v -> validateAndRegister(v));
        // Referral input is upper-cased and cut at 20 characters as it is typed; for example,
        // abc12 becomes ABC12.
        refInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
    }

    /**
     * Under strict policy the screen is left through onBackPressed and finish. Otherwise the sheet
     * closes and nothing else runs until the next submit.
     */
    private void onPermissionCancel(DialogInterface dialog, int which) {
        if (permissionHelper.getFlags().isStrict()) {
            onBackPressed();
            finish();
            return;
        }
    }

    /**
     * Records the permission request as pending before launching it; the answer arrives in
     * onPermissionResult.
     */
    private void onPermissionNext(DialogInterface dialog, int which) {
        pendingLocationMode = modePermission;
        permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * With no LocationManager there is nothing to check, and registration proceeds. GPS off shows
     * a sheet that offers the location settings screen. GPS on shows a loading dialog built with
     * withLocation, and registration starts once that dialog is dismissed, whatever dismissed it.
     */
    private void checkLocationService() {
        String html;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            startRegistrationFlow();
            return;
        }
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            html = permissionHelper.getGpsMessage();
            final View layout = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            final TextView message = layout.findViewById(R.id.message);
            message.setText(Build.VERSION.SDK_INT >= 24 ?
                    Html.fromHtml(html, 0) : Html.fromHtml(html));
            final View.OnTouchListener linkTouch = createLinkTouchListener(message);
            message.setOnTouchListener(linkTouch);
            new BottomDialogBuilder(context).setCancelable(false)
                    .setTitle(R.string.location_service)
                    .setView(layout)
                    .setNegativeButton(R.string.cancel, (di, w) -> onLocationCancel(di, w))
                    .setPositiveButton(R.string.open_settings, (di, w) -> onLocationOpenSettings(di, w))
                    .show();
        } else {
            LoadingDialog dialog = new LoadingDialog.Builder(context).withLocation(this, true).build();
            dialog.setOnDismissListener(di -> onLocationDialogDismiss(di));
            dialog.show();
        }
    }

    /**
     * Strict policy leaves the screen; otherwise registration goes ahead without GPS.
     */
    private void onLocationCancel(DialogInterface dialog, int which) {
        if (permissionHelper.getFlags().isStrict()) {
            onBackPressed();
            finish();
            return;
        }
        startRegistrationFlow();
    }

    /**
     * The mode set here is what makes the settings result trigger a new GPS check.
     */
    private void onLocationOpenSettings(DialogInterface dialog, int which) {
        pendingLocationMode = modeGpsSettings;
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationSettingsLauncher.launch(intent);
    }

    private void onLocationDialogDismiss(DialogInterface dialog) {
        startRegistrationFlow();
    }

    /**
     * Returning from location settings runs the GPS check again, which shows the sheet again if
     * GPS is still off. The activity result itself is not read.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (pendingLocationMode == modeGpsSettings) {
            checkLocationService();
        }
    }

    /**
     * Same outcome as onLocationCancel, here for a denied permission.
     */
    private void onPermissionDeniedCancel(DialogInterface dialog, int which) {
        if (permissionHelper.getFlags().isStrict()) {
            onBackPressed();
            finish();
            return;
        }
        startRegistrationFlow();
    }

    /**
     * Opens this app's details page in system settings as a separate task kept out of history and
     * recents. Under strict policy this screen also closes; otherwise it stays as it was with no
     * further step.
     */
    private void onOpenAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
        if (permissionHelper.getFlags().isStrict()) {
            onBackPressed();
            finish();
        }
    }

    /**
     * Only the fine-location entry is acted on. Granted moves on to the GPS check. Denied with an
     * empty denial message ends the screen under strict policy, or else registers anyway. With a
     * message, a sheet offers cancel or the app's permission settings.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (entry.getValue()) {
                    // GRANTED
                    checkLocationService();
                    continue;
                }
                String denyWarning = permissionHelper.getDeniedMessage();
                if (denyWarning.isEmpty()) {
                    if (permissionHelper.getFlags().isStrict()) {
                        onBackPressed();
                        finish();
                        continue;
                    }
                    startRegistrationFlow();
                    continue;
                }
                final View layout = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                final TextView message = layout.findViewById(R.id.message);
                message.setText(Build.VERSION.SDK_INT >= 24 ?
                        Html.fromHtml(denyWarning, 0) : Html.fromHtml(denyWarning));
                final View.OnTouchListener linkTouch = createLinkTouchListener(message);
                message.setOnTouchListener(linkTouch);
                new BottomDialogBuilder(context).setCancelable(false)
                        .setTitle(R.string.permission_request)
                        .setView(layout)
                        .setNegativeButton(R.string.cancel, (di, w) -> onPermissionDeniedCancel(di, w))
                        .setPositiveButton(R.string.open_permissions, (di, w) -> onOpenAppSettings(di, w))
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the result launchers are registered before the activity starts, and
        // the content view is set before any findViewById.
        super.onCreate(savedInstanceState);
        permissionHelper = appHelper.getAppConfig().getLocationPolicy();
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onLocationSettingsResult
        );
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult
        );
        apiClient = new ApiClient(this);
        // Intent extras may preset the email and its verification token.
        prefillEmail = getIntent().getStringExtra("email");
        emailToken = getIntent().getStringExtra("token");
        setContentView(R.layout.register_activity_v2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Declining either policy dialog opened from the terms text returns to login.
        final PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.Listener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                startActivity(new Intent(context, LoginActivity.class)
                        .putExtra("animation", "right"));
                finish();
            }
        });

        final TosDialog tosDialog = new TosDialog(this, true);
        tosDialog.setListener(new TosDialog.Listener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                startActivity(new Intent(context, LoginActivity.class)
                        .putExtra("animation", "right"));
                finish();
            }
        });
        final TextView tosContent = findViewById(R.id.tosContent);
        // Rendered as HTML so that its links become URLSpans, which handleLinkTouch reads.
        tosContent.setText(Build.VERSION.SDK_INT >= 24 ?
                Html.fromHtml(getString(R.string.reg_tos_help), 0) :
                Html.fromHtml(getString(R.string.reg_tos_help)));
        tosLayout = findViewById(R.id.tosLayout);
        tosCheckBox = findViewById(R.id.tosCheckBox);
        tosContent.setOnTouchListener((v, event) -> handleLinkTouch(tosContent, tosDialog, privacyPolicyDialog, v, event));

        usernameInput = findViewById(R.id.username);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detaching first stops setText from firing this watcher again, which would
                // recurse. The text is trimmed, so " abc " becomes "abc", and the cursor is moved
                // to the end.
                usernameInput.removeTextChangedListener(this);
                usernameInput.setText(s.toString().trim());
                if (usernameInput.getText() != null) {
                    usernameInput.setSelection(usernameInput.getText().length());
                }
                usernameInput.addTextChangedListener(this);
            }
        });
        // Each TextInputEditText sits inside an inner frame of its TextInputLayout, hence the two
        // getParent calls; the cast fails if that nesting changes.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = findViewById(R.id.address);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        pinInput = findViewById(R.id.pin);
        pinLayout = (TextInputLayout) pinInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = findViewById(R.id.email);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        refInput = findViewById(R.id.ref);
        refLayout = (TextInputLayout) refInput.getParent().getParent();
        submitButton = findViewById(R.id.button);

        // Per-domain overrides of the username and referral hints.
        if (appHelper.getDomain().equals("tenant-one.example")) {
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        }
        if (appHelper.getDomain().equals("tenant-two.example")) {
            refLayout.setHint("Referral (Opsional)");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // Fetched once at start. Success hides the terms dialog's progress layout and stores
        // recaptcha_key. A reply without that key, or any error, leaves recaptchaKey null, so
        // later steps skip reCAPTCHA.
        apiClient.post(appHelper.getApiUrl("register-terms"), appHelper.getDefaultParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                tosDialog.getView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    final JSONObject object = new JSONObject(response);
                    recaptchaKey = object.getString("recaptcha_key");
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(String error) {
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(v -> openLogin(v));

        // The intro text and the two channel cards come from the reg_step_wa_email config; a
        // missing title or message falls back to built-in strings.
        final JSONObject obj = (JSONObject) appHelper.getConfig("reg_step_wa_email", new JSONObject());
        try {
            final TextView title = findViewById(R.id.title);
            title.setText(obj.getString("title"));
            final TextView message = findViewById(R.id.message);
            message.setText(obj.getString("message"));
        } catch (JSONException e) {
            final TextView title = findViewById(R.id.title);
            title.setText(R.string.verifications);
            final TextView message = findViewById(R.id.message);
            message.setText(R.string.reg_step_wa_email_message);
        }

        // The screen starts on the channel chooser with the form hidden; a card tap reverses this.
        findViewById(R.id.form).setVisibility(View.GONE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.VISIBLE);
        final MaterialCardView waCard = findViewById(R.id.waCard);
        waCard.setOnClickListener(v -> onWaCardClicked(v));
        final MaterialCardView emailCard = findViewById(R.id.emailCard);
        emailCard.setOnClickListener(v -> onEmailCardClicked(v));

        // A channel absent from data hides its card. An entry missing title, summary or enable
        // hides only the info line, and keys read before the failing one keep their effect.
        // Without a data object, both cards keep their layout defaults.
        try {
            final JSONObject data = obj.getJSONObject("data");
            if (data.has("whatsapp")) {
                final TextView waTitle = findViewById(R.id.waTitle);
                final TextView waInfo = findViewById(R.id.waInfo);
                try {
                    final JSONObject waItem = data.getJSONObject("whatsapp");
                    waTitle.setText(waItem.getString("title"));
                    waInfo.setText(waItem.getString("summary"));
                    waCard.setEnabled(waItem.getBoolean("enable"));
                } catch (JSONException e) {
                    waInfo.setVisibility(View.GONE);
                }
            } else {
                waCard.setVisibility(View.GONE);
            }
            if (data.has("email")) {
                final TextView emailTitle = findViewById(R.id.emailTitle);
                final TextView emailInfo = findViewById(R.id.emailInfo);
                try {
                    final JSONObject emailItem = data.getJSONObject("email");
                    emailTitle.setText(emailItem.getString("title"));
                    emailInfo.setText(emailItem.getString("summary"));
                    emailCard.setEnabled(emailItem.getBoolean("enable"));
                } catch (JSONException e) {
                    emailInfo.setVisibility(View.GONE);
                }
            } else {
                emailCard.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) {
        }
    }

    private void clearTosShake() {
        tosLayout.clearAnimation();
    }

    /**
     * Checks every field before deciding, so all errors show at once. The rules are: username 4 to
     * 32 characters, email and phone at least 4, password 6 to 32, referral at most 20 if given,
     * and the terms box ticked. A 3-character username and a 5-character password both get errors
     * in one pass. Only a fully valid form moves on to the location checks.
     */
    private void validateAndRegister(View view) {
        boolean error = false;

        if (usernameInput.getText() == null || usernameInput.getText().length() < 4
                || usernameInput.getText().length() > 32) {
            error = true;
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
        }

        if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            error = true;
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.error_email));
        }

        if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            error = true;
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.error_wa));
        }

        if (passwordInput.getText() == null || passwordInput.getText().length() < 6
                || passwordInput.getText().length() > 32) {
            error = true;
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
        }

        if (refInput.getText() != null && !refInput.getText().toString().isEmpty() && refInput.getText().length() > 20) {
            error = true;
            refLayout.setErrorEnabled(true);
            refLayout.setError(getString(R.string.error_ref_error));
        }

        if (!tosCheckBox.isChecked()) {
            error = true;
            final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            tosLayout.startAnimation(shake);
            new Handler().postDelayed(this::clearTosShake, 500);
        }

        if (!error) {
            checkLocationPermission();
        }
    }

    /**
     * The strict-policy exits above also call this, so they get the same fade transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Keeps only digits and dots, then rewrites a leading 628 as 08. For example, +62 812-3456
     * becomes 628123456 and then 08123456. Empty input is returned unchanged.
     */
    public String normalizePhone(String phone) {
        if (phone.isEmpty()) {
            return phone;
        }
        phone = phone.replaceAll("[^\\d.]", "");
        if (phone.length() >= 3 && phone.startsWith("628")) {
            phone = "08" + phone.substring(3);
        }
        return phone;
    }
}
