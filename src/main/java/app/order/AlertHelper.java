package app.order;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.kimnoon.cell.R;

/**
 * Shows a message in a dialog. With finishActivity set, closing it also closes the screen.
 */
public class AlertHelper
{
    public static AlertDialog show(Context context, String message, boolean finishActivity)
    {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        if (finishActivity && context instanceof Activity) {
            dialog.setOnDismissListener(d -> ((Activity) context).finish());
        }
        dialog.show();
        return dialog;
    }
}
