package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.kimnoon.cell.R;

/**
 * A dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog
{
    private final AlertDialog dialog;

    private LoadingDialog(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    public static class Builder
    {
        final Context context;
        String message;
        boolean cancelable = true;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build()
        {
            View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
            ((TextView) view.findViewById(R.id.message)).setText(message != null ? message : context.getString(R.string.please_wait_));
            return new LoadingDialog(new AlertDialog.Builder(context).setView(view).setCancelable(cancelable).create());
        }
    }
}
