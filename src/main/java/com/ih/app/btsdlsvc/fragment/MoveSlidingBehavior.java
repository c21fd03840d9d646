/*
 * A CoordinatorLayout behavior that makes its child depend on any Snackbar layout. On each change
 * of that layout, it shifts the child by the Snackbar's translation minus its height, never
 * downward. On removal, it resets the shift.
 */
package com.ih.app.btsdlsvc.fragment;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

// Moves the view up while a Snackbar is shown
class MoveSlidingBehavior  extends CoordinatorLayout.Behavior<View> {

    /**
     * True on API 11 and above; when false, no dependency is declared and the child never moves.
     */
    private static final boolean SNACKBAR_BEHAVIOR_ENABLED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public MoveSlidingBehavior() {
        super();
    }

    /**
     * Needed when the behavior is named from XML layout attributes.
     */
    public MoveSlidingBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,View child,View dependency)
    {
        return SNACKBAR_BEHAVIOR_ENABLED && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,View child,View dependency)
    {
        // Example: height 120 and translation 120 (hidden below) gives 0; translation 0 (fully
        // shown) gives -120, lifting the child 120 px. Math.min keeps the shift at or above zero.
        child.setTranslationY(Math.min(0,dependency.getTranslationY()-dependency.getHeight()));
        // Returns true because the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent,View child,View dependency)
    {
        child.setTranslationY(0);
    }
}
