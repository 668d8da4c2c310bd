/*
 * Makes a normal toast and tints its background by a style constant. DEFAULT_STYLE leaves the
 * toast untinted.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Toast;

/**
 * Makes the app's toasts; the style tints the toast by its kind.
 */
public class ToastHelper
{
    public static final int DEFAULT_STYLE = 0;
    public static final int ERROR = 1;
    public static final int SUCCESS = 2;
    public static final int INFO = 3;
    public static final int WARNING = 4;

    /**
     * The style value indexes this array. Entry 0 is never read, because the default style skips
     * tinting, and a style outside 0–4 would throw.
     */
    private static final int[] COLORS = {0, 0xFFC62828, 0xFF2E7D32, 0xFF1565C0, 0xFFEF6C00};

    public static Toast make(Context context, CharSequence text, int duration, int style)
    {
        Toast toast = Toast.makeText(context, text, duration);
        // Text toasts on newer Android versions have no view, so those stay untinted.
        if (style != DEFAULT_STYLE && toast.getView() != null) {
            toast.getView().setBackgroundTintList(ColorStateList.valueOf(COLORS[style]));
        }
        return toast;
    }
}
