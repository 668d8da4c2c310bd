/*
 * Defers a text setting change until the PIN dialog answers. The fragment's change listener builds
 * this object with everything sendSetting needs, and the dialog then calls onCancel or
 * onPinEntered. Cancelling restores the server item's default text, and a PIN sends the entered
 * text with that PIN.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.order.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a text change until a PIN is entered. editTextPreference is the preference sent to
 * sendSetting, key the bare setting key, and preference the one from the change listener.
 */
class EditTextCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final EditTextPreference editTextPreference;
    final String key;
    final JSONObject obj;
    final Object newValue;
    final boolean refresh;
    final Preference preference;

    EditTextCallback(
            SettingsFragment fragment,
            EditTextPreference editTextPreference,
            String key,
            JSONObject obj,
            Object newValue,
            boolean refresh,
            Preference preference) {
        this.fragment = fragment;
        this.editTextPreference = editTextPreference;
        this.key = key;
        this.obj = obj;
        this.newValue = newValue;
        this.refresh = refresh;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        try {
            // The listener has already set the new text, so this puts the item's defaultValue back
            // and the unsent text does not stay visible.
            fragment.applyDefaults(preference, obj);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        dialog.dismiss();
        // For text, newValue.toString() is the entered string itself. A null callback leaves reply
        // handling to sendSetting.
        fragment.sendSetting(editTextPreference, key, obj, newValue.toString(), pin, refresh, null);
    }
}
