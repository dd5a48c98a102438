/*
 * Registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS between startWatch and stopWatch. The
 * broadcast's "reason" extra is mapped to one of two listener calls: "homekey" goes to
 * onHomePressed and "recentapps" goes to onHomeLongPressed. startWatch and stopWatch must be
 * paired on the same context.
 */
package com.welnedex.doorlockscreen.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the Home key (reason "homekey") or the recent-apps key (reason
 * "recentapps") closes the system dialogs, between startWatch and stopWatch.
 */
public class HomeWatcher {
    private final Context mContext;
    private IOnHomePressedListener mListener;
    private BroadcastReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(IOnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        // A second startWatch call does nothing until stopWatch, so the receiver is never
        // registered twice.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // The listener is read on each broadcast, so it may be set or replaced after
                // startWatch. A missing reason, or any other reason, is ignored.
                if (mListener == null || reason == null) {
                    return;
                }
                if (reason.equals("homekey")) {
                    mListener.onHomePressed();
                } else if (reason.equals("recentapps")) {
                    mListener.onHomeLongPressed();
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Clearing the field makes stopWatch safe to call repeatedly and lets startWatch
            // register a fresh receiver.
            mReceiver = null;
        }
    }
}
