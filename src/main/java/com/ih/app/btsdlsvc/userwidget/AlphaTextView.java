/*
 * A text view that, when inflated with attributes, replaces its typeface with a font asset picked
 * by the current app language, and fades to half opacity while pressed. The attribute constructors
 * call setCustomFont(Context, AttributeSet), which logs the styling inputs and passes an asset
 * path to setCustomFont(Context, String). That method loads the asset and applies it, or logs and
 * keeps the current typeface if loading throws.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.StyleableAttrs;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.LogDebug;

public class AlphaTextView
        extends AppCompatTextView
{
    private static final String TAG = "TextView";

    /**
     * Without an AttributeSet the font swap is skipped and the default typeface stays.
     */
    public AlphaTextView(Context context) {
        super(context);
    }

    public AlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public AlphaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // The TypedArray must be recycled once used, which happens at the end of this method.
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

        // Language.CHI selects the first asset path and every other language the second; the
        // language is read only at construction.
        setCustomFont(context, RestHelper.getLanguage() == Language.CHI ? "fonts/MicrosoftYaHei.ttf" : "fonts/NanumSquareR.ttf");
        a.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            // Each call loads the asset anew instead of going through FontCache.
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            LogDebug.logi(TAG, "Could not get typeface: " + e.getMessage() + "(" + asset + ")");
            // Returning false tells callers the typeface was left unchanged.
            return false;
        }

        setTypeface(tf);
        return true;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        final float alpha = pressed ? 0.5f : 1.0f;
        setAlpha(alpha);
    }
}
