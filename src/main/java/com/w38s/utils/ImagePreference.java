package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.kimnoon.cell.R;

/**
 * A preference row that shows an image at its end and a status as its summary (the print logo
 * and whether it is used).
 */
public class ImagePreference extends Preference
{
    private Bitmap image;

    public ImagePreference(Context context)
    {
        super(context);
        setWidgetLayoutResource(R.layout.preference_image);
    }

    /** A null image hides it. With notify, the shown row is redrawn now. */
    public void setImage(Bitmap image, boolean notify)
    {
        this.image = image;
        if (notify) {
            notifyChanged();
        }
    }

    public Bitmap getImage()
    {
        return image;
    }

    /** The status is the summary; setting the summary redraws the row whatever notify says. */
    public void setStatus(CharSequence status, boolean notify)
    {
        setSummary(status);
        if (notify) {
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        imageView.setImageBitmap(image);
        imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
    }
}
