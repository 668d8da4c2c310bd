/*
 * Defers a checkbox setting change until the PIN dialog answers. The fragment's change listener
 * builds this object with everything sendSetting needs, and the dialog then calls onCancel or
 * onPinEntered. Cancelling restores the server item's default, and a PIN sends the change together
 * with that PIN.
 */
package app.settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.order.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a checkbox change until a PIN is entered. checkBoxPreference is the preference sent to
 * sendSetting, key the bare setting key, and preference the one from the change listener.
 */
class CheckBoxCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final CheckBoxPreference checkBoxPreference;
    final String key;
    final JSONObject obj;
    final Object newValue;
    final boolean refresh;
    final Preference preference;

    CheckBoxCallback(
            SettingsFragment fragment,
            CheckBoxPreference checkBoxPreference,
            String key,
            JSONObject obj,
            Object newValue,
            boolean refresh,
            Preference preference) {
        this.fragment = fragment;
        this.checkBoxPreference = checkBoxPreference;
        this.key = key;
        this.obj = obj;
        this.newValue = newValue;
        this.refresh = refresh;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        try {
            // The listener has already shown the new state, so this resets the checkbox to obj's
            // defaultValue, and an unsent change does not stay on screen.
            fragment.applyDefaults(preference, obj);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        dialog.dismiss();
        // The callback argument is null, so sendSetting runs its own reply handling: toasts,
        // restoring the default on rejection, and the optional rebuild.
        fragment.sendSetting(checkBoxPreference, key, obj, newValue.toString(), pin, refresh, null);
    }
}
