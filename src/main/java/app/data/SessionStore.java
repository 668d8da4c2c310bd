package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.kimnoon.cell.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;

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
    public android.graphics.Bitmap getLogo(int size)
    {
        String logo = preferences.getString("logo", "");
        if (logo.isEmpty()) return null;
        byte[] bytes = android.util.Base64.decode(logo, android.util.Base64.DEFAULT);
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || size != 1) return bitmap;
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        return android.graphics.Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / ratio), false);
    }

    // register: the app config's objects, the mode and link hits (RegisterActivity, ForgotPassActivity)

    /** The app config's parts that are read as objects, such as the location policy. */
    public config.AppConfig getAppConfig()
    {
        return new config.AppConfig(context);
    }

    /** The app's mode from the app config: "demo" disables what would change real accounts. */
    public String getMode()
    {
        return getString("mode", "");
    }

    /** The character offset of the text view's text under a touch at (x, y). */
    public int getOffsetForPosition(android.widget.TextView textView, float x, float y)
    {
        return textView.getOffsetForPosition(x, y);
    }
}
