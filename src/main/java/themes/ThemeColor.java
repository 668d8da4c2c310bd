package themes;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours of the current theme.
 */
public class ThemeColor {
    /** The colour the theme gives the attribute, or the default when it gives none. */
    public static int getColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultColor;
    }
}
