/*
 * Owns the Locker overlay and asks to be restarted through START_STICKY. It registers a receiver
 * for the show, hide, screen-on and screen-off actions, not exported on API 33 and later, and
 * forwards each to the Locker. The receiver uses the static started flag, which Locker also
 * writes, to drop redundant show or hide requests. The overlay is built on create when the lock
 * preference is enabled, or on a start intent with the preview extra. When the lock is secured the
 * service posts a minimal notification and runs in the foreground, and it stops itself once the
 * Locker reports an unlock.
 */
package com.welnedex.doorlockscreen.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.lockscreen.IUnlockDelegate;
import com.welnedex.doorlockscreen.lockscreen.Locker;

public class LockScreenService extends Service implements IUnlockDelegate {


    private BroadcastReceiver broadcastReceiver;
    /**
     * Shared with Locker: true while the overlay is showing, and false once it is hidden, unlocked
     * or the service is destroyed.
     */
    public static boolean started;

    private Locker lockView;

    @Override
    public void onCreate() {
        super.onCreate();

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(ACTION_SHOW);
        theFilter.addAction(ACTION_HIDE);
        theFilter.addAction(ACTION_SCREEN_ON);
        theFilter.addAction(ACTION_SCREEN_OFF);

        this.broadcastReceiver = new LockActionReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.broadcastReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.broadcastReceiver, theFilter);
        }

        // This service acts as both the Locker's context and its unlock delegate, so onUnlock
        // below ends the service.
        lockView = new Locker(this, this);

        if (lockView.getPreferenceHelper().isLockEnabled()) {
            lockView.initLocker();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // isUnProtected is false until getViewParam has run, so the notification is also posted
        // when the overlay was never built.
        if (lockView != null && !lockView.isUnProtected()) {
            initNotification();
        }

        // A preview request builds or reshows the overlay even when the lock is disabled;
        // otherwise a disabled lock stops the service.
        if (intent != null && intent.hasExtra(EXTRA_PREVIEW) && lockView != null) {
            lockView.initLocker();
        } else if (!lockView.getPreferenceHelper().isLockEnabled()) {
            stopSelf();
        }

        return Service.START_STICKY;
    }

    boolean inForeground = false;

    @SuppressLint({"NewApi", "WrongConstant"})
    private void initNotification() {

        // Below API 18 no notification is posted and the service stays in the background.
        if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            Notification.Builder mBuilder = new Notification.Builder(this);

            if (LockUtils.API >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            mBuilder.setPriority(Notification.PRIORITY_MIN);

            mBuilder.setShowWhen(false);

            mBuilder.setContentIntent(null);

            // startForeground requires a nonzero notification id.
            startForeground(0x101, mBuilder.build());

            inForeground = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        started = false;

        if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopForeground(true);
        }

        if (lockView != null) {
            // Passing false tears down the window without calling back onUnlock, which would call
            // stopSelf on a service that is already being destroyed.
            lockView.unlockScreen(false);
            lockView = null;
        }

        if (this.broadcastReceiver != null)
            unregisterReceiver(this.broadcastReceiver);
        super.onDestroy();
    }

    class LockActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive after onDestroy has cleared lockView are ignored.
            if (lockView == null)
                return;

            String action = intent.getAction();

            if (action.equals(ACTION_SHOW)) {
                // The started checks make show and hide idempotent: a show while visible or a hide
                // while hidden is dropped.
                if (!started)
                    lockView.showHide(true);

            } else if (action.equals(ACTION_HIDE)) {
                if (started)
                    lockView.showHide(false);
            } else if (action.equals(ACTION_SCREEN_ON)) {
                if (lockView != null)
                    lockView.screenOn();
            } else if (action.equals(ACTION_SCREEN_OFF)) {
                // Screen-off calls resetScreen, which restores KEEP_SCREEN_ON for another 10
                // seconds.
                if (lockView != null)
                    lockView.resetScreen();
            }
        }
    }

    /**
     * Called by Locker.unlockScreen when notify is true.
     */
    @Override
    public void onUnlock() {
        stopSelf();
    }

}
