package dialogs;

import android.app.Activity;
import android.view.View;

import com.kimnoon.cell.R;

/**
 * The privacy policy: the app config's "privacy_policy" text (HTML), else the built-in one, with
 * decline and accept buttons.
 */
public class PrivacyPolicyDialog extends TosDialog {
    public PrivacyPolicyDialog(Activity activity, boolean cancelable) {
        super(activity, cancelable, R.string.privacy_policy_title, "privacy_policy", R.string.privacy_policy_text);
        getView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }
}
