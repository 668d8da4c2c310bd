/*
 * The registered handlers share the server's JSON tree and one asked map, which lives as long as
 * the server and counts checks per key and customer. The transactions array is made on the first
 * order, and ids follow the highest id, never below 1001. The total is (price + bill) × quantity,
 * plus the courier cost, minus a discount capped at the goods amount: price 10000, quantity 2,
 * courier 5000 and coupon 3000 give 22000. A balance payment is taken off the account before the
 * transaction is stored. transaction_details moves a status from ip to ok on the second look.
 * Lookups through find ignore case.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the API stand-in (see ApiServer): the order sheet's /get sections (coupon,
 * shipping_costs, the customer checks under their keys, transaction_details) and POST /order.
 * Reads "catalogue" (products, vouchers) and "order" (customer checks, customers, couriers,
 * coupons) of the data file and records orders in the top-level "transactions".
 */
final class OrderApi
{
    private OrderApi()
    {
    }

    static void register(ApiServer server) throws JSONException
    {
        JSONObject data = server.data;
        // How many times each customer was checked under each key: the first answer is "not yet".
        Map<String, Integer> asked = new HashMap<>();
        server.section("coupon", (request, args) -> coupons(data, args));
        server.section("shipping_costs", (request, args) -> shippingCosts(data, args));
        server.section("transaction_details", (request, args) -> transactionDetails(data, request, args));
        server.section("customer_id", (request, args) -> customerCheck(data, asked, "customer_id", args));
        JSONArray checks = data.getJSONObject("order").getJSONArray("customer_checks");
        for (int i = 0; i < checks.length(); i++) {
            String key = checks.getJSONObject(i).getString("key");
            server.section(key, (request, args) -> customerCheck(data, asked, key, args));
        }
        server.endpoint("order", request -> order(data, request));
    }

    /** The coupons of the voucher, each enabled when price × quantity reaches its minimum. */
    private static JSONObject coupons(JSONObject data, Map<String, String> args) throws JSONException
    {
        JSONObject voucher = voucher(data, value(args, "voucher_id"));
        if (voucher == null) return ApiServer.failure("Produk tidak ditemukan.");
        long amount = voucher.getLong("price") * quantity(args);
        JSONArray coupons = data.getJSONObject("order").getJSONArray("coupons");
        JSONArray results = new JSONArray();
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (!contains(coupon.getJSONArray("vouchers"), voucher.getInt("id"))) continue;
            results.put(new JSONObject()
                    .put("code", coupon.getString("code"))
                    .put("ref_id", coupon.getString("ref_id"))
                    .put("name", coupon.getString("name"))
                    .put("description", coupon.getString("description"))
                    .put("enabled", amount >= coupon.getLong("min_amount")));
        }
        return ApiServer.results(results);
    }

    /** Each courier's cost and estimate for a shipped voucher; the amount is price × quantity + cost. */
    private static JSONObject shippingCosts(JSONObject data, Map<String, String> args) throws JSONException
    {
        JSONObject voucher = voucher(data, value(args, "voucher_id"));
        if (voucher == null) return ApiServer.failure("Produk tidak ditemukan.");
        if (voucher.getInt("type") == 0) return ApiServer.failure("Produk ini tidak dikirim.");
        if (value(args, "city_id").isEmpty() || value(args, "postal_code").isEmpty()) {
            return ApiServer.failure("Alamat pengiriman tidak lengkap.");
        }
        long amount = voucher.getLong("price") * quantity(args);
        JSONArray couriers = data.getJSONObject("order").getJSONArray("couriers");
        JSONArray results = new JSONArray();
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject courier = couriers.getJSONObject(i);
            long cost = courier.getLong("cost");
            results.put(new JSONObject()
                    .put("id", courier.getString("id"))
                    .put("name", courier.getString("name"))
                    .put("cost", cost)
                    .put("cost_str", ApiServer.rupiah(cost))
                    .put("etd", courier.getString("etd"))
                    .put("payment_amount", amount + cost)
                    .put("payment_amount_str", ApiServer.rupiah(amount + cost)));
        }
        return ApiServer.results(results);
    }

    /**
     * A customer check: "not yet" (an empty result and the seconds to keep asking) the first time
     * a customer is asked under a key, then the customer's billing rows; a refusal for an unknown
     * customer.
     */
    private static JSONObject customerCheck(JSONObject data, Map<String, Integer> asked, String key,
            Map<String, String> args) throws JSONException
    {
        String id = value(args, "customer_id").isEmpty() ? value(args, "phone_number") : value(args, "customer_id");
        JSONObject customer = data.getJSONObject("order").getJSONObject("customers").optJSONObject(id);
        if (customer == null) return ApiServer.failure("Pelanggan " + id + " tidak ditemukan.");
        if (asked.merge(key + "/" + id, 1, Integer::sum) == 1) {
            return new JSONObject().put("success", true).put("result", "").put("timeout", 10);
        }
        return ApiServer.results(customer.getJSONArray("rows"));
    }

    /** The account's transaction: in process at its first look, done (with an inquiry's answer) after. */
    private static JSONObject transactionDetails(JSONObject data, ApiServer.Request request, Map<String, String> args)
            throws JSONException
    {
        JSONArray all = data.optJSONArray("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject trx = all.getJSONObject(i);
            if (trx.optString("username").equals(request.account.getString("username"))
                    && String.valueOf(trx.getInt("id")).equals(value(args, "id"))) {
                int looks = trx.optInt("looks") + 1;
                trx.put("looks", looks);
                if (looks > 1 && trx.optString("status").equals("ip")) {
                    trx.put("status", "ok");
                }
                JSONObject results = new JSONObject(trx.toString())
                        .put("price_str", ApiServer.rupiah(trx.optLong("price")))
                        .put("is_in_process", trx.optString("status").equals("ip"));
                results.remove("username");
                results.remove("looks");
                if (results.getBoolean("is_in_process")) {
                    // An inquiry's answer shows once it is done.
                    results.remove("ppob_product");
                    results.remove("product_choices");
                    results.remove("billing_details");
                }
                return ApiServer.results(results);
            }
        }
        return ApiServer.failure("Transaksi tidak ditemukan.");
    }

    /**
     * Places an order for the signed-in account: checks the voucher, quantity, identifiers, PIN
     * (when the account's pref_use_pin_trx is on), coupon, courier and balance, records the
     * transaction and answers its id. A balance payment is taken off at once; other payments
     * wait for payment. An inquiry voucher records the inquiry's answer for transaction_details.
     */
    private static JSONObject order(JSONObject data, ApiServer.Request request) throws JSONException
    {
        if (request.account == null) return ApiServer.failure("Sesi Anda telah berakhir, silakan masuk kembali.");
        JSONObject account = request.account;
        JSONObject voucher = voucher(data, request.get("voucher_id"));
        if (voucher == null) return ApiServer.refusal("Produk tidak ditemukan.");
        if (voucher.getInt("status") != 1) return ApiServer.refusal(voucher.getString("name") + " sedang tidak tersedia.");
        JSONObject product = product(data, voucher.getString("product"));
        int quantity;
        try {
            quantity = Integer.parseInt(request.get("quantity"));
        } catch (NumberFormatException e) {
            return ApiServer.refusal("Jumlah tidak valid.");
        }
        if (quantity < voucher.optInt("min_quantity", 1) || quantity > voucher.optInt("max_quantity", 1)) {
            return ApiServer.refusal("Jumlah harus antara " + voucher.optInt("min_quantity", 1) + " dan "
                    + voucher.optInt("max_quantity", 1) + ".");
        }
        String customerId = request.get("id_plgn");
        String phone = request.get("phone");
        if (!product.isNull("customer_id_label") && customerId.isEmpty()) {
            return ApiServer.refusal(product.getString("customer_id_label") + " tidak boleh kosong.");
        }
        if (voucher.getInt("type") == 0 && product.optBoolean("phone_required") && !phone.matches("0\\d{8,13}")) {
            return ApiServer.refusal("Nomor HP tidak valid.");
        }
        JSONObject settings = account.optJSONObject("settings");
        if (settings != null && settings.optBoolean("pref_use_pin_trx")
                && !account.getString("pin").equals(request.get("pin"))) {
            return ApiServer.refusal("PIN yang Anda masukkan salah.");
        }
        String notification = request.get("sms_notification");
        if (!notification.isEmpty() && !notification.matches("\\+?\\d{8,15}")) {
            return ApiServer.refusal("Nomor notifikasi tidak valid.");
        }

        long price = voucher.getLong("price");
        JSONObject customer = data.getJSONObject("order").getJSONObject("customers").optJSONObject(customerId);
        if (voucher.optBoolean("bill")) {
            if (customer == null || !customer.has("bill")) return ApiServer.refusal("Tagihan " + customerId + " tidak ditemukan.");
            price += customer.getLong("bill");
        }
        long amount = price * quantity;

        long discount = 0;
        String code = request.get("coupon_code");
        if (!code.isEmpty()) {
            JSONObject coupon = coupon(data, code);
            if (coupon == null || !contains(coupon.getJSONArray("vouchers"), voucher.getInt("id"))) {
                return ApiServer.refusal("Kupon " + code + " tidak berlaku untuk produk ini.");
            }
            if (amount < coupon.getLong("min_amount")) {
                return ApiServer.refusal("Kupon " + code + " berlaku untuk belanja minimal "
                        + ApiServer.rupiah(coupon.getLong("min_amount")) + ".");
            }
            discount = Math.min(coupon.getLong("discount"), amount);
        }

        JSONObject shipping = null;
        if (voucher.getInt("type") != 0) {
            JSONObject courier = courier(data, request.get("shipping[courier_id]"));
            if (courier == null || request.get("shipping[address]").isEmpty()) {
                return ApiServer.refusal("Pilih alamat dan kurir pengiriman.");
            }
            shipping = new JSONObject()
                    .put("name", request.get("shipping[name]"))
                    .put("phone", request.get("shipping[phone]"))
                    .put("address", request.get("shipping[address]"))
                    .put("postal_code", request.get("shipping[postal_code]"))
                    .put("courier", courier.getString("name"))
                    .put("cost", courier.getLong("cost"));
            amount += courier.getLong("cost");
        }
        amount -= discount;

        String payment = request.get("payment");
        if (payment.isEmpty()) payment = "balance";
        if (!paymentKnown(data, payment)) return ApiServer.refusal("Metode pembayaran tidak dikenal.");
        if (!product.isNull("payment_keys") && !contains(product.getJSONArray("payment_keys"), payment)) {
            return ApiServer.refusal("Metode pembayaran ini tidak bisa dipakai untuk produk ini.");
        }
        if (payment.equals("balance")) {
            if (account.getLong("balance") < amount) {
                return ApiServer.refusal("Saldo Anda tidak mencukupi. Saldo: " + ApiServer.rupiah(account.getLong("balance"))
                        + ", total: " + ApiServer.rupiah(amount) + ".");
            }
            account.put("balance", account.getLong("balance") - amount);
        }

        JSONArray transactions = data.optJSONArray("transactions");
        if (transactions == null) {
            transactions = new JSONArray();
            data.put("transactions", transactions);
        }
        int id = 1000;
        for (int i = 0; i < transactions.length(); i++) {
            id = Math.max(id, transactions.getJSONObject(i).getInt("id"));
        }
        id++;
        JSONObject trx = new JSONObject()
                .put("username", account.getString("username"))
                .put("id", id)
                .put("voucher_id", voucher.getInt("id"))
                .put("product", voucher.getString("product"))
                .put("voucher", voucher.getString("name"))
                .put("customer_id", customerId)
                .put("phone", phone)
                .put("price", amount)
                .put("quantity", quantity)
                .put("discount", discount)
                .put("payment", payment)
                .put("status", payment.equals("balance") || voucher.has("inquiry") ? "ip" : "wp")
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
        if (shipping != null) trx.put("shipping", shipping);
        if (!notification.isEmpty()) trx.put("sms_notification", notification);
        inquiry(data, voucher, trx, customer);
        transactions.put(trx);
        return new JSONObject().put("success", true).put("status", true)
                .put("message", "Transaksi #" + id + " berhasil dibuat.")
                .put("results", new JSONObject().put("id", id));
    }

    /**
     * An inquiry voucher's answer: a bill check offers its pay voucher at the bill's price with
     * the billing rows; a choices check offers the vouchers it names for the same phone.
     */
    private static void inquiry(JSONObject data, JSONObject voucher, JSONObject trx, JSONObject customer)
            throws JSONException
    {
        String kind = voucher.optString("inquiry");
        if (kind.isEmpty()) return;
        trx.put("is_inquiry_product", true);
        if (kind.equals("bill") && customer != null && customer.has("bill")) {
            JSONObject pay = new JSONObject(voucher(data, String.valueOf(voucher.getInt("pay_voucher"))).toString());
            long price = pay.getLong("price") + customer.getLong("bill");
            pay.put("price", price).put("price_str", ApiServer.rupiah(price));
            trx.put("ppob_product", pay).put("billing_details", customer.getJSONArray("rows"));
        } else if (kind.equals("choices")) {
            JSONArray items = new JSONArray();
            JSONArray ids = voucher.getJSONArray("choices");
            for (int i = 0; i < ids.length(); i++) {
                items.put(new JSONObject(voucher(data, ids.getString(i)).toString()).put("phone", trx.getString("phone")));
            }
            trx.put("product_choices", new JSONObject().put("title", "Paket untuk " + trx.getString("phone")).put("items", items));
        } else {
            trx.put("sn", "Data pelanggan " + trx.getString("customer_id") + " tidak ditemukan.");
        }
    }

    static JSONObject voucher(JSONObject data, String id) throws JSONException
    {
        return find(data.getJSONObject("catalogue").getJSONArray("vouchers"), "id", id);
    }

    private static JSONObject product(JSONObject data, String key) throws JSONException
    {
        return find(data.getJSONObject("catalogue").getJSONArray("products"), "key", key);
    }

    private static JSONObject coupon(JSONObject data, String code) throws JSONException
    {
        return find(data.getJSONObject("order").getJSONArray("coupons"), "code", code);
    }

    private static JSONObject courier(JSONObject data, String id) throws JSONException
    {
        return find(data.getJSONObject("order").getJSONArray("couriers"), "id", id);
    }

    private static boolean paymentKnown(JSONObject data, String key) throws JSONException
    {
        return find(data.getJSONObject("order").getJSONArray("payment_methods"), "key", key) != null;
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException
    {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(field).equalsIgnoreCase(value)) return array.getJSONObject(i);
        }
        return null;
    }

    private static boolean contains(JSONArray array, Object value)
    {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
        }
        return false;
    }

    private static int quantity(Map<String, String> args)
    {
        try {
            return Math.max(1, Integer.parseInt(value(args, "quantity")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static String value(Map<String, String> args, String name)
    {
        String value = args.get(name);
        return value == null ? "" : value.trim();
    }
}
