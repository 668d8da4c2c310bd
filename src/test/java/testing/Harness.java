package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.SessionStore;
import stub.ApiServer;

/**
 * Starts the API stand-in, points the app at it and signs in its demo account the way the app's
 * sign-in screen would; waits for network replies to land on the main thread.
 */
public final class Harness
{
    private Harness()
    {
    }

    public static ApiServer startServer() throws Exception
    {
        ApiServer server = new ApiServer();
        String url = server.start();
        JSONObject demo = server.data.getJSONArray("accounts").getJSONObject(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit()
                .putString(SessionStore.API_URL, url)
                .putString("auth_username", demo.getString("username"))
                .putString("auth_token", demo.getString("token"))
                .putString("user_phone", demo.getString("phone"))
                .putString("balance_str", ApiServer.rupiah(demo.getLong("balance")))
                .putString("products", server.data.getJSONObject("catalogue").getJSONArray("products").toString())
                .putString("payment_methods", server.data.getJSONObject("order").getJSONArray("payment_methods").toString())
                .putString("customer_checks", server.data.getJSONObject("order").getJSONArray("customer_checks").toString())
                .commit();
        // A device creates the manifest's providers when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            sleep();
        }
    }

    /** Lets queued work and network replies land for the given time. */
    public static void settle(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
    }

    private static void sleep()
    {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
