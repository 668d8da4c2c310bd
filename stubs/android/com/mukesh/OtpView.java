// Stand-in for the OTP input library (com.mukesh:otpview), which no registry reachable here
// serves: an EditText with the members the app calls.
package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A digit field of a set length; the completion listener gets the code once that many digits
 * are in. A masking character hides the digits; the layout's input type sets the keyboard and
 * whether they start hidden.
 */
public class OtpView extends AppCompatEditText
{
    private int itemCount = 4;
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLetterSpacing(0.5f);
        setItemCount(itemCount);
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (listener != null && s.length() == itemCount) {
                    listener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setItemCount(int count)
    {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener)
    {
        this.listener = listener;
    }

    /** Only the look changes: TextView sets the same digits again, which is no new completion. */
    public void setMaskingChar(String maskingChar)
    {
        OnOtpCompletionListener completion = listener;
        listener = null;
        setTransformationMethod(maskingChar == null ? null : PasswordTransformationMethod.getInstance());
        listener = completion;
    }

    public void setItemBackground(Drawable background)
    {
        setBackground(background);
    }
}
