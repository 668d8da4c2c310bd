// Part of the API stand-in (see ApiServer): registration with a verification code, and password recovery.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * /register-terms gives the reCAPTCHA site key of data.register (empty: no captcha; set: the first
 * /pre-register and /register must carry a token).
 * /pre-register without code makes a 5-digit code for the e-mail or phone, keeps it with a token
 * and logs it (the WhatsApp and e-mail senders are devices the stand-in lacks); with code it
 * checks it and answers a verification token. /register creates an account when the username is
 * free and each given verification token belongs to its contact. /forgot-password finds an account
 * by username, e-mail or phone.
 */
final class RegisterApi
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private RegisterApi()
    {
    }

    static void register(ApiServer server)
    {
        server.endpoint("register-terms", request -> new JSONObject().put("success", true)
                .put("recaptcha_key", server.data.getJSONObject("register").optString("recaptcha_key")));
        server.endpoint("pre-register", request -> preRegister(server.data, request));
        server.endpoint("register", request -> createAccount(server.data, request));
        server.endpoint("forgot-password", request -> forgotPassword(server.data, request));
    }

    private static JSONObject preRegister(JSONObject data, ApiServer.Request request) throws JSONException
    {
        String type = request.params.containsKey("phone") ? "phone" : "email";
        String contact = type.equals("phone") ? normalizePhone(request.get("phone")) : request.get("email").trim().toLowerCase();
        if (type.equals("phone") ? contact.length() < 9 : !contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ApiServer.failure(type.equals("phone") ? "Nomor WhatsApp tidak valid." : "Alamat e-mail tidak valid.");
        }
        JSONObject pending = section(data, "pending");
        if (request.get("code").isEmpty()) {
            if (!captchaPassed(data, request)) {
                return ApiServer.failure("Verifikasi reCAPTCHA gagal.");
            }
            String code = String.format("%05d", RANDOM.nextInt(100000));
            String token = newToken();
            pending.put(type + ":" + contact, new JSONObject().put("code", code).put("token", token));
            System.out.println("[api] verification code for " + contact + ": " + code);
            return ApiServer.results(new JSONObject().put(type, contact).put("token", token));
        }
        JSONObject asked = pending.optJSONObject(type + ":" + contact);
        if (asked == null || !asked.getString("token").equals(request.get("token"))
                || !asked.getString("code").equals(request.get("code"))) {
            return ApiServer.failure("Kode verifikasi salah.");
        }
        pending.remove(type + ":" + contact);
        String verification = newToken();
        section(data, "verified").put(type + ":" + contact, verification);
        return ApiServer.results(new JSONObject().put(type, contact).put("token", verification));
    }

    private static JSONObject createAccount(JSONObject data, ApiServer.Request request) throws JSONException
    {
        String username = request.get("username");
        String email = request.get("email").trim().toLowerCase();
        String phone = normalizePhone(request.get("phone"));
        if (username.isEmpty() || request.get("password").isEmpty()) {
            return ApiServer.failure("Nama pengguna dan kata sandi wajib diisi.");
        }
        if (!captchaPassed(data, request)) {
            return ApiServer.failure("Verifikasi reCAPTCHA gagal.");
        }
        if (findAccount(data, username) != null) {
            return ApiServer.failure("Nama pengguna " + username + " sudah digunakan.");
        }
        JSONObject verified = section(data, "verified");
        String emailToken = request.get("email_token");
        String phoneToken = request.get("phone_token");
        if (emailToken.isEmpty() && phoneToken.isEmpty()) {
            return ApiServer.failure("Verifikasi nomor WhatsApp atau e-mail Anda terlebih dahulu.");
        }
        if (!emailToken.isEmpty() && !emailToken.equals(verified.optString("email:" + email))) {
            return ApiServer.failure("E-mail " + email + " belum diverifikasi.");
        }
        if (!phoneToken.isEmpty() && !phoneToken.equals(verified.optString("phone:" + phone))) {
            return ApiServer.failure("Nomor " + phone + " belum diverifikasi.");
        }
        data.getJSONArray("accounts").put(new JSONObject()
                .put("username", username)
                .put("password", request.get("password"))
                .put("pin", request.get("pin"))
                .put("token", newToken())
                .put("name", username)
                .put("email", email)
                .put("phone", phone)
                .put("address", request.get("address"))
                .put("ref", request.get("ref"))
                .put("balance", 0));
        return new JSONObject().put("success", true).put("message", "Pendaftaran berhasil.");
    }

    private static JSONObject forgotPassword(JSONObject data, ApiServer.Request request) throws JSONException
    {
        String user = request.get("user").trim();
        JSONObject account = findAccount(data, user);
        if (account == null) {
            account = findAccount(data, normalizePhone(user));
        }
        if (account == null) {
            return ApiServer.failure("Akun " + user + " tidak ditemukan.");
        }
        System.out.println("[api] password reset link for " + account.getString("username") + " sent to " + account.getString("email"));
        return new JSONObject().put("success", true)
                .put("message", "Tautan atur ulang kata sandi telah dikirim ke " + account.getString("email") + ".");
    }

    /** The account whose username, e-mail or phone is the given value, or null. */
    private static JSONObject findAccount(JSONObject data, String user) throws JSONException
    {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equalsIgnoreCase(user) || account.optString("email").equalsIgnoreCase(user)
                    || (!user.isEmpty() && account.optString("phone").equals(user))) {
                return account;
            }
        }
        return null;
    }

    /** With a site key set, the request must carry a reCAPTCHA token (its content is not checked). */
    private static boolean captchaPassed(JSONObject data, ApiServer.Request request) throws JSONException
    {
        return data.getJSONObject("register").optString("recaptcha_key").isEmpty() || !request.get("token").isEmpty();
    }

    /** The object data.register[name], made when missing. */
    private static JSONObject section(JSONObject data, String name) throws JSONException
    {
        JSONObject register = data.getJSONObject("register");
        if (!register.has(name)) {
            register.put(name, new JSONObject());
        }
        return register.getJSONObject(name);
    }

    /** Digits only, 62… written as 0…: "+62 812-3456" becomes "08123456". */
    private static String normalizePhone(String phone)
    {
        String digits = phone.replaceAll("\\D", "");
        return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
    }

    private static String newToken()
    {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }
}
