package com.welnedex.doorlockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.lockscreen.Locker;
import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.widget.DoorLayout;
import com.welnedex.doorlockscreen.widget.PasscodeView;
import com.welnedex.doorlockscreen.widget.PatternLocker;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests: the app's singletons are cleared before each one.
 */
public abstract class AppTestSupport {

    @Before
    public void clearStatics() throws Exception {
        setStatic(PreferencesHelper.class, "_instance", null);
        setStatic(Locker.class, "lcView", null);
        setStatic(BlankActivity.class, "mContext", null);
        setStatic(DoorLayout.class, "_instance", null);
        setStatic(PasscodeView.class, "mContext", null);
        setStatic(PatternLocker.class, "mContext", null);
        setStatic(PatternLocker.class, "pager", null);
        LockScreenService.started = false;
    }

    protected static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
