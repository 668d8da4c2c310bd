// Stand-in for the reCAPTCHA client (a sign-in-like Google service, not served here), under the
// minified names the app calls (n4.c_2): it hands back a token made from the site key so the
// register flow runs; it verifies nothing.
package n4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import t3.b_2;

/**
 * a(context) gives the client, q(siteKey) asks for a token, h and e add the success and failure
 * listeners; the answer comes on the main thread once both can be added.
 */
public class c_2 {
    public interface OnSuccess {
        void onSuccess(Object result);
    }

    public interface OnFailure {
        void onFailure(Exception e);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String siteKey;

    private c_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }

    /** Asks a token for the site key. */
    public c_2 q(String siteKey) {
        this.siteKey = siteKey;
        return this;
    }

    /** Adds the success listener, called with a d_2.a_2 unless the activity has gone. */
    public c_2 h(Activity activity, OnSuccess listener) {
        handler.post(() -> {
            if (!activity.isFinishing() && siteKey != null && !siteKey.isEmpty()) {
                listener.onSuccess(new d_2.a_2("stand-in-" + siteKey + "-" + System.currentTimeMillis()));
            }
        });
        return this;
    }

    /** Adds the failure listener, called with a t3.b_2 when no site key was given. */
    public c_2 e(Activity activity, OnFailure listener) {
        handler.post(() -> {
            if (!activity.isFinishing() && (siteKey == null || siteKey.isEmpty())) {
                listener.onFailure(new b_2("no site key"));
            }
        });
        return this;
    }
}
