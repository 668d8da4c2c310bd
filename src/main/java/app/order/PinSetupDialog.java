/*
 * Runs a three-step PIN change driven by the completion listener of one shared PIN field, with
 * currentPin and newPin recording how far the user has got and the title naming the entry expected
 * next. The repeat entry, when it matches, calls send, which locks the field while the request
 * runs. A success dismisses the sheet with a toast; a refusal, an unreadable reply or a network
 * error calls restart with its message.
 */
package app.order;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.kimnoon.cell.R;
import com.mukesh.OtpView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.data.SessionStore;
import app.util.ApiClient;
import app.util.ToastHelper;

/**
 * Changes the account's PIN on the pin_view sheet: the current PIN, then the new one twice. The
 * change goes through the settings call (key "pin", value the new PIN, pin the current one); a
 * mismatch or a refusal is shown on the sheet and the steps start again.
 */
public class PinSetupDialog
{
    private final Context context;
    private final SessionStore store;
    private final BottomSheetDialog dialog;
    private final TextView title;
    private final Chip error;
    private final OtpView otpView;
    /**
     * Both fields are null at the first step; each is filled as its step completes, and restart
     * clears both.
     */
    private String currentPin;
    private String newPin;

    public PinSetupDialog(Context context)
    {
        this.context = context;
        store = SessionStore.getInstance(context);
        dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.pin_view, null);
        title = view.findViewById(R.id.title);
        error = view.findViewById(R.id.error);
        otpView = PinDialog.setUpPinField(view);
        otpView.setOtpCompletionListener(this::onPinEntered);
        view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setCancelable(false);
        dialog.setContentView(view);
    }

    public void open()
    {
        // Resetting before showing clears steps left from an earlier opening of the same dialog.
        restart(null);
        dialog.show();
        otpView.requestFocus();
    }

    /** Back to the first step; a non-null problem is shown. */
    private void restart(String problem)
    {
        currentPin = null;
        newPin = null;
        title.setText(R.string.enter_current_pin);
        showError(problem);
    }

    private void showError(String problem)
    {
        error.setText(problem);
        error.setVisibility(problem != null ? View.VISIBLE : View.GONE);
    }

    private void onPinEntered(String pin)
    {
        // The completion listener runs inside the text change: clear the field after it.
        otpView.post(() -> otpView.setText(""));
        // Example: entering 111111, 222222, 222222 fills currentPin, then newPin, and the third
        // entry matches and sends; a third entry of 333333 clears only newPin, so the current PIN
        // is kept and the new one is typed twice again.
        if (currentPin == null) {
            currentPin = pin;
            title.setText(R.string.enter_new_pin);
            showError(null);
        } else if (newPin == null) {
            newPin = pin;
            title.setText(R.string.repeat_new_pin);
        } else if (!newPin.equals(pin)) {
            newPin = null;
            title.setText(R.string.enter_new_pin);
            showError(context.getString(R.string.pin_mismatch));
        } else {
            send(currentPin, newPin);
        }
    }

    private void send(String oldPin, String pin)
    {
        title.setText(R.string.please_wait_);
        // Blocks further entries while the request is pending; both callbacks enable the field
        // again before handling the reply.
        otpView.setEnabled(false);
        Map<String, String> params = store.getDefaultParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "pin");
        params.put("requests[settings][value]", pin);
        params.put("requests[settings][pin]", oldPin);
        params.put("requests[settings][refresh]", "0");
        new ApiClient(context).post(store.getApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                otpView.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    // The outer success flag decides where to read the result: when true, the
                    // settings section carries the change's own success and message; when false,
                    // the outer object's message is shown. A missing key throws and reaches the
                    // catch.
                    JSONObject result = json.getBoolean("success") ? json.getJSONObject("settings") : json;
                    if (result.getBoolean("success")) {
                        dialog.dismiss();
                        ToastHelper.make(context, result.getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                    } else {
                        // A refusal goes back to the first step, so the current PIN has to be
                        // entered again as well.
                        restart(result.getString("message"));
                    }
                } catch (JSONException e) {
                    restart(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                otpView.setEnabled(true);
                restart(errorMessage);
            }
        });
    }
}
