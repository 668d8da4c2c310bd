/*
 * Resolves a colour resource id into a ColorStateList for the given context by delegating to
 * AppCompatResources.
 */
package app.res;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Colour resources of the app's theme.
 */
public class ColorResources
{
    public static ColorStateList getColorStateList(Context context, int resId)
    {
        return AppCompatResources.getColorStateList(context, resId);
    }
}
