package dialogs;

import android.app.Activity;

import com.kimnoon.cell.R;

/**
 * The frequently asked questions: the app config's "faq" text (HTML), else the built-in one, with
 * cancel and confirm buttons. Cancelling (button, back or outside) calls onCancel.
 */
public class InfoDialog extends HelpDialog {
    public InfoDialog(Activity activity, boolean cancelable) {
        super(activity, cancelable, R.string.status_faq, "faq", R.string.faq_text);
    }
}
