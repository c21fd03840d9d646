/*
 * A RelativeLayout whose only addition is the annotation making a CoordinatorLayout attach
 * MoveSlidingBehavior by default. The three constructors mirror the superclass so the view can be
 * built in code or inflated from XML.
 */
package com.ih.app.btsdlsvc.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

@CoordinatorLayout.DefaultBehavior(value = MoveSlidingBehavior.class)
public class CustomRelativeLayout extends RelativeLayout {
    public CustomRelativeLayout(final Context context) {
        super(context);
    }

    public CustomRelativeLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomRelativeLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
