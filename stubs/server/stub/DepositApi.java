/*
 * The handlers share the one JSON tree held by the server. deposit appends to data.deposits, and
 * history reads that array back from its end, so newest first, keeping only rows with the
 * account's username and cutting them into pages of PAGE_SIZE. deposit checks in a fixed order
 * (session, allow_deposit, amount digits, the terms' min and max, the multiple, then the method's
 * status and limits) and answers the first failure. A method max of 0 sets no upper limit.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Part of the API stand-in (see ApiServer): the deposit terms, the balance, the account's deposit
 * history and POST /deposit, which checks an amount and a method against the terms and records a
 * pending deposit.
 */
public final class DepositApi
{
    /** Rows of deposit_history per page. */
    static final int PAGE_SIZE = 10;

    private DepositApi()
    {
    }

    public static void register(ApiServer server)
    {
        JSONObject data = server.data;
        server.section("deposit_terms", (request, args) -> ApiServer.results(data.getJSONObject("deposit_terms")));
        server.section("balance", (request, args) -> ApiServer.results(new JSONObject()
                .put("balance", request.account.getLong("balance"))
                .put("balance_str", ApiServer.rupiah(request.account.getLong("balance")))));
        server.section("deposit_history", (request, args) -> history(data, request.account, args.get("page")));
        server.endpoint("deposit", request -> deposit(data, request));
    }

    /** The account's deposits, newest first, one page of them and the number of pages. */
    private static JSONObject history(JSONObject data, JSONObject account, String pageArg) throws JSONException
    {
        JSONArray deposits = data.getJSONArray("deposits");
        JSONArray own = new JSONArray();
        for (int i = deposits.length() - 1; i >= 0; i--) {
            JSONObject deposit = deposits.getJSONObject(i);
            if (deposit.getString("username").equals(account.getString("username"))) {
                own.put(deposit);
            }
        }
        int page = pageArg == null || !pageArg.matches("\\d+") ? 1 : Math.max(1, Integer.parseInt(pageArg));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(own.length(), page * PAGE_SIZE); i++) {
            JSONObject deposit = own.getJSONObject(i);
            JSONObject method = findMethod(data, deposit.getString("payment"));
            rows.put(new JSONObject()
                    .put("id", deposit.getInt("id"))
                    .put("amount", deposit.getLong("amount"))
                    .put("payment", method == null ? deposit.getString("payment") : method.getString("name"))
                    .put("status", deposit.getString("status"))
                    .put("date", deposit.getString("date")));
        }
        return ApiServer.results(rows).put("pages", (own.length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** Checks the amount and the method as the app does, then records a pending deposit. */
    private static JSONObject deposit(JSONObject data, ApiServer.Request request) throws JSONException
    {
        if (request.account == null) {
            return ApiServer.failure("Sesi Anda telah berakhir, silakan masuk kembali.");
        }
        JSONObject terms = data.getJSONObject("deposit_terms");
        if (!terms.getBoolean("allow_deposit")) {
            return ApiServer.refusal("Deposit sedang ditutup.");
        }
        String digits = request.get("amount").replaceAll("\\D", "");
        if (digits.isEmpty() || digits.length() > 12) {
            return ApiServer.refusal("Jumlah deposit tidak valid.");
        }
        long amount = Long.parseLong(digits);
        if (amount < terms.getLong("min") || amount > terms.getLong("max")) {
            return ApiServer.refusal("Jumlah deposit minimal " + ApiServer.rupiah(terms.getLong("min"))
                    + " dan maksimal " + ApiServer.rupiah(terms.getLong("max")) + ".");
        }
        if (amount % terms.getLong("multiple") != 0) {
            return ApiServer.refusal("Jumlah deposit harus kelipatan " + ApiServer.rupiah(terms.getLong("multiple")) + ".");
        }
        JSONObject method = findMethod(data, request.get("payment"));
        if (method == null || method.optString("status").equals("off")) {
            return ApiServer.refusal("Metode pembayaran tidak tersedia.");
        }
        long max = method.getLong("max");
        if (amount < method.getLong("min") || (max != 0 && amount > max)) {
            return ApiServer.refusal("Jumlah deposit via " + method.getString("name") + " di luar batas metode ini.");
        }
        JSONArray deposits = data.getJSONArray("deposits");
        int id = 1;
        for (int i = 0; i < deposits.length(); i++) {
            id = Math.max(id, deposits.getJSONObject(i).getInt("id") + 1);
        }
        deposits.put(new JSONObject()
                .put("id", id)
                .put("username", request.account.getString("username"))
                .put("amount", amount)
                .put("payment", method.getString("id"))
                .put("status", "pending")
                .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        return ApiServer.results(new JSONObject().put("id", id)).put("status", true);
    }

    private static JSONObject findMethod(JSONObject data, String id) throws JSONException
    {
        JSONArray payments = data.getJSONObject("deposit_terms").getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("id").equals(id)) {
                return payments.getJSONObject(i);
            }
        }
        return null;
    }
}
