/*
 * A framework TextView that, when built with XML attributes, replaces its typeface with a font
 * asset chosen by the current app language. Construction goes through setCustomFont(Context,
 * AttributeSet), which logs the styling inputs, then setCustomFont(Context, String). The second
 * method loads the asset directly and applies it, or logs the error and returns false.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.StyleableAttrs;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * Silences the lint hint to extend AppCompatTextView, as this class extends TextView.
 */
@SuppressLint("AppCompatCustomView")
public class TextViewPlus
        extends TextView
{
    private static final String TAG = "TextView";

    /**
     * No attributes, so the default typeface is kept.
     */
    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // Recycled at the end of the method, after the font has been applied.
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.TextViewPlus);
        a.getString(0);
        LogDebug.logd(TAG,"Get typeface: "
                + (attrs == null ? null : attrs.getClassAttribute())
                + "( " + RestHelper.getLanguage()
                + " / " + R.style.TextViewPlus
                + " / " + R.style.monospaceTextViewStyle
                + " / " + 0
                + " / " + StyleableAttrs.TextViewPlus
                + " )");

        // Language.CHI picks the first path and any other language the second.
        setCustomFont(context, RestHelper.getLanguage() == Language.CHI ? "fonts/MicrosoftYaHei.ttf" : "fonts/NanumSquareR.ttf");
        a.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            // A load error leaves the current typeface in place.
            LogDebug.logi(TAG, "Could not get typeface: " + e.getMessage() + "(" + asset + ")");
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
