/*
 * Waits for the PIN that confirms flipping a PIN switch. Cancelling only closes the dialog, and
 * the switch stays as it was because its change listener returned false. A PIN hands the switch to
 * togglePinSetting.
 */
package app.settings;

import androidx.preference.SwitchPreferenceCompat;

import app.order.PinDialog;

class PinAppCallback implements PinDialog.PinListener {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat switchPreferenceCompat;

    PinAppCallback(SettingsFragment fragment, SwitchPreferenceCompat switchPreferenceCompat) {
        this.fragment = fragment;
        this.switchPreferenceCompat = switchPreferenceCompat;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        dialog.dismiss();
        fragment.togglePinSetting(switchPreferenceCompat, pin);
    }
}
