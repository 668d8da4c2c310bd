package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.kimnoon.cell.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.CustomerCheck;
import app.model.PaymentMethod;
import app.model.Product;
import app.util.ApiClient;
import config.AppConfig;

/**
 * The session, settings and config store: everything the app keeps in its preferences, the
 * signed-in account's credentials and the address of the app's API.
 */
public class SessionStore
{
    /** The preference that holds the API's base URL; R.string.api_url when unset. */
    public static final String API_URL = "api_url";

    private final Context context;
    private final SharedPreferences preferences;

    private SessionStore(Context context)
    {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SessionStore getInstance(Context context)
    {
        return new SessionStore(context);
    }

    public SharedPreferences prefs()
    {
        return preferences;
    }

    /** The parameters every request carries: the signed-in account's name and token. */
    public Map<String, String> getDefaultParams()
    {
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", preferences.getString("auth_username", ""));
        params.put("auth_token", preferences.getString("auth_token", ""));
        return params;
    }

    public String getApiUrl(String name)
    {
        String base = preferences.getString(API_URL, context.getString(R.string.api_url));
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    /** The host of the API, which tells the app's tenants apart. */
    public String getDomain()
    {
        String host = Uri.parse(getApiUrl("")).getHost();
        return host == null ? "" : host;
    }

    public boolean isDarkMode()
    {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** A value of the app config, which the home screen stores as JSON under "config". */
    public Object getConfig(String key, Object defaultValue)
    {
        try {
            Object value = new JSONObject(preferences.getString("config", "{}")).opt(key);
            return value == null || value == JSONObject.NULL ? defaultValue : value;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue)
    {
        return String.valueOf(getConfig(key, defaultValue));
    }

    /** Opens a link outside the app. */
    public void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Groups the digits the Indonesian way: 1500000 becomes "1.500.000". */
    public String formatNumber(long number)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return new DecimalFormat("#,##0", symbols).format(number);
    }

    // order: what the order sheet reads and keeps (products, payments, customer checks, PIN)

    /** A price as the app shows it: 15000 becomes "Rp15.000". */
    public String formatPrice(long price)
    {
        return "Rp" + formatNumber(price);
    }

    /** The product with this key from the stored catalogue ("products"), or null. */
    public Product getProduct(String key)
    {
        for (Product product : getProducts()) {
            if (product.getKey().equals(key)) return product;
        }
        return null;
    }

    /**
     * The stored customer check ("customer_checks") of a provider's voucher, or null; a check
     * with voucher_id 0 covers all the provider's vouchers.
     */
    public CustomerCheck getCustomerCheck(int providerId, int voucherId)
    {
        try {
            JSONArray checks = new JSONArray(preferences.getString("customer_checks", "[]"));
            for (int i = 0; i < checks.length(); i++) {
                JSONObject json = checks.getJSONObject(i);
                if (json.getInt("provider_id") == providerId
                        && (json.getInt("voucher_id") == 0 || json.getInt("voucher_id") == voucherId)) {
                    CustomerCheck check = new CustomerCheck();
                    check.setKey(json.getString("key"));
                    check.setIdentifier(json.getString("identifier"));
                    check.setProviderId(providerId);
                    check.setVoucherId(voucherId);
                    return check;
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * The payment methods of the app ("payment_methods"), balance among them; selected marks
     * those the account may pay orders with.
     */
    public ArrayList<PaymentMethod> getPaymentMethods()
    {
        ArrayList<PaymentMethod> methods = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("payment_methods", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                methods.add(new PaymentMethod()
                        .setKey(json.getString("key"))
                        .setLabel(json.getString("label"))
                        .setDescription(json.optString("description"))
                        .setSelected(json.optBoolean("selected")));
            }
        } catch (JSONException ignored) {
        }
        return methods;
    }

    /** Whether orders ask for the PIN (the settings switch pref_use_pin_trx). */
    public boolean isPinRequired()
    {
        return preferences.getBoolean("pref_use_pin_trx", false);
    }

    /** Shows an HTML text in a web view, in the app's colours. */
    public void loadHtml(Context context, WebView webView, String html)
    {
        String style = isDarkMode() ? "<style>body{color:#FFFFFF;background:#121212}</style>" : "";
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL(getApiUrl(""), style + html, "text/html", "UTF-8", null);
    }

    /** Remembers the last customer id (or phone) ordered for a product code. */
    public void saveCustomerId(String productCode, String customerId)
    {
        preferences.edit().putString("customer_id_" + productCode, customerId).apply();
    }

    /** Asks the API for a transaction's details (section transaction_details). */
    public void fetchTransaction(ApiClient client, int id, ApiClient.ApiCallback callback)
    {
        Map<String, String> params = getDefaultParams();
        params.put("requests[transaction_details][id]", String.valueOf(id));
        client.post(getApiUrl("get"), params, callback);
    }

    // transactions: credentials, images and voucher descriptions for the transaction list

    /** The signed-in account's name; empty when signed out. */
    public String getAuthId()
    {
        return preferences.getString("auth_username", "");
    }

    /** The signed-in account's token; empty when signed out. */
    public String getAuthToken()
    {
        return preferences.getString("auth_token", "");
    }

    /** The products of the stored catalogue ("products"), in their order; empty when none. */
    public ArrayList<Product> getProducts()
    {
        ArrayList<Product> list = new ArrayList<>();
        try {
            JSONArray products = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                list.add(Product.fromJson(products.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /** Whether the app config lets the user hide and show product images. */
    public boolean isImageToggleEnabled()
    {
        return Boolean.TRUE.equals(getConfig("image_toggle", false));
    }

    public boolean isShowImages()
    {
        return preferences.getBoolean("show_images", true);
    }

    public void setShowImages(boolean show)
    {
        preferences.edit().putBoolean("show_images", show).apply();
    }

    /** Keeps voucher descriptions by voucher id, adding to those kept before. */
    public void saveVoucherDescriptions(Map<String, String> descriptions)
    {
        try {
            JSONObject saved = new JSONObject(preferences.getString("voucher_descriptions", "{}"));
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                saved.put(entry.getKey(), entry.getValue());
            }
            preferences.edit().putString("voucher_descriptions", saved.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * The description kept for the voucher, else the description of its product in the stored
     * products; null when there is none.
     */
    public String getProductDescription(String productName, int voucherId)
    {
        try {
            JSONObject saved = new JSONObject(preferences.getString("voucher_descriptions", "{}"));
            if (saved.has(String.valueOf(voucherId))) {
                return saved.getString(String.valueOf(voucherId));
            }
            JSONArray products = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.optString("key").equals(productName) && product.has("description")) {
                    return product.getString("description");
                }
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    // settings: the theme and print choices of the settings screen

    /** The theme choices by app_theme_id: 0 system, 1 light, 2 dark. */
    public String[] getThemeNames()
    {
        return new String[]{context.getString(R.string.default_system), context.getString(R.string.light),
                context.getString(R.string.dark)};
    }

    /** The receipt paper widths, 58mm first. */
    public String[] getPaperSizes()
    {
        return new String[]{"58mm", "80mm"};
    }

    /**
     * The receipt logo stored as Base64 under "logo" (320 wide), or null. Size 1 gives the
     * 252-wide preview the settings screen shows; any other size the stored image.
     */
    public Bitmap getLogo(int size)
    {
        String logo = preferences.getString("logo", "");
        if (logo.isEmpty()) return null;
        byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || size != 1) return bitmap;
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / ratio), false);
    }

    // deposit: payment groups for the picker and image addresses

    /**
     * The payment methods the sign-in stored (pref "payment_methods": key, label, description,
     * logo, group, selected) but balance, grouped by their group's title. With ids, only those methods are
     * enabled: the others are left out when enabledOnly, else kept disabled.
     */
    public ArrayList<PaymentMethod.PaymentGroup> getPaymentGroups(List<String> ids, boolean enabledOnly)
    {
        Map<String, PaymentMethod.PaymentGroup> groups = new LinkedHashMap<>();
        try {
            JSONArray methods = new JSONArray(preferences.getString("payment_methods", "[]"));
            for (int i = 0; i < methods.length(); i++) {
                JSONObject json = methods.getJSONObject(i);
                // Balance is no group's method: the order sheet offers it on its own.
                if (json.getString("key").equals("balance")) continue;
                boolean enabled = ids == null || ids.contains(json.getString("key"));
                if (!enabled && enabledOnly) continue;
                PaymentMethod.PaymentGroup group = groups.get(json.optString("group"));
                if (group == null) {
                    group = new PaymentMethod.PaymentGroup().setTitle(json.optString("group"));
                    groups.put(group.getTitle(), group);
                }
                group.getItems().add(new PaymentMethod()
                        .setKey(json.getString("key"))
                        .setLabel(json.getString("label"))
                        .setDescription(json.optString("description"))
                        .setLogo(json.optString("logo"))
                        .setSelected(json.optBoolean("selected"))
                        .setEnabled(enabled));
            }
        } catch (JSONException e) {
            // A broken list offers no methods.
        }
        return new ArrayList<>(groups.values());
    }

    /** An image's address: a full URL as it is, a path relative to the API's base URL. */
    public String getImageUrl(String path)
    {
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return getApiUrl(path.startsWith("/") ? path.substring(1) : path);
    }

    // register: the app config's objects, the mode and link hits (RegisterActivity, ForgotPassActivity)

    /** The app config's parts that are read as objects, such as the location policy. */
    public AppConfig getAppConfig()
    {
        return new AppConfig(context);
    }

    /** The app's mode from the app config: "demo" disables what would change real accounts. */
    public String getMode()
    {
        return getString("mode", "");
    }

    /** The character offset of the text view's text under a touch at (x, y). */
    public int getOffsetForPosition(TextView textView, float x, float y)
    {
        return textView.getOffsetForPosition(x, y);
    }
}
