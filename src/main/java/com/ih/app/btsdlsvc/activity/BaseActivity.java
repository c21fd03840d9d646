/*
 * Common base for the app's activities. It wraps the context with Calligraphy, locks portrait
 * orientation and registers each instance with ActivityManager from onCreate until onDestroy. It
 * colours the status bar on API 23 and later, and forces a font scale of 1 with capped display
 * density on create and on every resume. Static helpers read the density and height of an
 * Activity's screen, and the showPopup methods post confirm dialogs to the UI thread.
 * doorGlobal.HOME_KEY_CLICK is set by onUserLeaveHint and cleared on the next resume of any
 * subclass.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.usercls.ActivityManager;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.util.LogDebug;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

	public static final int RESULT_NEED_REBOOT = 2;
	public static String TAG = "BaseActivity";
	private static boolean _hasFocus;
	private static boolean _lockScreenReserved;
	private ActivityManager am = ActivityManager.getInstance();


	/**
	 * The context must be an Activity, because it is cast to reach the WindowManager. Returns the
	 * density factor rather than the dpi, e.g. 3.0 for a 480 dpi screen.
	 */
	static public float getDensity(Context pContext) {

		Context c = pContext;

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float dpi = metrics.densityDpi;
		float density = metrics.density;

		LogDebug.logd(TAG, "dpi    :" + dpi);
		LogDebug.logd(TAG, "Density:" + density);

		return density;
	}

	public static void reserveLockScreen(boolean bLock) {
		_lockScreenReserved = bLock;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The Calligraphy wrap has to happen here, before any view is inflated, so that its font
		// handling reaches the layouts.
		Context context = CalligraphyContextWrapper.wrap(base);
		super.attachBaseContext(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			// An exception in these steps is printed, and creation continues with the status bar
			// and font setup.
			try {
					super.onCreate(savedInstanceState);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					am.addActivity(this);
			} catch (Exception e) {
					e.printStackTrace();
			}

		// 23버전 이상 상태바 색상 변경 코드
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.color_eef0f1));
			// Requests dark status bar icons so they stay visible on the light bar colour set
			// above.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		}

		Configuration configuration = getResources().getConfiguration(); // 글꼴 확대 기능 꺼져있는지 확인
		// A user font size other than 1 is overridden so that text lays out at the designed size;
		// setFontNdislpaySize repeats this on each resume.
		if (configuration.fontScale != 1) {
			configuration.fontScale = 1;//non-scalable
			getBaseContext().getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

		}

		setFontNdislpaySize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made by addActivity in onCreate.
		am.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogDebug.logd(TAG, "onPause========");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on each resume, because the configuration may have changed while the activity
		// was in the background.
		setFontNdislpaySize();
		LogDebug.logd(TAG, "Resume========");
		// Cleared here and set in onUserLeaveHint, so it is true only after the user leaves and
		// before any activity resumes again.
		doorGlobal.HOME_KEY_CLICK = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Application.instance().isUselessState();
	}

	@Override
	protected void onUserLeaveHint() {
		LogDebug.logd(TAG, "Home Button Touch [MAIN]");
		doorGlobal.HOME_KEY_CLICK = true;
		super.onUserLeaveHint();
	}

	/* ===========
	 * DIALOG...
	 *===========*/

	public void showPopup(final String message) {
		// Posted with runOnUiThread so that worker threads can call it; a failure to show the
		// dialog is printed, not thrown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					PopupMessage.showConfirm(getContext(), getString(R.string.NoticeMsgTitle), message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showPopupAndPressBack(final String message) {
		// goBackPress is passed to showConfirm along with the message, and it calls this
		// activity's onBackPressed when it runs.
		final Runnable goBackPress = new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		};
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					PopupMessage.showConfirm(getContext(), getString(R.string.NoticeMsgTitle), message, goBackPress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the screen height in dp, not px: heightPixels divided by density, e.g. 2400 px at
	 * density 3.0 gives 800. The context must be an Activity, as in getDensity.
	 */
	public static float getPxHeightPerDensity(Context context) {

		float density = getDensity(context);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int deviceHeight = metrics.heightPixels;
		LogDebug.logd(TAG, "deviceHeight:(px)" + deviceHeight);
		LogDebug.logd(TAG, "deviceHeight:(dp)" + (float) deviceHeight / density);

		return (float) deviceHeight / density;
	}

	/**
	 * Besides resetting the font scale, this caps density. Any device with a scaledDensity above 4
	 * is clamped to 4.0 and 640 dpi. Samsung and LG devices are also snapped to 4.0, 3.0 or 2.0;
	 * for example, 2.75 becomes 3.0 and 480 dpi, and values of 1.5 or less are unchanged. The
	 * result is copied into the application context's metrics with setTo.
	 */
	private void setFontNdislpaySize() {
		if (getResources().getConfiguration().fontScale != 1.0f) {
			Configuration configuration = getResources().getConfiguration();
			configuration.fontScale = 1;
			getApplicationContext().getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		}

		DisplayMetrics displayMetrics = null;
		if (getResources().getDisplayMetrics().scaledDensity > 4.0f) {
			displayMetrics = getResources().getDisplayMetrics();
			displayMetrics.density = 4.0f;
			displayMetrics.scaledDensity = 4.0f;
			displayMetrics.densityDpi = 640;
			getApplicationContext().getResources().getDisplayMetrics().setTo(displayMetrics);
		} else if (DoorServiceUtil.isSamsungBrand() || DoorServiceUtil.isLgBrand()) {
			displayMetrics = getResources().getDisplayMetrics();

			if (getResources().getDisplayMetrics().scaledDensity >= 3.5f) {
				displayMetrics.density = 4.0f;
				displayMetrics.scaledDensity = 4.0f;
				displayMetrics.densityDpi = 640;
			} else if (getResources().getDisplayMetrics().scaledDensity > 2.5f) {
				displayMetrics.density = 3.0f;
				displayMetrics.scaledDensity = 3.0f;
				displayMetrics.densityDpi = 480;
			} else if (getResources().getDisplayMetrics().scaledDensity > 1.5f) {
				displayMetrics.density = 2.0f;
				displayMetrics.scaledDensity = 2.0f;
				displayMetrics.densityDpi = 320;
			}
			getApplicationContext().getResources().getDisplayMetrics().setTo(displayMetrics);
		}

		LogDebug.logd(TAG,"onCreate: ========"+getResources().getDisplayMetrics().toString());
	}

    /**
     * Both accessors return the activity itself; showPopup uses getContext as the dialog's
     * context.
     */
    public Activity getActivity(){
        return this;
    }

    public Context getContext(){
        return this;
    }

}
