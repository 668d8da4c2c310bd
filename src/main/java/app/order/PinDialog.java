package app.order;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.kimnoon.cell.R;
import com.mukesh.OtpView;

/**
 * Asks for the account's PIN on the pin_view sheet. The listener gets the PIN once all its digits
 * are in, or the cancel; either way it closes the dialog itself.
 */
public class PinDialog
{
    public interface PinListener
    {
        void onCancel(PinDialog dialog);

        void onPinEntered(PinDialog dialog, String pin);
    }

    public static final int PIN_LENGTH = 6;

    private final BottomSheetDialog dialog;
    private final OtpView otpView;
    private PinListener listener;

    public PinDialog(Context context)
    {
        dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.pin_view, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.enter_pin);
        otpView = setUpPinField(view);
        otpView.setOtpCompletionListener(pin -> {
            if (listener != null) listener.onPinEntered(this, pin);
        });
        view.findViewById(R.id.cancel).setOnClickListener(v -> {
            if (listener != null) listener.onCancel(this);
            else dismiss();
        });
        dialog.setCancelable(false);
        dialog.setContentView(view);
    }

    /** The masked PIN field of a pin_view, whose mask button shows and hides the digits. */
    static OtpView setUpPinField(View view)
    {
        OtpView otpView = view.findViewById(R.id.otp_view);
        otpView.setItemCount(PIN_LENGTH);
        MaterialButton maskButton = view.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> {
            boolean masked = otpView.getTransformationMethod() != null;
            otpView.setMaskingChar(masked ? null : "●");
            maskButton.setText(masked ? R.string.hide : R.string.show);
        });
        return otpView;
    }

    public PinDialog setListener(PinListener listener)
    {
        this.listener = listener;
        return this;
    }

    public void show()
    {
        dialog.show();
        otpView.requestFocus();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
