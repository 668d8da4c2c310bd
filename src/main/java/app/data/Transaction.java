package app.data;

import org.json.JSONObject;

/**
 * A transaction of the signed-in account as the API lists it: the voucher bought, the customer id
 * or phone it went to, its price, date and status. Status codes: wp waiting for payment, ip in
 * process, ok success, gl failed, cl cancelled.
 */
public class Transaction
{
    private final int id;
    private final int voucherId;
    private final String voucherNominal;
    private final String customerId;
    private final String phoneNumber;
    private final String price;
    private final String date;
    private final String statusCode;
    private final String status;

    public Transaction(JSONObject json)
    {
        id = json.optInt("id");
        voucherId = json.optInt("voucher_id");
        voucherNominal = json.optString("voucher");
        customerId = json.optString("customer_id");
        phoneNumber = json.optString("phone");
        price = json.optString("price_str");
        date = json.optString("date");
        statusCode = json.optString("status");
        status = json.optString("status_str");
    }

    public int getId()
    {
        return id;
    }

    public int getVoucherId()
    {
        return voucherId;
    }

    public String getVoucherNominal()
    {
        return voucherNominal;
    }

    public String getCustomerId()
    {
        return customerId;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getPrice()
    {
        return price;
    }

    public String getDate()
    {
        return date;
    }

    /** The status as the API words it for the customer. */
    public String getStatus()
    {
        return status;
    }

    public boolean isPending()
    {
        return statusCode.equals("wp");
    }

    public boolean isProcessing()
    {
        return statusCode.equals("ip");
    }

    public boolean isSuccess()
    {
        return statusCode.equals("ok");
    }

    public boolean isFailed()
    {
        return statusCode.equals("gl");
    }

    public boolean isCancelled()
    {
        return statusCode.equals("cl");
    }
}
