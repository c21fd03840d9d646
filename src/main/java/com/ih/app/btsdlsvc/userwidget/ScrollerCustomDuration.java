/*
 * A Scroller that scales each requested scroll duration by mScrollFactor.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    private double mScrollFactor;

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
        mScrollFactor = 1;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // With the factor at 1, a 250 ms request stays 250 ms; the product is truncated to int.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }

}
