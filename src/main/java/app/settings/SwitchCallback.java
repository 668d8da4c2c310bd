package app.settings;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.order.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a switch change until a PIN is entered. switchPreference is the preference sent to
 * sendSetting, key the bare setting key, and preference the one from the change listener.
 */
class SwitchCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final SwitchPreference switchPreference;
    final String key;
    final JSONObject obj;
    final Object newValue;
    final boolean refresh;
    final Preference preference;

    SwitchCallback(
            SettingsFragment fragment,
            SwitchPreference switchPreference,
            String key,
            JSONObject obj,
            Object newValue,
            boolean refresh,
            Preference preference) {
        this.fragment = fragment;
        this.switchPreference = switchPreference;
        this.key = key;
        this.obj = obj;
        this.newValue = newValue;
        this.refresh = refresh;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        // Cancelling sends nothing and resets the switch to its configured default, not to the
        // state held before the change.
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
        fragment.sendSetting(switchPreference, key, obj, newValue.toString(), pin, refresh, null);
    }
}
