package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.text.HtmlCompat;

import com.kimnoon.cell.R;

import app.data.SessionStore;

/**
 * The terms of service: the app config's "tos" text (HTML), else the built-in one, with decline
 * and accept buttons. The progress row shows until the screen hides it.
 */
public class TosDialog extends AppCompatDialog {
    public interface Listener {
        void onAccept();

        void onDecline();
    }

    private final View view;
    private Listener listener;

    public TosDialog(Activity activity, boolean cancelable) {
        this(activity, cancelable, R.string.tos_title, "tos", R.string.tos_text);
    }

    /** A policy dialog with its title and the app config's key and built-in text. */
    protected TosDialog(Activity activity, boolean cancelable, int title, String key, int builtInText) {
        super(activity);
        view = View.inflate(activity, R.layout.text_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        String text = SessionStore.getInstance(activity).getString(key, activity.getString(builtInText));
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

    public TosDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public View getView() {
        return view;
    }
}
