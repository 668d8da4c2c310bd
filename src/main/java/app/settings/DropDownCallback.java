package app.settings;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import app.order.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a dropdown change until a PIN is entered. dropdown is the preference sent to sendSetting,
 * key the bare setting key, and preference the one from the change listener.
 */
class DropDownCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final DropDownPreference dropdown;
    final String key;
    final JSONObject obj;
    final Object newValue;
    final boolean refresh;
    final Preference preference;

    DropDownCallback(
            SettingsFragment fragment,
            DropDownPreference dropdown,
            String key,
            JSONObject obj,
            Object newValue,
            boolean refresh,
            Preference preference) {
        this.fragment = fragment;
        this.dropdown = dropdown;
        this.key = key;
        this.obj = obj;
        this.newValue = newValue;
        this.refresh = refresh;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        // Cancelling sends nothing and resets the item to its configured default, not to the value
        // held before the change.
        try {
            fragment.applyDefaults(preference, obj);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        // The dialog closes before the request, which carries the entered PIN.
        dialog.dismiss();
        fragment.sendSetting(dropdown, key, obj, newValue.toString(), pin, refresh, null);
    }
}
