/*
 * Wraps an AlertDialog built by Builder from the loading_dialog layout. With withLocation, build
 * adds a show listener, so each show starts findLocation. findLocation asks for location updates
 * from GPS when it is on, else from the network provider, keeps the first fix in the default
 * preferences and then stops. A main-looper timer ends the request after LOCATION_TIMEOUT. The
 * dialog closes on a fix when asked to, on timeout, or at once when the request throws.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.kimnoon.cell.R;

/**
 * A dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog
{
    /**
     * 15 seconds, in milliseconds as postDelayed takes it.
     */
    static final long LOCATION_TIMEOUT = 15000;

    private final AlertDialog dialog;

    private LoadingDialog(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        dialog.setOnDismissListener(listener);
    }

    /** Asks one location fix from the best enabled provider; gives up after LOCATION_TIMEOUT ms. */
    private void findLocation(Activity activity, boolean dismissOnLocation)
    {
        // The manager, handler and listener are made on each call, so every show of the dialog
        // starts its own request and timer.
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Stopping updates and clearing this handler's pending timeout means only the
                // first fix is stored and the timer can no longer fire. So without
                // dismissOnLocation the dialog stays open after a fix until the caller dismisses
                // it.
                manager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("longitude", String.valueOf(location.getLongitude()))
                        .putString("latitude", String.valueOf(location.getLatitude()))
                        .putLong("location_updated", System.currentTimeMillis())
                        .apply();
                // Skips dismissing when the activity is already finishing.
                if (dismissOnLocation && !activity.isFinishing()) {
                    dismiss();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        try {
            // The network provider is used without checking that it is on; if it gives no fix, the
            // timeout closes the dialog.
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // A minimum time and distance of 0 take fixes as soon as the provider has them. The
            // main looper delivers them on the UI thread, where dismiss is called.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            // The timeout dismisses whatever dismissOnLocation says and stores nothing.
            handler.postDelayed(() -> {
                manager.removeUpdates(listener);
                if (!activity.isFinishing()) {
                    dismiss();
                }
            }, LOCATION_TIMEOUT);
        } catch (SecurityException | IllegalArgumentException e) {
            // SecurityException comes without location permission and IllegalArgumentException for
            // a provider the device lacks. Either way the dialog closes at once and no location is
            // saved.
            dismiss();
        }
    }

    /**
     * Until set, message is null, which build shows as R.string.please_wait_, and the dialog is
     * cancelable.
     */
    public static class Builder
    {
        final Context context;
        String message;
        boolean cancelable = true;
        Activity locationActivity;
        boolean dismissOnLocation;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Makes the dialog find the device's location while it shows: the fix is stored in the
         * preferences (longitude, latitude, location_updated), then, with dismissOnLocation, the
         * dialog closes; it also closes when no fix comes in time or the location can't be read.
         */
        public Builder withLocation(Activity activity, boolean dismissOnLocation)
        {
            this.locationActivity = activity;
            this.dismissOnLocation = dismissOnLocation;
            // Order matters: a message set before withLocation is kept, a later setMessage
            // replaces the default, and a later setCancelable(true) undoes the forced false.
            if (message == null) {
                message = context.getString(R.string.getting_location);
            }
            cancelable = false;
            return this;
        }

        public LoadingDialog build()
        {
            View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
            ((TextView) view.findViewById(R.id.message)).setText(message != null ? message : context.getString(R.string.please_wait_));
            // create does not show the dialog; the caller calls show.
            LoadingDialog loading = new LoadingDialog(new AlertDialog.Builder(context).setView(view).setCancelable(cancelable).create());
            if (locationActivity != null) {
                // The lookup starts when the dialog is shown, not when it is built.
                loading.dialog.setOnShowListener(d -> loading.findLocation(locationActivity, dismissOnLocation));
            }
            return loading;
        }
    }
}
