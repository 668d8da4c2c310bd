package app.settings;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import app.order.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a multi-select change until a PIN is entered. multiSelect is the preference sent to
 * sendSetting, newValue the selected set, key the bare setting key, and preference the one from the
 * change listener.
 */
class MultiSelectCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final MultiSelectListPreference multiSelect;
    final String key;
    final JSONObject obj;
    final Object newValue;
    final boolean refresh;
    final Preference preference;

    MultiSelectCallback(
            SettingsFragment fragment,
            MultiSelectListPreference multiSelect,
            String key,
            JSONObject obj,
            Object newValue,
            boolean refresh,
            Preference preference) {
        this.fragment = fragment;
        this.multiSelect = multiSelect;
        this.key = key;
        this.obj = obj;
        this.newValue = newValue;
        this.refresh = refresh;
        this.preference = preference;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        // Cancelling sends nothing and resets the selection to its configured default, not to the
        // one held before.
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
        fragment.sendSetting(multiSelect, key, obj, newValue.toString(), pin, refresh, null);
    }
}
