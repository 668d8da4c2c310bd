// Part of the API stand-in (see ApiServer): the account's details, its settings and its security.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Serves the sections "account_details" and "settings" of /get and the endpoint
 * /update-security. The settings order is the built-in names of "settings_order" followed by the
 * categories of "settings_categories" (data.json); each item's defaultValue is the value the
 * account has stored, and an item with "requires" is enabled only while that switch is on. The
 * account keeps its values under "settings" and its security under "security".
 */
public class SettingsApi
{
    private static final List<String> PIN_KEYS = Arrays.asList("pin", "pref_use_pin_trx", "pref_use_pin_app");

    static void register(ApiServer server)
    {
        server.section("account_details", (request, args) -> ApiServer.results(new JSONObject()
                .put("username", request.account.getString("username"))
                .put("name", request.account.getString("name"))
                .put("email", request.account.getString("email"))
                .put("phone", request.account.getString("phone"))
                .put("security", request.account.getJSONObject("security"))));
        server.section("settings", (request, args) -> {
            String action = args.getOrDefault("action", "");
            if (action.equals("get")) {
                return ApiServer.results(order(server.data, request.account));
            }
            if (action.equals("set")) {
                return set(server.data, request.account, args);
            }
            return ApiServer.failure("Aksi pengaturan tidak dikenal: " + action);
        });
        server.endpoint("update-security", SettingsApi::updateSecurity);
    }

    /** The built-in names, then each server category with the account's values filled in. */
    static JSONArray order(JSONObject data, JSONObject account) throws JSONException
    {
        JSONArray order = new JSONArray();
        JSONArray names = data.getJSONArray("settings_order");
        for (int i = 0; i < names.length(); i++) {
            order.put(names.getString(i));
        }
        JSONArray categories = data.getJSONArray("settings_categories");
        for (int i = 0; i < categories.length(); i++) {
            // Works on a copy parsed from the category's text, so the defaultValue and enable
            // written below change only the reply and never server.data.
            JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
            JSONArray items = category.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!item.has("key")) continue;
                item.put("defaultValue", value(account, item));
                if (item.has("requires")) {
                    JSONObject required = findItem(data, item.getString("requires"));
                    // The required switch counts as on only when the account's stored value, or
                    // its default, is Boolean true, and the item's own enable must also be true.
                    item.put("enable", item.getBoolean("enable") && required != null
                            && value(account, required).equals(Boolean.TRUE));
                }
            }
            order.put(category);
        }
        return order;
    }

    private static Object value(JSONObject account, JSONObject item) throws JSONException
    {
        JSONObject values = account.getJSONObject("settings");
        String key = item.getString("key");
        return values.has(key) ? values.get(key) : item.get("defaultValue");
    }

    private static JSONObject findItem(JSONObject data, String key) throws JSONException
    {
        JSONArray categories = data.getJSONArray("settings_categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).optString("key").equals(key)) return items.getJSONObject(j);
            }
        }
        return null;
    }

    /** Checks the PIN and the value, stores it; with refresh, answers the new order too. */
    private static JSONObject set(JSONObject data, JSONObject account, Map<String, String> args) throws JSONException
    {
        String key = args.getOrDefault("key", "");
        String value = args.getOrDefault("value", "");
        JSONObject item = findItem(data, key);
        if (item == null && !PIN_KEYS.contains(key)) {
            return ApiServer.failure("Pengaturan tidak dikenal: " + key);
        }
        // Reaching here with item null means the key is one of PIN_KEYS, so the short-circuit
        // keeps optBoolean from being called on null.
        boolean needsPin = PIN_KEYS.contains(key) || item.optBoolean("pinVerification", false);
        if (needsPin && !account.getString("pin").equals(args.getOrDefault("pin", ""))) {
            return ApiServer.failure("PIN yang Anda masukkan salah.");
        }
        String message;
        if (key.equals("pin")) {
            if (!value.matches("\\d{6}")) return ApiServer.failure("PIN harus 6 angka.");
            account.put("pin", value);
            message = "PIN berhasil diubah.";
        } else if (item == null) {
            boolean on = value.equals("1");
            account.getJSONObject("settings").put(key, on);
            message = (key.equals("pref_use_pin_trx") ? "PIN transaksi " : "PIN aplikasi ") + (on ? "diaktifkan." : "dinonaktifkan.");
        } else {
            Object stored = check(item, value);
            if (stored == null) return ApiServer.failure("Nilai untuk " + item.getString("title") + " tidak valid.");
            account.getJSONObject("settings").put(key, stored);
            message = item.getString("title") + " disimpan.";
        }
        JSONObject reply = new JSONObject().put("success", true).put("message", message);
        if (args.getOrDefault("refresh", "0").equals("1")) {
            reply.put("results", order(data, account));
        }
        return reply;
    }

    /** The value as stored for the item's type, or null when the item does not take it. */
    private static Object check(JSONObject item, String value) throws JSONException
    {
        switch (item.getString("type")) {
            case "switch":
            case "checkbox":
                return value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : null;
            case "list":
            case "dropDown":
                return choices(item).contains(value) ? value : null;
            case "multiSelectList":
                // Empty parts are skipped, so an empty value or "a,,b" passes when every named
                // part is one of the item's choices.
                for (String part : value.split(",")) {
                    if (!part.isEmpty() && !choices(item).contains(part)) return null;
                }
                return value;
            default:
                return value;
        }
    }

    private static List<String> choices(JSONObject item) throws JSONException
    {
        JSONArray items = item.getJSONArray("items");
        String[] values = new String[items.length()];
        for (int i = 0; i < items.length(); i++) {
            values[i] = items.getJSONObject(i).getString("value");
        }
        return Arrays.asList(values);
    }

    /** Stores otp (email, sms or none), login_notify (1/0) and password_verify (yes/no). */
    private static JSONObject updateSecurity(ApiServer.Request request) throws JSONException
    {
        if (request.account == null) {
            return ApiServer.failure("Sesi Anda telah berakhir, silakan masuk kembali.");
        }
        String otp = request.get("otp");
        if (!Arrays.asList("email", "sms", "none").contains(otp)) {
            return ApiServer.failure("Metode OTP tidak dikenal: " + otp);
        }
        if (otp.equals("email") && request.account.optString("email").isEmpty()) {
            return ApiServer.failure("Akun Anda belum punya alamat email untuk menerima OTP.");
        }
        if (otp.equals("sms") && request.account.optString("phone").isEmpty()) {
            return ApiServer.failure("Akun Anda belum punya nomor HP untuk menerima OTP.");
        }
        request.account.getJSONObject("security")
                .put("otp", otp)
                .put("login_notify", request.get("login_notify").equals("1"))
                .put("password_verify", request.get("password_verify").equals("yes"));
        return new JSONObject().put("success", true).put("message", "Pengaturan keamanan disimpan.");
    }
}
