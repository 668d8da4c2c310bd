package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.text.HtmlCompat;

import com.kimnoon.cell.R;

import app.data.SessionStore;

/**
 * The helpline: the app config's "helpline" text (HTML), else the built-in one, with cancel and
 * confirm buttons. Cancelling (button, back or outside) calls onCancel.
 */
public class HelpDialog extends AppCompatDialog {
    public interface Listener {
        void onCancel();

        void onConfirm();
    }

    private Listener listener;

    public HelpDialog(Activity activity, boolean cancelable) {
        this(activity, cancelable, R.string.tel_helpline, "helpline", R.string.helpline_text);
    }

    /** A text dialog with its title and the app config's key and built-in text. */
    protected HelpDialog(Activity activity, boolean cancelable, int title, String key, int builtInText) {
        super(activity);
        View view = View.inflate(activity, R.layout.text_dialog, null);
        view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        String text = SessionStore.getInstance(activity).getString(key, activity.getString(builtInText));
        ((TextView) view.findViewById(R.id.content)).setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        TextView cancel = view.findViewById(R.id.negative);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> cancel());
        TextView confirm = view.findViewById(R.id.positive);
        confirm.setText(R.string.understood);
        confirm.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onConfirm();
        });
        setOnCancelListener(d -> {
            if (listener != null) listener.onCancel();
        });
        setCancelable(cancelable);
        setContentView(view);
    }

    public HelpDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
