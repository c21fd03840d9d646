package com.ih.app.btsdlsvc;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.service.DBManager;

import org.robolectric.util.ReflectionHelpers;

/** Setup shared by the widget and keep-alive tests: a registered door, a placed widget. */
public final class WidgetsFixture {
    public static final String USER = "87654321";

    private WidgetsFixture() {
    }

    /** A door registered in slot 0 as registration leaves it: its database row and its slot. */
    public static void door(String mac, String model, String nick, int autoOpen) {
        Context app = TestSupport.app();
        DBManager.instance().connectedDev_savetoDB_Result(mac, "empty", model, nick, "Kim", USER, "THNG-" + nick,
                100, "1.0.0", "empty", 0, 0, 0, 0, 0, 0, 0, 0, 0, autoOpen, 0, 0, 0, 0);
        Preference pref = new Preference(app);
        pref.set_PREF_KEY_LOCK_INDEX_0(mac);
        pref.set_PREF_KEY_AUTOCONNECTION(autoOpen == 1);
    }

    /** The launcher binds a widget of the provider: the system then sends that provider the update for it. */
    public static int place(Class<? extends AppWidgetProvider> provider, int id) {
        Context app = TestSupport.app();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        ReflectionHelpers.callConstructor(provider).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        TestSupport.idle(0);
        return id;
    }

    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(TestSupport.app())).getViewFor(widgetId);
    }
}
