package app.settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.order.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a checkbox change until a PIN is entered. key is the preference sent to sendSetting, key2
 * the bare setting key, and key3 the preference from the change listener.
 */
class SettingsFragment$CheckBoxCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final CheckBoxPreference key;
    final String key2;
    final JSONObject obj;
    final Object newValue;
    final boolean refresh;
    final Preference key3;

    SettingsFragment$CheckBoxCallback(
            SettingsFragment fragment,
            CheckBoxPreference key,
            String key2,
            JSONObject obj,
            Object newValue,
            boolean refresh,
            Preference key3) {
        this.fragment = fragment;
        this.key = key;
        this.key2 = key2;
        this.obj = obj;
        this.newValue = newValue;
        this.refresh = refresh;
        this.key3 = key3;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        // Cancelling sends nothing and resets the checkbox to its configured default, not to the
        // state held before the change.
        try {
            fragment.applyDefaults(key3, obj);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        // The dialog closes before the request, which carries the entered PIN.
        dialog.dismiss();
        fragment.sendSetting(key, key2, obj, newValue.toString(), pin, refresh, null);
    }
}
