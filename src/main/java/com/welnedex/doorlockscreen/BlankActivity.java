/*
 * Launches one helper app (calculator, alarm, camera, emergency dialer or an account password
 * check), chosen by the "key" extra, while the lock screen is hidden and a touch-swallowing strip
 * covers the status bar. startUp reads the extra and starts the helper, then hides the Locker and
 * adds the strip; with no extra it closes at once. The back key, Home, a later resume, a result
 * from the helper and a failed launch all lead to initLock, which removes the strip, re-arms or
 * restarts the lock and finishes. Only a confirmed account password unlocks: MyHandler then
 * removes the strip, stops LockScreenService and finishes. The static mContext holds the running
 * instance for getInstance and MyHandler, and onFinish clears it.
 */
package com.welnedex.doorlockscreen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welnedex.doorlockscreen.common.HomeWatcher;
import com.welnedex.doorlockscreen.common.IOnHomePressedListener;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.lockscreen.Locker;
import com.welnedex.doorlockscreen.services.LockScreenService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlankActivity extends Activity {
	public static final String EXTRA_LOCK_KEY = "key";
	public static final String EXTRA_LOCK_CALC = "open_calculator";
	public static final String EXTRA_LOCK_CAMERA = "open_camera";
	public static final String EXTRA_LOCK_EMER = "open_emergency";
	public static final String EXTRA_LOCK_ALARM = "open_alarm";
	public static final String EXTRA_LOCK_FRGT = "open_forget";
	/**
	 * Set in startUp and cleared in onFinish, so MyHandler acts on whichever instance is current
	 * or on none.
	 */
	private static BlankActivity mContext = null;
	private Handler mHandler = new MyHandler();
	private CustomViewGroup disableStatusBarView;
	private WindowManager manager;
	/**
	 * Set just before the helper is launched, so onResume and onActivityResult can ignore the
	 * callbacks that come straight from the launch.
	 */
	long startTime = 0;

	public static BlankActivity getInstance() {
		return mContext;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private HomeWatcher mHomeWatcher;

	private void startUp() {
		mContext = this;
		if (getIntent().hasExtra(EXTRA_LOCK_KEY)) {
			startTime = System.currentTimeMillis();
			String extra = getIntent().getStringExtra(EXTRA_LOCK_KEY);
			if (extra != null) {
				if (extra.equalsIgnoreCase(EXTRA_LOCK_CALC))
					startCalculator();
				else if (extra.equalsIgnoreCase(EXTRA_LOCK_ALARM))
					startAlarmclock();
				else if (extra.equalsIgnoreCase(EXTRA_LOCK_CAMERA))
					startCamera();
				else if (extra.equalsIgnoreCase(EXTRA_LOCK_EMER))
					startEmergencyDialer();
				else if (extra.equalsIgnoreCase(EXTRA_LOCK_FRGT))
					forgetPass();
			}
			// A helper that failed to start has already gone through initLock, which calls finish,
			// so hiding the locker and adding a strip here would be wasted on a closing activity.
			if (isFinishing())
				return;
			try {
				// hide the locker while the launched app is in front
				Locker.getInstance().showHide(false);
				coverStatusBar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without the key extra there is nothing to launch, so the activity closes and leaves
			// the lock as it is.
			mContext.onFinish();
		}
	}

	@SuppressLint("WrongConstant")
	private void coverStatusBar() {
		try {
			manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

			disableStatusBarView = new CustomViewGroup(this);
			// The width is MATCH_PARENT and the height is the status bar's. If adding the overlay
			// fails, the error is only printed and the status bar stays usable.
			WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, LockUtils.ScreenUtil.getStatusBarHeight(this),
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			// The strip takes no focus and is not touch-modal, so touches outside it still reach
			// the helper app while touches over the status bar are eaten.
			localLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			localLayoutParams.gravity = Gravity.TOP;
			manager.addView(disableStatusBarView, localLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void forgetPass() {
		try {
			// Asks the system to confirm the first Google account's password. With no Google
			// account, accounts[0] throws and the catch re-arms the lock.
			mHomeWatcher.startWatch();
			AccountManager am = AccountManager.get(BlankActivity.this);
			Account[] accounts = am.getAccountsByType("com.google");
			Account account = accounts[0];
			if (account == null) {
				initLock();
			} else {
				// The answer comes back later on MyAccManCallback, not in this call.
				am.confirmCredentials(account, null, this,
						new MyAccManCallback(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			initLock();

		}
	}

	@Override
	public void onBackPressed() {
		initLock();
	}

	class MyAccManCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Bundle b = result.getResult();
				// True sends 0 (unlock) and false sends 100 (relock). A cancelled request throws
				// from getResult and sends nothing.
				mHandler
						.sendEmptyMessage(b.getBoolean(AccountManager.KEY_BOOLEAN_RESULT) ? 0
								: 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A view group laid over the status bar that swallows all touches.
	 */
	public static class CustomViewGroup extends ViewGroup {
		public CustomViewGroup(Context context) {
			super(context);
		}

		/**
		 * No children are ever added, so there is nothing to lay out; the view exists only to
		 * catch touches.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r,
				int b) {
		}

		/**
		 * Intercepts every touch event
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return true;
		}
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// After onFinish mContext is null, so a result that arrives late is dropped.
			if (mContext != null) {
				if (msg.what == 100) {
					mContext.initLock();
				} else {
					// The strip is attached to the WindowManager, not to this activity, so it has
					// to be removed before finishing or it would stay on screen.
					mContext.remove();
					mContext.stopService(new Intent(mContext,
							LockScreenService.class));
					mContext.onFinish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Example: launch at startTime 10000, resume at 11500 gives 1500 > 1000, so the user
			// has come back here and the lock is re-armed; a resume within the first second is
			// skipped.
			if (System.currentTimeMillis() - startTime > 1000)
				initLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Results that arrive within 200 ms of the launch are ignored; any later result
			// relocks.
			if (System.currentTimeMillis() - startTime > 200)
				initLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The activity opens and closes with no animation, so nothing flashes between the lock and
		// the helper.
		this.overridePendingTransition(0, 0);
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomePressedListener());
		startUp();
	}

	public void onFinish() {
		try {
			// The null check lets onFinish run more than once without stopping the watcher twice.
			if (mHomeWatcher != null) {
				mHomeWatcher.stopWatch();
				mHomeWatcher = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.finish();
		this.overridePendingTransition(0, 0);
		// Cleared last, so getInstance returns null and MyHandler ignores messages after this.
		mContext = null;
	}

	class HomePressedListener implements IOnHomePressedListener {
		@Override
		public void onHomePressed() {
			initLock();
		}

		@Override
		public void onHomeLongPressed() {
			initLock();
		}
	}

	@SuppressLint("WrongConstant")
	public void startAlarmclock() {
		try {
			mHomeWatcher.startWatch();
			Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request codes 200 to 203 only tell launches apart; onActivityResult does not read
			// them.
			this.startActivityForResult(i, 202);
		} catch (Exception e) {
			initLock();
		}
	}

	public void startCalculator() {
		try {
			mHomeWatcher.startWatch();
			List<String> calcs = new ArrayList<String>();
			PackageManager pm = getPackageManager();
			List<PackageInfo> aps = pm.getInstalledPackages(0);
			Intent i = null;
			// Any installed package whose lowercase name contains "calcul" qualifies; the first
			// one with a launch intent wins, in the order getInstalledPackages returns them.
			for (PackageInfo a : aps) {
				String pkg = a.packageName.toLowerCase(Locale.ENGLISH);
				if (pkg.contains("calcul")) {
					calcs.add(a.packageName);
				}
			}
			if (calcs.size() > 0) {
				for (int n = 0; n < calcs.size(); n++) {
					i = pm.getLaunchIntentForPackage(calcs.get(n));
					if (i != null)
						break;
				}
				if (i == null) {
					initLock();
					return;
				}
				// Drops the flags that came with the launch intent, so the calculator starts as a
				// plain activity for result.
				i.setFlags(0);
				this.startActivityForResult(i, 201);
			} else {
				initLock();
			}
		} catch (Exception e) {
			initLock();
		}
	}

	private void remove() {
		try {
			if (manager != null)
				if (disableStatusBarView != null)
					manager.removeViewImmediate(disableStatusBarView);

			// Nulled so that a second remove does nothing.
			disableStatusBarView = null;
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Removes the strip, brings the lock back and closes; every relock path ends here.
	 */
	private void initLock() {
		remove();
		// If the Locker instance exists it is re-armed directly; otherwise the service is started
		// instead.
		if (Locker.getInstance() != null) {
			Locker.getInstance().initLocker();
		} else {
			mContext.startService(new Intent(mContext, LockScreenService.class));
		}
		onFinish();
	}

	@SuppressLint("WrongConstant")
	public void startCamera() {
		try {
			mHomeWatcher.startWatch();
			Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			PackageManager packageManager = getPackageManager();

			final List<ResolveInfo> resolvedInfos = packageManager
					.queryIntentActivities(i, 0);

			// Prefers the first resolver from a system package and stops at it; if none is found,
			// the generic intent is sent and the system picks the app.
			if (resolvedInfos.size() > 0) {
				final List<Intent> customIntents = new ArrayList<Intent>();

				for (ResolveInfo info : resolvedInfos) {
					String packageName = info.activityInfo.packageName;

					// Check if it's system package
					if ((packageManager.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA).flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
						final Intent customIntent = new Intent(
								MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
						customIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						customIntent.setPackage(packageName);
						customIntents.add(customIntent);
						break;
					}
				}

				if (customIntents.size() > 0) {
					startActivityForResult(customIntents.get(0), 200);
				} else {
					startActivityForResult(i, 200);
				}

			} else {
				startActivityForResult(i, 200);
			}
		} catch (Exception e) {
			initLock();
		}
	}

	@SuppressLint("WrongConstant")
	public void startEmergencyDialer() {
		try {
			mHomeWatcher.startWatch();
			Intent a = new Intent("com.android.phone.EmergencyDialer.DIAL");
			a.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// If no activity handles the action, the exception relocks instead of leaving the lock
			// hidden.
			this.startActivityForResult(a, 203);
		} catch (Exception e) {
			initLock();
		}
	}
}
