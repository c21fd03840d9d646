/*
 * An image view that drops to half opacity while pressed and returns to full opacity on release,
 * as touch feedback.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AlphaImageView extends AppCompatImageView {
    public AlphaImageView(Context context) {
        super(context);
    }

    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Runs after super, so the pressed state is already updated; 0.5 while pressed, 1.0
        // otherwise.
        final float alpha = pressed ? 0.5f : 1.0f;
        setAlpha(alpha);
    }
}
