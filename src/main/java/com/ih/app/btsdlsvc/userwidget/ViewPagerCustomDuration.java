/*
 * Replaces ViewPager's page-change scroller with a fixed 200 ms accelerating animation and ignores
 * touch input unless doorGlobal.IS_DOOR_OPEN is true. Both constructors install the scroller right
 * after the superclass constructor, so the first page change already uses it. The swap goes
 * through reflection on ViewPager's private scroller field. If that field cannot be found, the
 * pager keeps its stock animation. Touch handling reads the global door flag on every event, so
 * swiping turns on and off as that flag changes, with no call into this class.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class ViewPagerCustomDuration extends ViewPager {

    /**
     * Set only by postInitViewPager. The constructors install a separate MyScroller through
     * setMyScroller and leave this field null.
     */
    private ScrollerCustomDuration mScroller = null;

    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void postInitViewPager() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
    }

    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void setMyScroller()
    {
        try
        {
            // Looks up ViewPager's private field by name. If the field is missing or not
            // accessible, the exception is printed and the pager keeps its default scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");

            mScroller.setAccessible(true);
            mScroller.set(this, new MyScroller(getContext()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses an accelerating curve, and every programmatic page scroll lasts 200 ms whether it
     * covers one page or several.
     */
    public class MyScroller extends Scroller
    {
        public MyScroller(Context context) {
            super(context, new AccelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 200);
        }
    }



    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super(context, attrs), because ViewPager creates its own scroller in its
        // constructor, and this call then overwrites it.
        setMyScroller();
    }

    public ViewPagerCustomDuration(Context context) {
        super(context);
        setMyScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the door flag is false, the pager never steals gestures, so child views get all
        // touch events.
        return doorGlobal.IS_DOOR_OPEN?super.onInterceptTouchEvent(ev):
                false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        try {
            // Returning false while the door is closed leaves swipes unconsumed. Any exception
            // from the superclass is logged as a full stack trace and also treated as not handled.
            return doorGlobal.IS_DOOR_OPEN? super.onTouchEvent(ev)
                    : false;
        } catch (Exception err) {
            StringWriter outErrors = new StringWriter();
            err.printStackTrace(new PrintWriter(outErrors));
            LogDebug.logi("INFO", outErrors.toString());
            return false;
        }
    }
}
