/*
 * A RelativeLayout that fades to 80% opacity while pressed and restores full opacity on release,
 * dimming the whole group with its children.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AlphaRelativeLayout extends RelativeLayout {

    public AlphaRelativeLayout(Context context) {
        super(context);
    }

    public AlphaRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // 0.8 here versus 0.5 in the image and text variants, so a pressed container fades less.
        final float alpha = pressed ? 0.8f : 1.0f;
        setAlpha(alpha);
    }
}
