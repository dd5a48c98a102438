/*
 * Unlock callback for the overlay, plus the broadcast actions and extra key the services use to
 * drive it.
 */
package com.welnedex.doorlockscreen.lockscreen;

public interface IUnlockDelegate {

    String ACTION_SHOW = "locker.show";
    String ACTION_HIDE = "locker.hide";

    String ACTION_SCREEN_ON = "locker.poweron";
    String ACTION_SCREEN_OFF = "locker.poweroff";

    String EXTRA_PREVIEW = "preview";

    void onUnlock();

}
