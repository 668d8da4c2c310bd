package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.text.HtmlCompat;

import com.kimnoon.cell.R;

import app.data.SessionStore;

/**
 * The privacy policy: the app config's "privacy_policy" text (HTML), else the built-in one, with
 * decline and accept buttons.
 */
public class PrivacyPolicyDialog extends AppCompatDialog {
    public interface Listener {
        void onAccept();

        void onDecline();
    }

    private Listener listener;

    public PrivacyPolicyDialog(Activity activity, boolean cancelable) {
        super(activity);
        View view = View.inflate(activity, R.layout.text_dialog, null);
        view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.privacy_policy_title);
        String text = SessionStore.getInstance(activity).getString("privacy_policy", activity.getString(R.string.privacy_policy_text));
        ((TextView) view.findViewById(R.id.content)).setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        TextView decline = view.findViewById(R.id.negative);
        decline.setText(R.string.decline);
        decline.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onDecline();
        });
        TextView accept = view.findViewById(R.id.positive);
        accept.setText(R.string.accept);
        accept.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onAccept();
        });
        setCancelable(cancelable);
        setContentView(view);
    }

    public PrivacyPolicyDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
