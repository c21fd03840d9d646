/*
 * Applies a font named by the TextViewPlus styleable attribute to any TextView, loading it through
 * FontCache so each asset is built once.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ih.app.btsdlsvc.StyleableAttrs;

public class CustomFontHelper
{
    public static void setCustomFont(TextView textView, Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.TextViewPlus);
        // Index 0 holds the font asset name; it is null when the attribute is absent.
        String customFont = a.getString(0);
        setCustomFont(textView, customFont, context);
        a.recycle();
    }

    public static void setCustomFont(TextView textView, String customFont, Context context) {
        // A missing attribute, or a failed load returning null from FontCache, leaves the view's
        // current typeface as it is.
        if (customFont == null) {
            return;
        }
        Typeface typeface = FontCache.get(customFont, context);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
