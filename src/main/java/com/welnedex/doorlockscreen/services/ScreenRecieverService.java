/*
 * Watches screen and call state to bring up the lock overlay. On create it disables the system
 * keyguard, listens for call-state changes and registers for screen on/off and the enable/disable
 * actions. Screen-on is relayed as ACTION_SCREEN_ON. Screen-off, while enabled and not in a call,
 * starts LockScreenService if it isn't running, or sends it ACTION_SCREEN_OFF if it is. A ringing
 * call hides the overlay and the return to idle reshows it, all through package-scoped broadcasts.
 */
package com.welnedex.doorlockscreen.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welnedex.doorlockscreen.lockscreen.IUnlockDelegate;

import java.util.Iterator;

public class ScreenRecieverService extends Service {


    private BroadcastReceiver broadcastReceiver;
    /**
     * Delivered only through the registered receiver; disabling also stops this service.
     */
    public static final String LOCK_DISABLE = "com.lock.DISABLE";
    public static final String LOCK_ENABLE = "com.lock.ENABLE";
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mLock;
    /**
     * Gates screen-off handling; a new instance starts enabled, since LOCK_DISABLE also stops the
     * service.
     */
    private boolean enabled = true;
    private TelephonyManager tm;
    /**
     * True from a ringing state until the next idle; an off-hook call that never rang leaves it
     * false, so init also checks the live call state.
     */
    private boolean isOnCall = false;

    private PhoneListener listener;

    /**
     * Static, so call-state updates are handled one at a time across instances.
     */
    private static Object callStateLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mLock = mKeyguardManager.newKeyguardLock("keyguard");
        // The keyguard stays disabled while this service lives; onDestroy re-enables it through
        // the same lock object.
        mLock.disableKeyguard();

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        listener = new PhoneListener();
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(LOCK_ENABLE);
        theFilter.addAction(LOCK_DISABLE);
        this.broadcastReceiver = new ScreenStateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.broadcastReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.broadcastReceiver, theFilter);
        }

    }

    private void init(Context context) {

        // isOnCall covers a ringing call and the OFFHOOK check covers an answered or outgoing
        // call; either case skips locking.
        if (!isOnCall && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            // When the service has just been started, no broadcast is sent: startService returns
            // before its onCreate registers the receiver, and that onCreate builds the overlay
            // itself if the lock is enabled.
            if (checkAndStartService(LockScreenService.class)) {
                sendBroadcast(new Intent(IUnlockDelegate.ACTION_SCREEN_OFF)
                        .setPackage(context.getPackageName()));
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (this.broadcastReceiver != null) {
            unregisterReceiver(this.broadcastReceiver);
            broadcastReceiver = null;
        }

        if (mLock != null)
            mLock.reenableKeyguard();

        // LISTEN_NONE unregisters the call-state listener.
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    // Returns true if the service is already running, otherwise starts it and returns false
    boolean checkAndStartService(Class<?> servClass) {
        boolean retVal = false;
        ActivityManager.RunningServiceInfo curService;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (Iterator<ActivityManager.RunningServiceInfo> i = manager
                .getRunningServices(Integer.MAX_VALUE).iterator(); i.hasNext(); ) {
            curService = i.next();
            if (servClass.getName().equals(curService.service.getClassName())) {
                retVal = true;
                break;
            }
        }
        if (retVal) {
            return true;
        } else {
            // Any exception from startService is swallowed and still yields false, so the caller
            // only skips the broadcast.
            try {
                startService(new Intent(this, servClass));
            } catch (Exception e) {
            }
            return false;
        }
    }

    class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(LOCK_ENABLE)) {
                enabled = true;
            } else if (action.equals(LOCK_DISABLE)) {
                enabled = false;
                stopSelf();
            } else {
                // Screen-on is forwarded whatever the enabled flag is.
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    sendBroadcast(new Intent(IUnlockDelegate.ACTION_SCREEN_ON)
                            .setPackage(context.getPackageName()));
                }
                if (Intent.ACTION_SCREEN_OFF.equals(action) && enabled) {
                    init(context);
                }
            }
        }
    }

    class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            synchronized (callStateLock) {
                onCall(state);
            }
        }
    }

    private void onCall(int state) {
        // The overlay is reshown only if a ringing call hid it. An off-hook state leaves isOnCall
        // unchanged.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (isOnCall) {
                sendBroadcast(
                        new Intent(IUnlockDelegate.ACTION_SHOW).setPackage(getPackageName()));
            }
            isOnCall = false;
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            isOnCall = true;
            sendBroadcast(
                    new Intent(IUnlockDelegate.ACTION_HIDE).setPackage(getPackageName()));
        }
    }



}
