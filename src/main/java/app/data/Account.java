package app.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account as the API's account_details section returns it, with its security
 * settings.
 */
public class Account
{
    private final Security security;

    private Account(Security security)
    {
        this.security = security;
    }

    /** Reads the "security" object: otp (email, sms or none), login_notify and password_verify. */
    public static Account fromJson(JSONObject json) throws JSONException
    {
        JSONObject security = json.getJSONObject("security");
        return new Account(new Security(security.optString("otp", ""),
                security.optBoolean("login_notify", false), security.optBoolean("password_verify", false)));
    }

    public Security getSecurity()
    {
        return security;
    }

    /** Where OTP codes go, whether a sign-in is notified and whether an order asks the password. */
    public static class Security
    {
        private final String otpMethod;
        private final boolean loginNotify;
        private final boolean orderVerify;

        Security(String otpMethod, boolean loginNotify, boolean orderVerify)
        {
            this.otpMethod = otpMethod;
            this.loginNotify = loginNotify;
            this.orderVerify = orderVerify;
        }

        public String getOtpMethod()
        {
            return otpMethod;
        }

        public boolean isLoginNotify()
        {
            return loginNotify;
        }

        public boolean isOrderVerify()
        {
            return orderVerify;
        }
    }
}
