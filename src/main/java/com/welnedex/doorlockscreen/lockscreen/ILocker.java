/*
 * Declares the controller for a lock-screen overlay window. It builds and tears down the window,
 * shows or hides it, adjusts its layout params and keep-screen-on timing, and exposes the window
 * manager and preferences it uses.
 */
package com.welnedex.doorlockscreen.lockscreen;

import android.view.WindowManager;

import com.welnedex.doorlockscreen.common.PreferencesHelper;

public interface ILocker {

    void initLocker();
    void resetScreen();
    void unlockScreen(boolean shouldNotify);

    void updateBlur(float radius);
    void updateBluetooth(boolean enable);
    void updateAutoRotation(boolean auto);
    void updateSilent(boolean enable);

    WindowManager getWindowManager();
    WindowManager.LayoutParams getWindowLayoutParams();

    boolean isUnProtected();

    void screenOn();

    void reset();

    void showHide(boolean show);

    void updateLayoutParam(WindowManager.LayoutParams param);

    PreferencesHelper getPreferenceHelper();

}
