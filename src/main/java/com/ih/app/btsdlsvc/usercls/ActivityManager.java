package com.ih.app.btsdlsvc.usercls;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Registry of the live screens: BaseActivity adds itself in onCreate and removes itself in
 * onDestroy.
 */
public class ActivityManager {
	private static ActivityManager instance = new ActivityManager();
	private ArrayList<Activity> activityList = new ArrayList<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}
}
