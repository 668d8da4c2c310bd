package app.order;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

/**
 * An AlertDialog builder whose dialogs sit at the bottom of the screen, across its width.
 */
public class BottomDialogBuilder extends AlertDialog.Builder
{
    public BottomDialogBuilder(Context context)
    {
        super(context);
    }

    /** The same as setView: the dialog's content. */
    public BottomDialogBuilder setContentView(View view)
    {
        setView(view);
        return this;
    }

    @Override
    public AlertDialog create()
    {
        AlertDialog dialog = super.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
