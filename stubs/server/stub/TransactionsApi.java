/*
 * Answers the transaction list, the bottom menu and a voucher lookup from the data file, filtering
 * the signed-in account's transactions in memory.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the API stand-in (see ApiServer): the /get sections of the transaction list. Reads the
 * top-level "transactions" (each with the "username" of its account), "catalogue" (products and
 * vouchers) and "bottom_menu" of the data file.
 */
final class TransactionsApi
{
    private TransactionsApi()
    {
    }

    static void register(ApiServer server)
    {
        server.section("transactions", (request, args) -> transactions(server.data, request, args));
        server.section("bottom_menu", (request, args) -> server.data.has("bottom_menu")
                ? ApiServer.results(server.data.getJSONObject("bottom_menu"))
                : ApiServer.failure("Tidak ada menu khusus."));
        server.section("vouchers_by_id", (request, args) -> vouchersById(server.data, args));
    }

    /**
     * The account's transactions, newest first, of one status ("all" for every status), of one
     * product, whose customer id or phone holds the number, between two days (dd-MM-yyyy), each
     * filter left out when empty.
     */
    private static JSONObject transactions(JSONObject data, ApiServer.Request request, Map<String, String> args)
            throws JSONException
    {
        String status = OrderApi.value(args, "status");
        String product = OrderApi.value(args, "product");
        String sid = OrderApi.value(args, "sid");
        Date from;
        Date to;
        try {
            from = day(OrderApi.value(args, "from_date"));
            to = day(OrderApi.value(args, "to_date"));
        } catch (ParseException e) {
            return ApiServer.failure("Format tanggal harus dd-MM-yyyy.");
        }
        JSONArray all = data.optJSONArray("transactions");
        JSONArray results = new JSONArray();
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject trx = all.getJSONObject(i);
            if (!trx.optString("username").equals(request.account.getString("username"))) continue;
            if (!status.isEmpty() && !status.equals("all") && !status.equals(trx.optString("status"))) continue;
            if (!product.isEmpty() && !product.equals(trx.optString("product"))) continue;
            if (!sid.isEmpty() && !trx.optString("phone").contains(sid) && !trx.optString("customer_id").contains(sid)) continue;
            Date date;
            try {
                date = stored.parse(trx.optString("date"));
            } catch (ParseException e) {
                continue;
            }
            // Both bounds are inclusive: a row dated on from_date or to_date passes, since only
            // strictly earlier or later days are dropped.
            if (from != null && date.before(from) || to != null && date.after(to)) continue;
            results.put(new JSONObject(trx.toString())
                    .put("price_str", ApiServer.rupiah(trx.optLong("price")))
                    .put("status_str", statusLabel(trx.optString("status"))));
        }
        sortNewestFirst(results);
        return ApiServer.results(results);
    }

    /** The catalogue voucher with the id, as a list of one; a refusal when there is none. */
    private static JSONObject vouchersById(JSONObject data, Map<String, String> args) throws JSONException
    {
        JSONObject voucher = OrderApi.voucher(data, OrderApi.value(args, "id"));
        return voucher != null ? ApiServer.results(new JSONArray().put(voucher)) : ApiServer.failure("Produk ini sudah tidak tersedia.");
    }

    private static void sortNewestFirst(JSONArray rows) throws JSONException
    {
        // Insertion sort on the yyyy-MM-dd strings, whose text order is day order, and rows with
        // equal dates keep their order from the data file.
        for (int i = 1; i < rows.length(); i++) {
            for (int j = i; j > 0 && rows.getJSONObject(j).optString("date")
                    .compareTo(rows.getJSONObject(j - 1).optString("date")) > 0; j--) {
                JSONObject row = rows.getJSONObject(j);
                rows.put(j, rows.getJSONObject(j - 1));
                rows.put(j - 1, row);
            }
        }
    }

    private static String statusLabel(String status)
    {
        switch (status) {
            case "wp":
                return "Menunggu Pembayaran";
            case "ip":
                return "Diproses";
            case "ok":
                return "Sukses";
            case "gl":
                return "Gagal";
            case "cl":
                return "Dibatalkan";
            default:
                return status;
        }
    }

    private static Date day(String text) throws ParseException
    {
        if (text.isEmpty()) return null;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        format.setLenient(false);
        return format.parse(text);
    }
}
