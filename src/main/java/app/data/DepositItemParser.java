/*
 * Builds a deposit-history row from one JSON object in a single pass. parse reads each field, puts
 * "Rp" before the amount grouped by SessionStore.formatNumber, and turns the raw status into a
 * localized label through statusLabel. The raw code is kept beside the label so the is* checks
 * compare codes, not the shown words, which change with the language. Fields are set once in parse
 * and only read afterwards.
 */
package app.data;

import android.content.Context;

import com.kimnoon.cell.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the deposit history, read from the API's deposit_history results: the amount in
 * rupiah, the payment's name, the status shown in words and the date.
 */
public class DepositItemParser
{
    /**
     * The five codes statusLabel and the is* checks match on; any other code gets no label of its
     * own and makes every is* check false.
     */
    public static final String PENDING = "pending";
    public static final String PROCESSING = "processing";
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String CANCELLED = "cancelled";

    private int id;
    private String amount;
    private String paymentMethod;
    private String statusCode;
    private String status;
    private String date;

    /**
     * A missing or mistyped id, amount, payment, status or date throws JSONException, so no
     * half-filled item is returned. Example: amount 1500000 becomes "Rp1.500.000".
     */
    public static DepositItemParser parse(Context context, JSONObject json) throws JSONException
    {
        DepositItemParser item = new DepositItemParser();
        item.id = json.getInt("id");
        item.amount = "Rp" + SessionStore.getInstance(context).formatNumber(json.getLong("amount"));
        item.paymentMethod = json.getString("payment");
        item.statusCode = json.getString("status");
        item.status = statusLabel(context, item.statusCode);
        item.date = json.getString("date");
        return item;
    }

    /** The status in words; a status the app doesn't know is shown as it came. */
    private static String statusLabel(Context context, String code)
    {
        // Example: an unlisted code such as "refunded" falls to default and is shown as
        // "refunded".
        switch (code) {
            case PENDING:
                return context.getString(R.string.deposit_status_pending);
            case PROCESSING:
                return context.getString(R.string.deposit_status_processing);
            case SUCCESS:
                return context.getString(R.string.deposit_status_success);
            case FAILED:
                return context.getString(R.string.deposit_status_failed);
            case CANCELLED:
                return context.getString(R.string.deposit_status_cancelled);
            default:
                return code;
        }
    }

    public int getId()
    {
        return id;
    }

    public String getAmount()
    {
        return amount;
    }

    public String getPaymentMethod()
    {
        return paymentMethod;
    }

    public String getStatus()
    {
        return status;
    }

    public String getDate()
    {
        return date;
    }

    /**
     * Calling equals on the constant keeps the check false rather than throwing if statusCode were
     * null.
     */
    public boolean isPending()
    {
        return PENDING.equals(statusCode);
    }

    public boolean isProcessing()
    {
        return PROCESSING.equals(statusCode);
    }

    public boolean isSuccess()
    {
        return SUCCESS.equals(statusCode);
    }

    public boolean isFailed()
    {
        return FAILED.equals(statusCode);
    }

    public boolean isCancelled()
    {
        return CANCELLED.equals(statusCode);
    }
}
