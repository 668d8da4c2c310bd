/*
 * Reads stubs/data.json once in the constructor, then lets five helper classes add their endpoints
 * and sections through endpoint and section. start must run before stop. serve is synchronized, so
 * it handles one request at a time against the shared data. It strips the path's slashes to find
 * the endpoint, and matches auth_username and auth_token against the accounts to set the request's
 * account. A non-POST request or an unknown path gets 404 with a failure body. A JSONException or
 * RuntimeException from a handler gets 500 with the exception's text.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's HTTP API server, which can't be had here. It serves the endpoints the
 * app calls on loopback, form-encoded POST in and JSON out, from its own data file
 * (stubs/data.json), and keeps what the app changes (accounts, deposits, transactions, settings)
 * in memory for as long as it runs.
 *
 * POST /get answers one section for each requests[...] entry: "requests[0]=account" asks the
 * section "account" with no arguments, "requests[deposit_history][page]=2" asks "deposit_history"
 * with {page: 2}. Other paths are endpoints of their own.
 */
public class ApiServer
{
    /** A request: its form fields and, when its credentials are right, the signed-in account. */
    public static class Request
    {
        public final Map<String, String> params;
        public final JSONObject account;

        Request(Map<String, String> params, JSONObject account)
        {
            this.params = params;
            this.account = account;
        }

        public String get(String name)
        {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public interface Endpoint
    {
        JSONObject handle(Request request) throws JSONException;
    }

    public interface Section
    {
        JSONObject handle(Request request, Map<String, String> args) throws JSONException;
    }

    public final JSONObject data;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final Map<String, Section> sections = new LinkedHashMap<>();
    private HttpServer server;

    public ApiServer() throws IOException, JSONException
    {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8));
        endpoints.put("get", this::get);
        sections.put("account", (request, args) -> results(new JSONObject()
                .put("balance", request.account.getLong("balance"))
                .put("balance_str", rupiah(request.account.getLong("balance")))));
        TransactionsApi.register(this);
        OrderApi.register(this);
        SettingsApi.register(this);
        DepositApi.register(this);
        RegisterApi.register(this);
    }

    public void endpoint(String name, Endpoint endpoint)
    {
        endpoints.put(name, endpoint);
    }

    public void section(String name, Section section)
    {
        sections.put(name, section);
    }

    /** Starts on a free port of the loopback address; returns the API's base URL. */
    public String start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException
    {
        byte[] body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> params = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath().replaceAll("^/+|/+$", ""));
            if (endpoint == null || !exchange.getRequestMethod().equals("POST")) {
                status = 404;
                body = failure("Not found").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = endpoint.handle(new Request(params, findAccount(params))).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[api] " + exchange.getRequestURI().getPath() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject get(Request request) throws JSONException
    {
        if (request.account == null) {
            return failure("Sesi Anda telah berakhir, silakan masuk kembali.");
        }
        Map<String, Map<String, String>> asked = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : request.params.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("requests[")) continue;
            String[] parts = key.substring("requests[".length(), key.length() - 1).split("\\]\\[", 2);
            if (parts.length == 1 && parts[0].matches("\\d+")) {
                asked.computeIfAbsent(entry.getValue(), k -> new LinkedHashMap<>());
            } else {
                asked.computeIfAbsent(parts[0], k -> new LinkedHashMap<>()).put(parts.length > 1 ? parts[1] : "", entry.getValue());
            }
        }
        JSONObject response = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> entry : asked.entrySet()) {
            Section section = sections.get(entry.getKey());
            response.put(entry.getKey(), section == null ? failure("Permintaan tidak dikenal: " + entry.getKey())
                    : section.handle(request, entry.getValue()));
        }
        return response;
    }

    private JSONObject findAccount(Map<String, String> params) throws JSONException
    {
        String token = params.get("auth_token");
        if (token == null || token.isEmpty()) return null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(params.get("auth_username")) && account.getString("token").equals(token)) {
                return account;
            }
        }
        return null;
    }

    public static JSONObject results(Object results) throws JSONException
    {
        return new JSONObject().put("success", true).put("results", results);
    }

    public static JSONObject failure(String message) throws JSONException
    {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** Understood but refused: success with status false and the reason. */
    public static JSONObject refusal(String message) throws JSONException
    {
        return new JSONObject().put("success", true).put("status", false).put("message", message);
    }

    /** Formats an amount the Indonesian way: 1500000 → "Rp1.500.000". */
    public static String rupiah(long amount)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        return "Rp" + new DecimalFormat("#,###", symbols).format(amount);
    }

    static Map<String, String> parseForm(String body)
    {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
