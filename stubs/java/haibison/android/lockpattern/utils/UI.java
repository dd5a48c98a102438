// Stand-in for the lock-pattern library's UI helper: widens a dialog window on large screens.
package haibison.android.lockpattern.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Window;

public final class UI {

    private UI() {
    }

    /** On a large or xlarge screen a floating window gets 60% of the screen width; others are left alone. */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        if (!window.isFloating()) return;
        Resources res = window.getContext().getResources();
        int size = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int width = (int) (res.getDisplayMetrics().widthPixels * 0.6f);
            window.setLayout(width, window.getAttributes().height);
        }
    }
}
