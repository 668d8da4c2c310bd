/*
 * Builds a settings screen from four built-in categories and from categories the server describes
 * in JSON, placed in the order held by settingsOrder. onCreatePreferences builds at once when both
 * an order and an account were passed in; otherwise loadAccountDetails fetches them first.
 * buildPreferences then clears the screen and rebuilds it. Changes to server items go through
 * sendSetting, either directly or after a PIN dialog whose callback class calls back into
 * sendSetting, applyDefaults or togglePinSetting. Most change listeners return false and set the
 * widget themselves, so the preference framework does not store those values.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.kimnoon.cell.R;
import com.w38s.HomeActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import app.dialog.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.order.BottomDialogBuilder;
import app.order.PinDialog;
import app.order.PinSetupDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.Account;
import app.data.SessionStore;

import app.text.Strings;

import app.util.ApiClient;
import app.util.ToastHelper;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Supplies the shared preferences, default request parameters, API URLs, logo, theme names and
     * paper sizes that the whole screen uses.
     */
    SessionStore prefStore;
    /**
     * Account details. When this is null, the security category shows only the password entry. A
     * successful reply in loadAccountDetails replaces it.
     */
    Account account;
    /**
     * Holds a mix of category names (strings) and server category objects with title, enable and
     * items; buildPreferences ignores any other element type. Server replies in loadAccountDetails
     * and sendSetting overwrite it.
     */
    JSONArray settingsOrder;
    /**
     * Registered in onCreatePreferences and launched by the first item of the logo menu. The
     * chosen image arrives in onLogoPicked.
     */
    ActivityResultLauncher<String> imagePicker;
    /**
     * Reassigned each time buildPrintPreferences runs, so onLogoPicked and the logo menu act on
     * the row from the latest build.
     */
    ImagePreference logoPreference;
    Activity activity;
    ApiClient apiClient;

    /**
     * Always returns true, so the framework also stores the new value. A ListPreference shows the
     * entry at the value's index: with values ["a","b"] and entries ["A","B"], "b" gives index 1
     * and summary "B". A value that is not found gives an empty summary. An EditTextPreference
     * shows the raw text, and any other type keeps its summary.
     */
    private static boolean updateSummary(Preference preference, Object obj) {
        String newvalue = obj.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int i = listPreference.findIndexOfValue(newvalue);
            newvalue = i >= 0 ? listPreference.getEntries()[i].toString() : "";
        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }
        preference.setSummary(newvalue);
        return true;
    }

    /**
     * settingsOrderJson is the category order as a JSON array. If it is null or fails to parse,
     * settingsOrder stays null and onCreatePreferences fetches it from the server.
     */
    public SettingsFragment(Activity activity, Account account, String settingsOrderJson) {
        this.activity = activity;
        // prefStore and apiClient come from the activity passed in, so they exist before
        // onCreatePreferences runs; every build path needs them.
        prefStore = SessionStore.getInstance(activity);
        apiClient = new ApiClient(activity);
        this.account = account;
        if (settingsOrderJson != null) {
            try {
                settingsOrder = new JSONArray(settingsOrderJson);
            } catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        }
    }

    /**
     * uri is null when the picker closes without a choice, and then nothing changes. Both copies
     * keep the aspect ratio by width: a 1000x500 image has ratio 2 and gives a 252x126 preview for
     * the row and a 320x160 copy stored as Base64 PNG. On IOException the stored logo and the row
     * stay as they were.
     */
    private void onLogoPicked(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                float ratio = (float) bm.getWidth() / (float) bm.getHeight();
                Bitmap preview = Bitmap.createScaledBitmap(bm, 252, Math.round(252 / ratio), false);
                Bitmap bm64 = Bitmap.createScaledBitmap(bm, 320, Math.round(320 / ratio), false);
                // The logo and its use flag are written in one apply, so both change together.
                prefStore.prefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeLogo(bm64)).apply();
                logoPreference.setStatus(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(preview, true);
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
    }

    /**
     * Adds the display category with a single theme list. Its entries and values are both the
     * theme names, so the chosen value is a display name. The stored selection is the int
     * app_theme_id, and an id at or past the end of the names falls back to the first name.
     */
    private void buildDisplayPreferences(PreferenceScreen prefScreen) {
        PreferenceCategory pref_category = new PreferenceCategory(activity);
        pref_category.setTitle(R.string.display);
        pref_category.setIconSpaceReserved(false);
        prefScreen.addPreference(pref_category);
        String[] themes = prefStore.getThemeNames();
        int theme_id = prefStore.prefs().getInt("app_theme_id", 0);
        final ListPreference theme_pref = new ListPreference(activity);
        theme_pref.setKey("app_theme_name");
        theme_pref.setTitle(R.string.theme);
        theme_pref.setDialogTitle(R.string.theme);
        theme_pref.setIconSpaceReserved(false);
        theme_pref.setSummary(theme_id < themes.length ? themes[theme_id] : themes[0]);
        theme_pref.setEntries(themes);
        theme_pref.setEntryValues(themes);
        theme_pref.setValueIndex(theme_id < themes.length ? theme_id : 0);
        // The chosen name becomes id 0, 1 or 2 by comparison with the default_system, light and
        // dark strings. A name that matches none writes no id but still applies day/night and
        // restarts. For the system choice, night mode follows the night bits of the current
        // configuration.
        theme_pref.setOnPreferenceChangeListener((preference, newValue) -> {
            if (newValue.toString().equals(getString(R.string.default_system))) {
                // disabled_restart is written as true here and removed only after startActivity
                // and finish have been called.
                prefStore.prefs().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();
                if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            } else if (newValue.toString().equals(getString(R.string.light))) {
                prefStore.prefs().edit().putInt("app_theme_id", 1).putBoolean("disabled_restart", true).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (newValue.toString().equals(getString(R.string.dark))) {
                prefStore.prefs().edit().putInt("app_theme_id", 2).putBoolean("disabled_restart", true).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            ((AppCompatActivity) activity).getDelegate().applyDayNight();
            // restart the app so the new theme is applied everywhere
            Intent intent = new Intent(activity, HomeActivity.class);
            // Together these flags start HomeActivity as a new task with the old back stack
            // cleared, and finish then closes this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            prefStore.prefs().edit().remove("disabled_restart").apply();
            // Returning false stops the ListPreference from storing app_theme_name. The
            // app_theme_id written above is the stored choice.
            return false;
        });
        pref_category.addPreference(theme_pref);
    }

    /**
     * Adds the receipt category: paper size, logo, header, footer and a show-settings switch.
     * Paper size and the switch have no change listener, so the framework stores them under their
     * keys.
     */
    private void buildPrintPreferences(PreferenceScreen preferenceScreen) {
        PreferenceCategory pref_category = new PreferenceCategory(activity);
        pref_category.setTitle(R.string.print_receipt);
        pref_category.setIconSpaceReserved(false);
        preferenceScreen.addPreference(pref_category);
        final ListPreference print_size = new ListPreference(activity);
        print_size.setKey("print_size");
        print_size.setTitle(R.string.paper_size);
        String print_size_value = prefStore.prefs().getString("print_size", "58mm");
        print_size.setSummary(print_size_value);
        print_size.setEntries(prefStore.getPaperSizes());
        print_size.setEntryValues(prefStore.getPaperSizes());
        print_size.setDialogTitle(R.string.paper_size);
        // Any stored size other than "58mm" selects index 1 of getPaperSizes.
        print_size.setValueIndex(print_size_value.equals("58mm") ? 0 : 1);
        print_size.setIconSpaceReserved(false);
        pref_category.addPreference(print_size);

        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(getString(R.string.logo));
        logoPreference.setIconSpaceReserved(false);
        // With a stored logo, the summary follows print_use_logo, which counts as false when
        // absent. Without a logo the row shows no image and not_used.
        Bitmap logo2 = prefStore.getLogo(1);
        if (logo2 != null) {
            logoPreference.setImage(logo2, false);
            logoPreference.setSummary(getString(prefStore.prefs().getBoolean("print_use_logo", false) ? R.string.used : R.string.not_used));
        } else {
            logoPreference.setImage(null, false);
            logoPreference.setSummary(getString(R.string.not_used));
        }
        // The bottom sheet and its menu are built once per call. The four item handlers and the
        // row's click listener below all share them.
        NavigationView navigationView = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        Menu menu = navigationView.getMenu();
        BottomDialogBuilder bottomDialogBuilder = new BottomDialogBuilder(activity);
        bottomDialogBuilder.setCancelable(true);
        bottomDialogBuilder.setContentView(navigationView);
        final AlertDialog openMenuBottomSheet = bottomDialogBuilder.create();
        menu.findItem(R.id.menu1).setOnMenuItemClickListener(menuItem -> {
            openMenuBottomSheet.dismiss();
            // This only opens the picker; onLogoPicked stores the image later.
            imagePicker.launch("image/*");
            return true;
        });
        menu.findItem(R.id.menu2).setOnMenuItemClickListener(menuItem -> {
            // Removes both the image and its flag, so the row goes back to the no-logo state.
            prefStore.prefs().edit().remove("logo").remove("print_use_logo").apply();
            openMenuBottomSheet.dismiss();
            logoPreference.setStatus(SpannableString.valueOf(getString(R.string.not_used)), true);
            logoPreference.setImage(null, true);
            return true;
        });
        menu.findItem(R.id.menu3).setOnMenuItemClickListener(menuItem -> {
            prefStore.prefs().edit().putBoolean("print_use_logo", true).apply();
            openMenuBottomSheet.dismiss();
            logoPreference.setStatus(SpannableString.valueOf(getString(R.string.used)), true);
            return true;
        });
        menu.findItem(R.id.menu4).setOnMenuItemClickListener(menuItem -> {
            prefStore.prefs().edit().remove("print_use_logo").apply();
            openMenuBottomSheet.dismiss();
            logoPreference.setStatus(SpannableString.valueOf(getString(R.string.not_used)), true);
            return true;
        });
        // Visibility by case: with no image, only menu1 shows. With an image and a summary equal
        // to the used string, menu1, menu2 and menu4 show. With an image otherwise, menu1, menu2
        // and menu3 show. The test reads the summary text, so it is right only while the summary
        // matches the stored flag.
        logoPreference.setOnPreferenceClickListener(preference -> {
            boolean logo_exist = logoPreference.getImage() != null;
            menu.findItem(R.id.menu2).setVisible(logo_exist);
            menu.findItem(R.id.menu3).setVisible(logo_exist);
            menu.findItem(R.id.menu4).setVisible(logo_exist);
            if (logoPreference.getSummary() != null && logoPreference.getSummary().toString().equals(getString(R.string.used))) {
                menu.findItem(R.id.menu3).setVisible(false);
                menu.findItem(R.id.menu4).setVisible(logo_exist);
            } else {
                menu.findItem(R.id.menu3).setVisible(logo_exist);
                menu.findItem(R.id.menu4).setVisible(false);
            }
            openMenuBottomSheet.show();
            return false;
        });
        pref_category.addPreference(logoPreference);

        EditTextPreference print_header = new EditTextPreference(activity);
        print_header.setKey("print_header");
        print_header.setTitle(R.string.header);
        print_header.setDialogTitle(R.string.header);
        print_header.setSummary(prefStore.prefs().getString("print_header", ""));
        print_header.setIconSpaceReserved(false);
        // bindSummary replaces any change listener and fills the summary again from the default
        // shared preferences, so the header's summary follows its text.
        bindSummary(print_header);
        pref_category.addPreference(print_header);
        EditTextPreference print_footer = new EditTextPreference(activity);
        print_footer.setKey("print_footer");
        print_footer.setDialogTitle(getString(R.string.footer));
        print_footer.setTitle(getString(R.string.footer));
        print_footer.setSummary(prefStore.prefs().getString("print_footer", ""));
        print_footer.setIconSpaceReserved(false);
        bindSummary(print_footer);
        pref_category.addPreference(print_footer);
        // Has no change listener, so the framework stores the switch state under print_show_form.
        SwitchPreferenceCompat print_show_form = new SwitchPreferenceCompat(activity);
        print_show_form.setKey("print_show_form");
        print_show_form.setTitle(getString(R.string.show_settings));
        print_show_form.setSummary(getString(R.string.help_print_message));
        print_show_form.setIconSpaceReserved(false);
        pref_category.addPreference(print_show_form);
    }

    /**
     * Adds the security category. The password entry appears on every build. The OTP list and the
     * two switches need account and take their starting state from account.getSecurity().
     */
    private void buildSecurityPreferences(PreferenceScreen preferenceScreen) {
        PreferenceCategory pref_security = new PreferenceCategory(activity);
        pref_security.setTitle(R.string.security);
        pref_security.setIconSpaceReserved(false);
        preferenceScreen.addPreference(pref_security);
        final Preference pref_change_password = new Preference(activity);
        pref_change_password.setTitle(R.string.password);
        pref_change_password.setSummary(R.string.change_password);
        pref_change_password.setIconSpaceReserved(false);
        pref_change_password.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        pref_security.addPreference(pref_change_password);
        // Without the account's details (an error or broken reply) the security state is unknown.
        if (account == null) {
            return;
        }
        String otp_to_sms = getString(R.string.otp_to_sms);
        // For this one domain only the label changes; the value sent is still "sms".
        if (prefStore.getDomain().equals("reseller.example"))
            otp_to_sms = otp_to_sms.replace("SMS", "WhatsApp");
        String[] otp_entries = {getString(R.string.otp_to_email), otp_to_sms, getString(R.string.otp_disabled)};
        // otp_values and otp_entries are matched by position, so "sms" at index 1 shows the second
        // label. The summary set up here and the one set in the listener both depend on that
        // alignment.
        String[] otp_values = {"email", "sms", "none"};

        final ListPreference pref_otp = new ListPreference(activity);
        pref_otp.setKey("pref_otp");
        pref_otp.setTitle(R.string.otp_label);
        pref_otp.setDialogTitle(R.string.otp_label);
        // A null or empty OTP method from the account is shown as "none".
        pref_otp.setValue(account.getSecurity().getOtpMethod() != null && !account.getSecurity().getOtpMethod().isEmpty() ? account.getSecurity().getOtpMethod() : "none");
        pref_otp.setSummary(otp_entries[Arrays.asList(otp_values).indexOf(pref_otp.getValue())]);
        pref_otp.setIconSpaceReserved(false);
        pref_otp.setEntries(otp_entries);
        pref_otp.setEntryValues(otp_values);
        pref_security.addPreference(pref_otp);

        final SwitchPreference pref_login_notify = new SwitchPreference(activity);
        pref_login_notify.setKey("pref_login_notify");
        pref_login_notify.setTitle(R.string.login_notify);
        pref_login_notify.setIconSpaceReserved(false);
        pref_login_notify.setSummary(R.string.login_notify_label);
        // The account's flag becomes the switch's default value. The same is done for the
        // order-verify switch below.
        pref_login_notify.setDefaultValue(account.getSecurity().isLoginNotify());
        pref_login_notify.setChecked(pref_login_notify.isChecked());
        pref_security.addPreference(pref_login_notify);

        final SwitchPreference pref_order_verify = new SwitchPreference(activity);
        pref_order_verify.setKey("pref_order_verify");
        pref_order_verify.setTitle(R.string.order_verify_title);
        pref_order_verify.setIconSpaceReserved(false);
        pref_order_verify.setSummary(R.string.order_verify_label);
        pref_order_verify.setDefaultValue(account.getSecurity().isOrderVerify());
        pref_order_verify.setChecked(pref_order_verify.isChecked());
        pref_security.addPreference(pref_order_verify);

        // Each of these listeners sends all three current values, not only the changed one, so the
        // server always gets the full security state. Each one also removes the entry under getKey()
        // from prefStore and returns false.
        pref_otp.setOnPreferenceChangeListener((preference, newValue) -> {
            // The widget is updated by hand because returning false keeps the framework from doing
            // it; the request then reads the fresh value back through getValue().
            pref_otp.setValue(newValue.toString());
            pref_otp.setSummary(otp_entries[Arrays.asList(otp_values).indexOf(newValue.toString())]);
            prefStore.prefs().edit().remove(pref_otp.getKey()).apply();
            updateSecuritySettings(pref_otp, pref_otp.getValue(), pref_login_notify.isChecked(), pref_order_verify.isChecked());
            return false;
        });
        pref_login_notify.setOnPreferenceChangeListener((preference, newValue) -> {
            // newValue is the Boolean the switch would take. It is applied before the request, so
            // isChecked() in the call below already reports it.
            pref_login_notify.setChecked((Boolean) newValue);
            prefStore.prefs().edit().remove(pref_login_notify.getKey()).apply();
            updateSecuritySettings(pref_login_notify, pref_otp.getValue(), pref_login_notify.isChecked(), pref_order_verify.isChecked());
            return false;
        });
        pref_order_verify.setOnPreferenceChangeListener((preference, newValue) -> {
            pref_order_verify.setChecked((Boolean) newValue);
            prefStore.prefs().edit().remove(pref_order_verify.getKey()).apply();
            updateSecuritySettings(pref_order_verify, pref_otp.getValue(), pref_login_notify.isChecked(), pref_order_verify.isChecked());
            return false;
        });
    }

    /**
     * setEnabled(false) here is paired with setEnabled(true) on both the success and error paths, so it is undone
     * once the request ends. login_notify is sent as 1/0, but password_verify, fed from the
     * order-verify switch, is sent as yes/no.
     */
    private void updateSecuritySettings(Preference preference, String otp, boolean loginNotify, boolean passwordVerify) {
        preference.setEnabled(false);
        Map<String, String> params = prefStore.getDefaultParams();
        params.put("otp", otp);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", passwordVerify ? "yes" : "no");
        // Posts to the update-security endpoint. A reply with success true shows nothing. On any
        // failure the widgets keep the new values, and only a toast reports the failure.
        apiClient.post(prefStore.getApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                preference.setEnabled(true);
                try {
                    // A reply that is not JSON, or that lacks success or message, shows the parse
                    // error text instead.
                    JSONObject json = new JSONObject(result);
                    if (!json.getBoolean("success")) {
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException jsonException) {
                    ToastHelper.make(getContext(), jsonException.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String err) {
                preference.setEnabled(true);
                ToastHelper.make(getContext(), err, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    /**
     * Builds one checkbox from a server item. title, enable and summary are required, and a
     * missing one throws JSONException up to buildPreferences. pinVerification and refreshOnChange
     * count as false when absent. The preference key is "custom_set_" + key, while sendSetting and
     * the callbacks get the bare key.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
        String key = obj.getString("key");
        checkBoxPreference.setKey("custom_set_" + key);
        checkBoxPreference.setTitle(obj.getString("title"));
        checkBoxPreference.setEnabled(obj.getBoolean("enable"));
        if (!obj.getString("summary").isEmpty()) {
            checkBoxPreference.setSummary(obj.getString("summary"));
        }
        // Sets the starting checked state from the item's defaultValue.
        applyDefaults(checkBoxPreference, obj);
        boolean pin_verification = obj.has("pinVerification") && obj.getBoolean("pinVerification");
        boolean refresh = obj.has("refreshOnChange") && obj.getBoolean("refreshOnChange");
        checkBoxPreference.setIconSpaceReserved(false);
        // Each click removes any value stored locally under the prefixed key.
        checkBoxPreference.setOnPreferenceClickListener(preference -> {
            prefStore.prefs().edit().remove(checkBoxPreference.getKey()).apply();
            return false;
        });
        checkBoxPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // The checkbox shows the new state at once. A PIN cancel or a server rejection puts it
            // back to the default through applyDefaults.
            checkBoxPreference.setChecked((Boolean) newValue);
            if (pin_verification) {
                // With PIN verification nothing is sent until the dialog calls CheckBoxCallback.
                // Otherwise the request goes out now with an empty PIN.
                new PinDialog(activity).setListener(new CheckBoxCallback(this, checkBoxPreference, key, obj, newValue, refresh, preference)).show();
            } else {
                sendSetting(checkBoxPreference, key, obj, newValue.toString(), "", refresh, null);
            }
            // Returning false keeps the framework from storing the value locally; the value only
            // travels in the request.
            return false;
        });
        category.addPreference(checkBoxPreference);
    }

    private void addDropDownPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        // An item whose items array is empty adds nothing. items itself is required: if it is
        // missing, JSONException is thrown.
        if (obj.getJSONArray("items").length() == 0) {
            return;
        }
        DropDownPreference dropdown = new DropDownPreference(activity);
        String key = obj.getString("key");
        dropdown.setKey("custom_set_" + key);
        dropdown.setTitle(obj.getString("title"));
        dropdown.setDialogTitle(dropdown.getTitle());
        if (!obj.getString("summary").isEmpty()) {
            dropdown.setSummary(obj.getString("summary"));
        }
        dropdown.setEnabled(obj.getBoolean("enable"));
        // Fills entries and values from items and selects defaultValue.
        applyDefaults(dropdown, obj);
        boolean pin_verification = obj.has("pinVerification") && obj.getBoolean("pinVerification");
        boolean refresh = obj.has("refreshOnChange") && obj.getBoolean("refreshOnChange");
        dropdown.setIconSpaceReserved(false);
        dropdown.setOnPreferenceClickListener(preference -> {
            prefStore.prefs().edit().remove(dropdown.getKey()).apply();
            return false;
        });
        dropdown.setOnPreferenceChangeListener((preference, newValue) -> {
            dropdown.setValue(newValue.toString());
            if (pin_verification) {
                new PinDialog(activity).setListener(new DropDownCallback(this, dropdown, key, obj, newValue, refresh, preference)).show();
            } else {
                sendSetting(dropdown, key, obj, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(dropdown);
    }

    /**
     * Follows the same flow as the checkbox builder, but with no items check; the text is sent
     * exactly as entered.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        final EditTextPreference editTextPreference = new EditTextPreference(activity);
        final String key = obj.getString("key");
        editTextPreference.setKey("custom_set_" + key);
        editTextPreference.setTitle(obj.getString("title"));
        editTextPreference.setDialogTitle(obj.getString("title"));
        editTextPreference.setEnabled(obj.getBoolean("enable"));
        if (!obj.getString("summary").isEmpty()) {
            editTextPreference.setSummary(obj.getString("summary"));
        }
        applyDefaults(editTextPreference, obj);
        boolean pin_verification = obj.has("pinVerification") && obj.getBoolean("pinVerification");
        boolean refresh = obj.has("refreshOnChange") && obj.getBoolean("refreshOnChange");
        editTextPreference.setIconSpaceReserved(false);
        editTextPreference.setOnPreferenceClickListener(preference -> {
            prefStore.prefs().edit().remove(editTextPreference.getKey()).apply();
            return false;
        });
        editTextPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // The new text is shown before sending or asking for the PIN. A cancel or a rejection
            // restores defaultValue.
            editTextPreference.setText(newValue.toString());
            if (pin_verification) {
                new PinDialog(activity).setListener(new EditTextCallback(this, editTextPreference, key, obj, newValue, refresh, preference)).show();
            } else {
                sendSetting(editTextPreference, key, obj, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(editTextPreference);
    }

    /**
     * Multi-select variant. Unlike the list and dropdown builders, items may be empty here.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        MultiSelectListPreference multiSelect = new MultiSelectListPreference(activity);
        String key = obj.getString("key");
        multiSelect.setKey("custom_set_" + key);
        multiSelect.setTitle(obj.getString("title"));
        multiSelect.setDialogTitle(multiSelect.getTitle());
        if (!obj.getString("summary").isEmpty()) {
            multiSelect.setSummary(obj.getString("summary"));
        }
        multiSelect.setEnabled(obj.getBoolean("enable"));
        applyDefaults(multiSelect, obj);
        boolean pin_verification = obj.has("pinVerification") && obj.getBoolean("pinVerification");
        boolean refresh = obj.has("refreshOnChange") && obj.getBoolean("refreshOnChange");
        multiSelect.setIconSpaceReserved(false);
        multiSelect.setOnPreferenceClickListener(preference -> {
            prefStore.prefs().edit().remove(multiSelect.getKey()).apply();
            return false;
        });
        multiSelect.setOnPreferenceChangeListener((preference, newValue) -> {
            // newValue is the selected Set<String>. It is copied into an array in the set's
            // iteration order and passed to Strings.join with a comma separator, so the order of
            // the joined values follows the set.
            Set<String> selectedValues = (Set<String>) newValue;
            multiSelect.setValues(selectedValues);
            String[] values = new String[selectedValues.size()];
            int index = 0;
            for (String value : selectedValues) {
                values[index++] = value;
            }
            if (pin_verification) {
                // The PIN path passes the set object itself to MultiSelectCallback, not the joined
                // string.
                new PinDialog(activity).setListener(new MultiSelectCallback(this, multiSelect, key, obj, newValue, refresh, preference)).show();
            } else {
                sendSetting(multiSelect, key, obj, Strings.join(values, ","), "", refresh, null);
            }
            return false;
        });
        category.addPreference(multiSelect);
    }

    /**
     * Same as the dropdown builder but with a plain ListPreference: an empty items array adds
     * nothing.
     */
    private void addListPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        if (obj.getJSONArray("items").length() == 0) {
            return;
        }
        ListPreference listPreference = new ListPreference(activity);
        String key = obj.getString("key");
        listPreference.setKey("custom_set_" + key);
        listPreference.setTitle(obj.getString("title"));
        listPreference.setDialogTitle(listPreference.getTitle());
        if (!obj.getString("summary").isEmpty()) {
            listPreference.setSummary(obj.getString("summary"));
        }
        listPreference.setEnabled(obj.getBoolean("enable"));
        applyDefaults(listPreference, obj);
        boolean pin_verification = obj.has("pinVerification") && obj.getBoolean("pinVerification");
        boolean refresh = obj.has("refreshOnChange") && obj.getBoolean("refreshOnChange");
        listPreference.setIconSpaceReserved(false);
        listPreference.setOnPreferenceClickListener(preference -> {
            prefStore.prefs().edit().remove(listPreference.getKey()).apply();
            return false;
        });
        listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            listPreference.setValue(newValue.toString());
            if (pin_verification) {
                new PinDialog(activity).setListener(new ListPreferenceCallback(this, listPreference, key, obj, newValue, refresh, preference)).show();
            } else {
                sendSetting(listPreference, key, obj, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(listPreference);
    }

    /**
     * Switch variant of the checkbox builder; PIN entry goes through SwitchCallback.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);
        String key = obj.getString("key");
        switchPreference.setKey("custom_set_" + key);
        switchPreference.setTitle(obj.getString("title"));
        switchPreference.setEnabled(obj.getBoolean("enable"));
        if (!obj.getString("summary").isEmpty()) {
            switchPreference.setSummary(obj.getString("summary"));
        }
        applyDefaults(switchPreference, obj);
        boolean pin_verification = obj.has("pinVerification") && obj.getBoolean("pinVerification");
        boolean refresh = obj.has("refreshOnChange") && obj.getBoolean("refreshOnChange");
        switchPreference.setIconSpaceReserved(false);
        switchPreference.setOnPreferenceClickListener(preference -> {
            prefStore.prefs().edit().remove(switchPreference.getKey()).apply();
            return false;
        });
        switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            switchPreference.setChecked((Boolean) newValue);
            if (pin_verification) {
                new PinDialog(activity).setListener(new SwitchCallback(this, switchPreference, key, obj, newValue, refresh, preference)).show();
            } else {
                sendSetting(switchPreference, key, obj, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(switchPreference);
    }

    /**
     * A plain row with no key, so nothing is stored for it. defaultValue holds the address that
     * prefStore.openUrl opens on click.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject obj) throws JSONException {
        Preference urlPreference = new Preference(activity);
        urlPreference.setTitle(obj.getString("title"));
        urlPreference.setEnabled(obj.getBoolean("enable"));
        if (!obj.getString("summary").isEmpty()) {
            urlPreference.setSummary(obj.getString("summary"));
        }
        urlPreference.setIconSpaceReserved(false);
        String url = obj.getString("defaultValue");
        urlPreference.setOnPreferenceClickListener(preference -> {
            prefStore.openUrl(url);
            return false;
        });
        category.addPreference(urlPreference);
    }

    /**
     * Fetches account details and the settings order in one request, showing a loading dialog that
     * cannot be cancelled, then builds the screen. Every outcome ends in buildPreferences. On a
     * failed reply, bad JSON or a network error it builds with whatever account and settingsOrder
     * already hold, so a null account gives the reduced security category.
     */
    private void loadAccountDetails() {
        final LoadingDialog loadingDialog = new LoadingDialog.Builder(getContext()).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> baseParams = prefStore.getDefaultParams();
        // requests[0] asks for account_details, and the settings get action asks for the order;
        // the reply carries them under account_details and settings.
        baseParams.put("requests[0]", "account_details");
        baseParams.put("requests[settings][action]", "get");
        apiClient.post(prefStore.getApiUrl("get"), baseParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        account = Account.fromJson(json.getJSONObject("account_details").getJSONObject("results"));
                        // settingsOrder is replaced only when the settings part is present and
                        // itself reports success. Otherwise the current order, or the default
                        // built in buildPreferences, is kept.
                        if (json.has("settings") && json.getJSONObject("settings").getBoolean("success")) {
                            settingsOrder = json.getJSONObject("settings").getJSONArray("results");
                        }
                        buildPreferences();
                        return;
                    }
                    try {
                        buildPreferences();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    // A JSONException raised by the first buildPreferences call in the success
                    // branch also lands here, so building is tried a second time.
                    try {
                        buildPreferences();
                    } catch (JSONException jsonException) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                try {
                    buildPreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addPinCategory(PreferenceScreen preferenceScreen) {
        buildPinPreferences(preferenceScreen);
    }

    /**
     * Adds the PIN category: a change-PIN entry, two PIN switches and the fingerprint switch.
     */
    private void buildPinPreferences(PreferenceScreen preferenceScreen) {
        PreferenceCategory pref_category = new PreferenceCategory(activity);
        pref_category.setTitle(R.string.pin_and_finger_print);
        pref_category.setIconSpaceReserved(false);
        preferenceScreen.addPreference(pref_category);
        Preference pref_change_pin = new Preference(activity);
        pref_change_pin.setTitle(R.string.change_pin);
        pref_change_pin.setIconSpaceReserved(false);
        pref_change_pin.setOnPreferenceClickListener(preference -> {
            new PinSetupDialog(activity).open();
            return false;
        });
        pref_category.addPreference(pref_change_pin);
        // the screen may be opened directly for changing the PIN
        if (activity.getIntent().hasExtra("action") && activity.getIntent().getStringExtra("action").equals("edit-pin")) {
            new PinSetupDialog(activity).open();
        }
        SwitchPreferenceCompat pref_use_pin_trx = new SwitchPreferenceCompat(activity);
        pref_use_pin_trx.setKey("pref_use_pin_trx");
        pref_use_pin_trx.setTitle(R.string.pin_trx);
        pref_use_pin_trx.setIconSpaceReserved(false);
        pref_use_pin_trx.setSummary(getString(R.string.pin_trx_summary));
        // The switch is not flipped here. The listener returns false and opens a PIN dialog, and
        // the state changes only in onPinToggleResult after the server accepts.
        pref_use_pin_trx.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinDialog(activity).setListener(new PinTrxCallback(this, pref_use_pin_trx)).show();
            return false;
        });
        pref_category.addPreference(pref_use_pin_trx);
        SwitchPreferenceCompat pref_use_pin_app = new SwitchPreferenceCompat(activity);
        pref_use_pin_app.setKey("pref_use_pin_app");
        pref_use_pin_app.setTitle(R.string.pin_app);
        pref_use_pin_app.setIconSpaceReserved(false);
        pref_use_pin_app.setSummary(getString(R.string.pin_app_summary));
        pref_use_pin_app.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinDialog(activity).setListener(new PinAppCallback(this, pref_use_pin_app)).show();
            return false;
        });
        pref_category.addPreference(pref_use_pin_app);
        SwitchPreferenceCompat pref_fingerprint = new SwitchPreferenceCompat(activity);
        pref_fingerprint.setKey("pref_fingerprint");
        pref_fingerprint.setTitle(R.string.finger_print);
        pref_fingerprint.setIconSpaceReserved(false);
        // Starts disabled and is enabled only when the biometric check below succeeds.
        pref_fingerprint.setEnabled(false);
        pref_fingerprint.setSummary(getString(R.string.finger_print_summary));
        pref_category.addPreference(pref_fingerprint);
        // fingerprint can only be enabled when the device supports biometric authentication
        if (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            pref_fingerprint.setEnabled(true);
        } else {
            // Without usable biometrics the switch is forced off and false is stored, which clears
            // any earlier stored true.
            pref_fingerprint.setChecked(false);
            prefStore.prefs().edit().putBoolean(pref_fingerprint.getKey(), false).apply();
        }
        // Toggling only starts a biometric prompt. The state flips in the success callback of
        // authenticateFingerprint.
        pref_fingerprint.setOnPreferenceChangeListener((preference, newValue) -> {
            authenticateFingerprint(pref_fingerprint);
            return false;
        });
    }

    /**
     * Clears the screen, including whatever the XML resource added, and rebuilds it in
     * settingsOrder order. Strings name built-in categories, and JSON objects describe server
     * categories whose items are built by type. Unknown names, unknown item types and other
     * element types add nothing. Each built-in category that is not named is appended at the end,
     * in the order display, pin, print, security.
     */
    public void buildPreferences() throws JSONException {
        if (settingsOrder == null) {
            // With no order at all, the four built-in categories appear in this order.
            settingsOrder = new JSONArray().put("display").put("pin").put("print").put("security");
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.removeAll();
        JSONObject obj;
        ArrayList<String> categories = new ArrayList<>();
        for (int i = 0; i < settingsOrder.length(); i++) {
            // Every string is recorded in categories, even one that matches no case. Listing
            // "_display", for example, builds nothing in the loop and also stops the fallback
            // below from adding display, so an underscore name hides that category.
            if (settingsOrder.get(i) instanceof String) {
                categories.add(settingsOrder.getString(i));
                switch (settingsOrder.getString(i)) {
                    case "display":
                        buildDisplayPreferences(preferenceScreen);
                        break;
                    case "pin":
                        addPinCategory(preferenceScreen);
                        break;
                    case "print":
                        buildPrintPreferences(preferenceScreen);
                        break;
                    case "security":
                        buildSecurityPreferences(preferenceScreen);
                        break;
                }
            } else if (settingsOrder.get(i) instanceof JSONObject) {
                // obj is reused: it first holds the category, then each item in turn.
                obj = settingsOrder.getJSONObject(i);
                PreferenceCategory pref_category = new PreferenceCategory(activity);
                pref_category.setTitle(obj.getString("title"));
                // A disabled category is still added, and its items are still built and added
                // under it.
                pref_category.setEnabled(obj.getBoolean("enable"));
                pref_category.setIconSpaceReserved(false);
                preferenceScreen.addPreference(pref_category);
                JSONArray itemsArray = obj.getJSONArray("items");
                for (int index = 0; index < itemsArray.length(); index++) {
                    obj = itemsArray.getJSONObject(index);
                    switch (obj.getString("type")) {
                        case "checkbox":
                            addCheckBoxPreference(pref_category, obj);
                            break;
                        case "dropDown":
                            addDropDownPreference(pref_category, obj);
                            break;
                        case "editText":
                            addEditTextPreference(pref_category, obj);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(pref_category, obj);
                            break;
                        case "list":
                            addListPreference(pref_category, obj);
                            break;
                        case "switch":
                            addSwitchPreference(pref_category, obj);
                            break;
                        case "url":
                            addUrlPreference(pref_category, obj);
                            break;
                    }
                }
            }
        }
        // Example: the order ["pin", {category}] builds pin and then the server category in the
        // loop, and these checks then append display, print and security.
        if (!categories.contains("display") && !categories.contains("_display")) {
            buildDisplayPreferences(preferenceScreen);
        }
        if (!categories.contains("pin") && !categories.contains("_pin")) {
            addPinCategory(preferenceScreen);
        }
        if (!categories.contains("print") && !categories.contains("_print")) {
            buildPrintPreferences(preferenceScreen);
        }
        if (!categories.contains("security") && !categories.contains("_security")) {
            buildSecurityPreferences(preferenceScreen);
        }
    }

    /**
     * Shared by the header and footer rows through bindSummary.
     */
    Preference.OnPreferenceChangeListener summaryListener = (preference, newValue) -> updateSummary(preference, newValue);

    /**
     * Shows a weak-biometric prompt with a cancel button, with {APP_NAME} in the description
     * replaced by the app name. Errors and failed matches only call super, so the switch and its
     * stored value stay as they were.
     */
    private void authenticateFingerprint(SwitchPreferenceCompat pref_fingerprint) {
        new BiometricPrompt(this, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int finger_print_code, CharSequence err_message) {
                super.onAuthenticationError(finger_print_code, err_message);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
                super.onAuthenticationSucceeded(authResult);
                // Both lines negate isChecked(). The prefs write reads it before setChecked is called, so keep
                // this order.
                prefStore.prefs().edit().putBoolean(pref_fingerprint.getKey(), !pref_fingerprint.isChecked()).apply();
                pref_fingerprint.setChecked(!pref_fingerprint.isChecked());
            }
        }).authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.finger_print)).setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name))).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).setNegativeButtonText(getString(R.string.cancel)).build());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // registerForActivityResult must run while the fragment is being created.
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so registering here
        // satisfies that.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onLogoPicked(uri));
        // buildPreferences clears this XML content again with removeAll.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // An immediate build needs both an order and an account; if either is missing, the server
        // fetch runs first.
        if (settingsOrder != null && account != null) {
            try {
                buildPreferences();
            } catch (JSONException e) {
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                // A malformed server category, such as one missing its title, shows a toast and
                // then leaves the screen through onBackPressed.
                activity.onBackPressed();
            }
        } else {
            loadAccountDetails();
        }
    }

    /**
     * The switch's own key is sent as the setting key, and the value is the opposite of the
     * current state: a checked switch sends "0", an unchecked one "1". obj is null and refresh is
     * false, so the switch is disabled during the request and onPinToggleResult handles the reply
     * instead of sendSetting's default code.
     */
    final void togglePinSetting(SwitchPreferenceCompat switchPreferenceCompat, String pin) {
        String key = switchPreferenceCompat.getKey();
        String newValue = switchPreferenceCompat.isChecked() ? "0" : "1";
        sendSetting(switchPreferenceCompat, key, null, newValue, pin, false, result -> onPinToggleResult(switchPreferenceCompat, result));
    }

    /**
     * Acts only when the reply has success true and a settings part. If settings reports success,
     * the stored value and the switch flip, and a missing or empty message ends without a toast.
     * If settings fails, the switch stays as it is, and an error toast appears only when a message
     * is present. Parse errors are only logged.
     */
    private void onPinToggleResult(SwitchPreferenceCompat switchPreferenceCompat, String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.getBoolean("success") && json.has("settings")) {
                Toast toast;
                if (json.getJSONObject("settings").getBoolean("success")) {
                    // Same order as in authenticateFingerprint: the write reads isChecked() before setChecked is
                    // called.
                    prefStore.prefs().edit().putBoolean(switchPreferenceCompat.getKey(), !switchPreferenceCompat.isChecked()).apply();
                    switchPreferenceCompat.setChecked(!switchPreferenceCompat.isChecked());
                    if (!json.getJSONObject("settings").has("message") || json.getJSONObject("settings").getString("message").isEmpty()) {
                        return;
                    }
                    toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS);
                } else {
                    if (!json.getJSONObject("settings").has("message") || json.getJSONObject("settings").getString("message").isEmpty()) {
                        return;
                    }
                    toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR);
                }
                toast.show();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * key is the bare setting key. With refresh, a loading dialog that cannot be cancelled covers
     * the request. Otherwise setEnabled(false) is called on preference, and setEnabled(true)
     * follows on both success and error.
     */
    final void sendSetting(
            final Preference preference,
            final String key,
            final JSONObject obj,
            final String newValue,
            final String pin_code,
            final boolean refresh,
            final ResultCallback callback) {
        // The dialog is always built but shown only with refresh. Without refresh the preference
        // is disabled instead, and a null preference gets neither.
        final LoadingDialog loadingDialog = new LoadingDialog.Builder(getContext()).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        if (refresh) {
            loadingDialog.show();
        } else if (preference != null) {
            preference.setEnabled(false);
        }
        // pin_code is an empty string when no PIN was asked for. refresh is also passed to the
        // server as 1 or 0.
        Map<String, String> params = prefStore.getDefaultParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", newValue);
        params.put("requests[settings][pin]", pin_code);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");
        // Uses the same get endpoint as loadAccountDetails, with the settings action set to set.
        apiClient.post(prefStore.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // The locally stored "custom_set_" + key entry is removed on both success and
                // error.
                prefStore.prefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }
                // A non-null callback gets the raw reply and replaces all the handling below: no
                // toasts, no default restore and no rebuild.
                if (callback != null) {
                    callback.onResult(result);
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("success")) {
                            if (json.has("settings")) {
                                Toast toast;
                                if (json.getJSONObject("settings").getBoolean("success")) {
                                    if (json.getJSONObject("settings").has("results")) {
                                        // The new order only takes effect at the next
                                        // buildPreferences, which runs right below only when
                                        // refresh is set.
                                        settingsOrder = json.getJSONObject("settings").getJSONArray("results");
                                    }
                                    if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                        toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS);
                                        toast.show();
                                    }
                                } else {
                                    // the server rejected the value, so restore the configured default
                                    if (preference != null) {
                                        // With obj null, as from togglePinSetting, applyDefaults
                                        // does nothing.
                                        applyDefaults(preference, obj);
                                    }
                                    if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                        toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR);
                                        toast.show();
                                    }
                                }
                            }
                            // The rebuild happens whenever the top-level reply succeeds, even if
                            // the settings part failed or is missing.
                            if (refresh) {
                                buildPreferences();
                            }
                        } else {
                            // A failed top-level reply leaves the widget showing the new value;
                            // only the toast reports the failure.
                            ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                    } catch (JSONException jsonException) {
                        ToastHelper.make(getContext(), jsonException.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String err) {
                prefStore.prefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }
                // On a network error the widget also keeps the new value.
                ToastHelper.make(getContext(), err, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    /**
     * Puts a preference back to the state a server item describes. It is used at build time, after
     * a PIN cancel and after a rejected value. A null obj does nothing, and types other than those
     * tested keep their state.
     */
    final void applyDefaults(Preference preference, JSONObject obj) throws JSONException {
        if (obj != null) {
            // DropDownPreference is tested before ListPreference because it extends it. Both of
            // these branches fill entries and values from the items' label and value and do not
            // return, so control reaches the setValue with defaultValue after the chain. Empty
            // items return before that and leave the value untouched.
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropDownPreference = (DropDownPreference) preference;
                JSONArray jSONArray = obj.getJSONArray("items");
                if (jSONArray.length() == 0) {
                    return;
                }
                String[] entries = new String[jSONArray.length()];
                String[] values = new String[jSONArray.length()];
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject itemObj = jSONArray.getJSONObject(i);
                    entries[i] = itemObj.getString("label");
                    values[i] = itemObj.getString("value");
                }
                dropDownPreference.setEntries(entries);
                dropDownPreference.setEntryValues(values);
            } else if (preference instanceof SwitchPreference) {
                ((SwitchPreference) preference).setDefaultValue(obj.getBoolean("defaultValue"));
                ((SwitchPreference) preference).setChecked(obj.getBoolean("defaultValue"));
                return;
            } else if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setDefaultValue(obj.getBoolean("defaultValue"));
                ((CheckBoxPreference) preference).setChecked(obj.getBoolean("defaultValue"));
                return;
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                JSONArray jSONArray2 = obj.getJSONArray("items");
                if (jSONArray2.length() <= 0) {
                    return;
                }
                String[] entries2 = new String[jSONArray2.length()];
                String[] values2 = new String[jSONArray2.length()];
                for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                    JSONObject itemObj2 = jSONArray2.getJSONObject(i2);
                    entries2[i2] = itemObj2.getString("label");
                    values2[i2] = itemObj2.getString("value");
                }
                listPreference.setEntries(entries2);
                listPreference.setEntryValues(values2);
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                JSONArray jSONArray3 = obj.getJSONArray("items");
                // defaultValue is split on commas into the selected set: "a,b" gives {"a","b"},
                // and an empty string gives a set holding one empty string. Unlike the list
                // branches, empty items do not cause an early return here.
                HashSet<String> hashSet = new HashSet<>(Arrays.asList(obj.getString("defaultValue").split(",")));
                String[] entries3 = new String[jSONArray3.length()];
                String[] values3 = new String[jSONArray3.length()];
                for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                    JSONObject itemObj3 = jSONArray3.getJSONObject(i3);
                    entries3[i3] = itemObj3.getString("label");
                    values3[i3] = itemObj3.getString("value");
                }
                multiSelectListPreference.setEntries(entries3);
                multiSelectListPreference.setEntryValues(values3);
                multiSelectListPreference.setValues(hashSet);
                return;
            } else if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText(obj.getString("defaultValue"));
                return;
            } else {
                return;
            }
            ((ListPreference) preference).setValue(obj.getString("defaultValue"));
        }
    }

    /**
     * The listener is called once by hand with the value stored in the default shared preferences,
     * or an empty string if there is none, so the summary is filled before any change.
     */
    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    private String encodeLogo(Bitmap logo) {
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line
        // breaks into the output, and the stored string keeps them.
        logo.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
        return Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Lets a caller of sendSetting take the raw reply instead of the default handling;
     * togglePinSetting uses it.
     */
    interface ResultCallback {
        void onResult(String s);
    }
}
