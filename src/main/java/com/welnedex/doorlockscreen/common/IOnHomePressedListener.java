/*
 * Callback for a press and a long press of the home key.
 */
package com.welnedex.doorlockscreen.common;

public interface IOnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
