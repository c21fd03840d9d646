/*
 * Static bridge between other components and the door-lock data and push settings. The lookups
 * reload the door-lock list from the database on every call and return the first matching item.
 * The registration callbacks turn a server result into push parameters, register push and persist
 * Settings.
 */
package com.ih.app.btsdlsvc;

import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.rest.api.DoorLockIGPInfo;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.service.DBManager;

import java.util.ArrayList;

public class Interfaces {
    /**
     * Clears the DBManager cache and reloads it from the database, returning an empty list instead
     * of null.
     */
    private static ArrayList<ConnectedDevItem> getDoorLocks() {
        final DBManager dbManager = DBManager.instance();
        dbManager.clear_all();
        dbManager.doorlock_dev_loadfromDB();
        ArrayList<ConnectedDevItem> doorlockdevicelist  = dbManager.connectedList_getAll();
        if(doorlockdevicelist == null) {
            doorlockdevicelist = new ArrayList<ConnectedDevItem>();
        }

        return doorlockdevicelist;
    }

    /**
     * Returns the first item whose thing id equals the argument, or null when none matches.
     */
    public static ConnectedDevItem getDoorLockWithThingId(String thingId) {
        ConnectedDevItem deviceInfo = null;
        for (ConnectedDevItem bd : getDoorLocks()) {
            if (bd.getThingId().equals(thingId)) {
                deviceInfo = bd;
                break;
            }
        }

        return deviceInfo;
    }

    /**
     * Same first-match search as above, keyed on the user id.
     */
    public static ConnectedDevItem getDoorLockWithUserId(String userId) {
        ConnectedDevItem deviceInfo = null;
        for (ConnectedDevItem bd : getDoorLocks()) {
            if (bd.getUserId().equals(userId)) {
                deviceInfo = bd;
                break;
            }
        }

        return deviceInfo;
    }

    public static void onRegisterDoorLockIGPInfo(DoorLockIGPInfo.Result igpInfo) {
        Settings settings = Settings.instance();
        // The new parameters replace any previous ones and are registered before Settings is
        // saved.
        settings.pushParameters = Settings.PushParameters.fromIgpInfo(igpInfo);
        settings.pushParameters.registerPush2();
        settings.save();
    }

    public static void onRegisterDoorLockTry(DoorLockRegisterTry.Result igpInfo) {
        Settings settings = Settings.instance();
        settings.pushParameters = Settings.PushParameters.fromRegisterTry(igpInfo);
        settings.pushParameters.registerPush2();
        settings.save();
    }

    public static void onChangeRecordLogsOn(String thingId, boolean onOff) {
    }
}
