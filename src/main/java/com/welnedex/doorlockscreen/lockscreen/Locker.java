/*
 * Shows a full-screen overlay window, built from a DoorLayout and added through the WindowManager,
 * that serves as the lock screen. While the view is attached, initLocker only reshows it;
 * otherwise it builds the window and stores this instance as the static singleton. getViewParam
 * builds the window params and records the flags minus FLAG_KEEP_SCREEN_ON in withoutOn.
 * resetScreen adds the keep-on flag back, and a delayed runnable strips it again, so the screen
 * stays awake only for a timed period. LockScreenService.started is shared with the service and
 * tracks whether the overlay is showing.
 */
package com.welnedex.doorlockscreen.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.widget.DoorLayout;

public class Locker implements ILocker {

    private Context context;

    private PreferencesHelper appPreference;
    private WindowManager mWindowManager;
    private DoorLayout mMainView;

    /**
     * Set by initLocker; getInstance returns null until some Locker has run it.
     */
    private static ILocker lcView;

    /**
     * The params currently applied to the overlay; getViewParam creates them, and resetScreen and
     * mClearRunnable edit the flags in place before pushing them through updateLayoutParam.
     */
    private WindowManager.LayoutParams layoutParam;
    private IUnlockDelegate mDelegate;

    /**
     * Drops FLAG_KEEP_SCREEN_ON by masking the flags with withoutOn, so the screen can time out
     * again. A withoutOn of zero means the params were never built. The cleared flag keeps it from
     * reapplying until resetScreen re-arms it. While the lock is hidden it does nothing, so
     * showHide re-arms it when the lock is shown again.
     */
    private Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            if (LockScreenService.started && !cleared && layoutParam != null
                    && mWindowManager != null && withoutOn != 0) {
                // ANDing clears FLAG_KEEP_SCREEN_ON and any other bit that was absent when
                // withoutOn was captured; for example, flags equal to withoutOn | KEEP_SCREEN_ON
                // come back as exactly withoutOn.
                layoutParam.flags = withoutOn & layoutParam.flags;
                cleared = true;
                updateLayoutParam(layoutParam);
            }
        }
    };

    public PreferencesHelper getPreferenceHelper() {
        return appPreference;
    }

    public static ILocker getInstance() {
        return lcView;
    }


    @Override
    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    @Override
    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParam;
    }

    @Override
    public boolean isUnProtected() {
        return unSecured;
    }

    /**
     * Only loads and reloads the shared preferences helper; the window is not created until
     * initLocker.
     */
    public Locker(Context context, IUnlockDelegate delegate) {
        this.context = context;
        this.mDelegate = delegate;
        appPreference = PreferencesHelper.getInstance(context
                .getApplicationContext());
        appPreference.reloadPref();
    }

    @Override
    public void updateBlur(float blurVal) {
    }

    @Override
    public void updateBluetooth(boolean enable) {
    }

    @Override
    public void updateAutoRotation(boolean auto) {
    }

    @Override
    public void updateSilent(boolean enable) {
    }

    /**
     * Always stores param, but updates the window only while both the view and the window manager
     * exist, so a call after unlockScreen just records it.
     */
    @Override
    public void updateLayoutParam(WindowManager.LayoutParams param) {
        layoutParam = param;

        if (mMainView != null && mWindowManager != null) {
            mWindowManager.updateViewLayout(mMainView, layoutParam);
        }

    }

    @Override
    @SuppressLint("WrongConstant")
    public void initLocker() {

        // While the overlay is still attached, a repeat call reshows it and restarts the clear
        // timer instead of adding a second window.
        if (mMainView != null && mWindowManager != null) {
            showHide(true);
            return;
        }

        // The service's receiver reads started to decide whether show and hide requests apply.
        LockScreenService.started = true;
        lcView = this;

        // Fetched before getViewParam, which reads the display's real size from it on KitKat and
        // later.
        mWindowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        mMainView = DoorLayout.getDoorLayout(context);
        // getViewParam also sets layoutParam, withoutOn and unSecured as side effects, so those
        // hold real values only from this point.
        mWindowManager.addView(mMainView, getViewParam(true));
        mMainView.openLayout();

        // Removing first leaves only one pending clear; after the overlay first appears the screen
        // stays on for 30 seconds.
        mHandler.removeCallbacks(mClearRunnable);
        mHandler.postDelayed(mClearRunnable, 30 * 1000);

    }

    /**
     * True once mClearRunnable has stripped FLAG_KEEP_SCREEN_ON; resetScreen and unlockScreen set
     * it back to false.
     */
    boolean cleared = false;

    @Override
    public void resetScreen() {

        // withoutOn stays zero until getViewParam runs, so this also returns early for any call
        // made before the window exists.
        if (mMainView == null || layoutParam == null || mWindowManager == null
                || withoutOn == 0) {
            return;
        }

        // Rebuilding from withoutOn, rather than ORing into the current flags, restores the exact
        // set captured at build time plus KEEP_SCREEN_ON.
        layoutParam.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | withoutOn;
        updateLayoutParam(layoutParam);

        mHandler.removeCallbacks(mClearRunnable);
        cleared = false;
        // After a screen-off the keep-on period is 10 seconds, shorter than the 30 used when the
        // overlay is shown.
        mHandler.postDelayed(mClearRunnable, 10 * 1000);

    }

    @Override
    public void showHide(boolean show) {
        if (mMainView != null) {
            // started mirrors visibility, so the service drops a hide while the overlay is hidden,
            // and mClearRunnable does nothing then; GONE leaves the window attached.
            LockScreenService.started = show;
            mMainView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                reset();
                mHandler.removeCallbacks(mClearRunnable);
                mHandler.postDelayed(mClearRunnable, 30 * 1000);
            }
        }
    }

    /**
     * The view is unregistered and its system UI made visible before removeView. Both references
     * are then nulled so that a later initLocker builds a fresh window. The service passes false
     * from onDestroy, so onUnlock, which calls stopSelf, is not called.
     */
    @SuppressLint("NewApi")
    @Override
    public void unlockScreen(boolean notify) {
        if (mWindowManager != null) {
            if (mMainView != null) {
                mMainView.unRegister();
                if (LockUtils.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    layoutParam.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
                    mWindowManager.updateViewLayout(mMainView, layoutParam);
                }

                mWindowManager.removeView(mMainView);
                mMainView = null;
            }
            mWindowManager = null;
        }
        // Cancelling the pending clear means no timer runs against the dropped window.
        mHandler.removeCallbacks(mClearRunnable);
        cleared = false;
        LockScreenService.started = false;
        if (mDelegate != null && notify) {
            mDelegate.onUnlock();
        }
    }

    @Override
    public void reset() {
        if (mMainView != null)
            mMainView.resetLayout();
    }

    /**
     * Handler() binds to the constructing thread's Looper and throws if that thread has none;
     * every timed clear runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * True when the secured-lock preference is off; set only in getViewParam and read through
     * isUnProtected.
     */
    private boolean unSecured = false;

    // Window flags without FLAG_KEEP_SCREEN_ON
    int withoutOn = 0;


    /**
     * Besides returning the params, this sets unSecured, withoutOn and layoutParam.
     */
    @SuppressLint("NewApi")
    private WindowManager.LayoutParams getViewParam(boolean ismainView) {
        // Starts as a full-screen TYPE_SYSTEM_ERROR window that dismisses the keyguard and shows
        // over it; the steps below change the type, UI flags and size by API level.
        WindowManager.LayoutParams mParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        // An unsecured lock uses TYPE_PHONE and, on KitKat and later, also lays out fullscreen and
        // stable.
        unSecured = !appPreference.isSecuredLockEnabled();

        if (unSecured) {
            mParam.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        if (LockUtils.API >= Build.VERSION_CODES.KITKAT) {

            if (unSecured) {
                mParam.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                mParam.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            Point point = new Point();
            mWindowManager.getDefaultDisplay().getRealSize(point);
            mParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The height is the larger real-screen dimension, so the window spans the long side in
            // either orientation; a 1080x2340 display gives 2340.
            mParam.height = point.y > point.x ? point.y : point.x;
            mParam.flags |= WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
            mParam.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            mParam.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        }

        // API 14 to 18 cannot overlap the KitKat block above. The else branch covers API 11 to 13,
        // and also KitKat and later, where hardware acceleration is already set.
        if (LockUtils.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && LockUtils.API <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mParam.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            mParam.flags |= WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
            mParam.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN && unSecured) {
                mParam.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

        } else if (LockUtils.API >= Build.VERSION_CODES.HONEYCOMB) {
            mParam.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        mParam.gravity = Gravity.TOP | Gravity.CENTER;
        mParam.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        mParam.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Captured after every other flag and before KEEP_SCREEN_ON, so masking with withoutOn
        // later removes the keep-on bit.
        withoutOn = mParam.flags;
        mParam.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mParam.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        mParam.windowAnimations = android.R.style.Animation_Toast;

        // The window's brightness is set only for the main view and only when automatic brightness
        // is off.
        if (!LockUtils.SystemUtil.isAutoBrightness(context) && ismainView) {
            mParam.screenBrightness = LockUtils.SystemUtil.getBrightness(context);
        }

        layoutParam = mParam;

        return layoutParam;
    }

    @Override
    public void screenOn() {
    }

}
