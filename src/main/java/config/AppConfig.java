package config;

import android.content.Context;

import com.kimnoon.cell.R;

import org.json.JSONObject;

import app.data.SessionStore;

/**
 * The parts of the app config (stored by the home screen under "config") that are read as
 * objects. The location policy is the config's "location_policy" object:
 * {"required": bool, "strict": bool, "permission_message", "gps_message", "denied_message"}.
 */
public class AppConfig {
    private final Context context;
    private final SessionStore store;

    public AppConfig(Context context) {
        this.context = context;
        this.store = SessionStore.getInstance(context);
    }

    public LocationPolicy getLocationPolicy() {
        Object policy = store.getConfig("location_policy", new JSONObject());
        return new LocationPolicy(context, policy instanceof JSONObject ? (JSONObject) policy : new JSONObject());
    }

    /** Whether registration needs the device's location, and what to tell the user about it. */
    public static class LocationPolicy {
        private final Context context;
        private final JSONObject policy;

        LocationPolicy(Context context, JSONObject policy) {
            this.context = context;
            this.policy = policy;
        }

        public Flags getFlags() {
            return new Flags(policy.optBoolean("required", false), policy.optBoolean("strict", false));
        }

        /** Shown before asking the permission (HTML). */
        public String getPermissionMessage() {
            return policy.optString("permission_message", context.getString(R.string.location_permission_message));
        }

        /** Shown when the location service (GPS) is off (HTML). */
        public String getGpsMessage() {
            return policy.optString("gps_message", context.getString(R.string.location_gps_message));
        }

        /** Shown when the permission was refused (HTML); empty shows nothing. */
        public String getDeniedMessage() {
            return policy.optString("denied_message", "");
        }
    }

    /** required: the location is asked before registering; strict: refusing it leaves the screen. */
    public static class Flags {
        private final boolean required;
        private final boolean strict;

        Flags(boolean required, boolean strict) {
            this.required = required;
            this.strict = strict;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isStrict() {
            return strict;
        }
    }
}
