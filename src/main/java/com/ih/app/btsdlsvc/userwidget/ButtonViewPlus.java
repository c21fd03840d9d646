/*
 * A framework Button that, when inflated with attributes, swaps its typeface for a font asset
 * chosen by the current app language. It follows the same path as AlphaTextView: it logs the
 * inputs, then loads and applies the asset in setCustomFont(Context, String). It has no
 * pressed-state fade.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.StyleableAttrs;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.util.LogDebug;

/**
 * Silences the lint hint to extend the AppCompat button, as this class extends the plain Button.
 */
@SuppressLint("AppCompatCustomView")
public class ButtonViewPlus
        extends Button
{
    private static final String TAG = "Button";

    /**
     * Buttons created in code skip the font swap and keep the default typeface.
     */
    public ButtonViewPlus(Context context) {
        super(context);
    }

    public ButtonViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public ButtonViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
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

        // Language.CHI takes the first asset path and all others the second. A failed load leaves
        // the typeface untouched.
        setCustomFont(context, RestHelper.getLanguage() == Language.CHI ? "fonts/MicrosoftYaHei.ttf" : "fonts/NanumSquareR.ttf");
        a.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            // Loaded fresh on every call, with no cache.
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            LogDebug.logi(TAG, "Could not get typeface: " + e.getMessage() + "(" + asset + ")");
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
