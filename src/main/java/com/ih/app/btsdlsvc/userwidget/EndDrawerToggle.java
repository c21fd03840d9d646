package com.ih.app.btsdlsvc.userwidget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Toggle for a drawer at the END edge, opened and closed by a separate menu icon. It only updates
 * that icon's accessibility description.
 */
public class EndDrawerToggle extends ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private DrawerLayout drawerLayout;
    private final AlphaImageView menuIcon;
    private String openDrawerContentDesc;
    private String closeDrawerContentDesc;
    private final RelativeLayout mainContentLayout;
    private final Activity acvitity;

    /**
     * Drawer toggle for a drawer at the end edge, driven by the given menu icon.
     *
     * @param acvitity The Activity which holds the drawer.
     * @param drawerLayout The DrawerLayout to link to the given Toolbar.
     * @param toolbar The Toolbar to connect the DrawerLayout to.
     * @param openDrawerContentDescRes A String resource to describe the "open drawer" state to accessibility services.
     * @param closeDrawerContentDescRes A String resource to describe the "close drawer" state to accessibility services.
     */
    public EndDrawerToggle(Activity acvitity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes, RelativeLayout mainContentLayout, AlphaImageView menuIcon) {
        super(acvitity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerLayout = drawerLayout;
        this.openDrawerContentDesc = acvitity.getString(openDrawerContentDescRes);
        this.closeDrawerContentDesc = acvitity.getString(closeDrawerContentDescRes);
        this.mainContentLayout = mainContentLayout;
        this.menuIcon = menuIcon;
        this.acvitity = acvitity;

        // No shadow and a transparent scrim, so the content behind is not dimmed while the drawer
        // is open.
        this.drawerLayout.setDrawerElevation(0);
        this.drawerLayout.setScrimColor(ContextCompat.getColor(this.acvitity, android.R.color.transparent));

        this.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override public void onDrawerOpened(View drawerView) {
        // When open, the icon's description states its next action, closing.
        setPosition(1);
    }

    @Override public void onDrawerClosed(View drawerView) {
        setPosition(0);
    }

    @Override public void onDrawerSlide(View drawerView, float slideOffset) {
        // Offset is clamped to the 0..1 range before use.
        slideOffset = Math.min(1f, Math.max(0, slideOffset));
        setPosition(slideOffset);
    }

    @Override public void onDrawerStateChanged(int newState) {
    }

    public void setPosition(float position)
    {
        // Only the exact ends change the description; mid-slide values such as 0.4 keep the
        // previous one.
        if (position == 1) {
            menuIcon.setContentDescription(closeDrawerContentDesc);
        } else if (position == 0) {
            menuIcon.setContentDescription(openDrawerContentDesc);
        }
    }

    @Override
    public void syncState() {
        final boolean isEnd = drawerLayout.isDrawerOpen(Gravity.END);
        float position = (isEnd) ? 1f : 0f;
        setPosition(position);
    }

    /**
     * Opens or closes the END drawer depending on its current state.
     */
    public void toggle() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }
}
