/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static
 * singletons and cached contexts by reflection, so no state leaks between tests run in the same
 * process. It also offers helpers to start HomeActivity as the launcher would, list the lock
 * windows added to the window manager, and drain the main looper.
 */
package com.welnedex.doorlockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.lockscreen.Locker;
import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.widget.DoorLayout;
import com.welnedex.doorlockscreen.widget.PasscodeView;
import com.welnedex.doorlockscreen.widget.PatternLocker;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric keeps static fields between tests: the app's singletons are cleared before each one.
 */
public abstract class AppTestSupport {

    @Before
    public void clearStatics() throws Exception {
        // Fields are looked up by their private names. If one of those fields is renamed, every
        // test fails here with NoSuchFieldException.
        setStatic(PreferencesHelper.class, "_instance", null);
        setStatic(Locker.class, "lcView", null);
        setStatic(BlankActivity.class, "mContext", null);
        setStatic(DoorLayout.class, "_instance", null);
        setStatic(PasscodeView.class, "mContext", null);
        setStatic(PatternLocker.class, "mContext", null);
        setStatic(PatternLocker.class, "pager", null);
        // This flag is public, so it is reset directly rather than through reflection.
        LockScreenService.started = false;
    }

    protected static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** HomeActivity as the launcher starts it. */
    protected static HomeActivity startHome() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    /** The lock windows that Locker has added. */
    protected static List<DoorLayout> lockWindows() {
        Context app = RuntimeEnvironment.getApplication();
        List<DoorLayout> locks = new ArrayList<>();
        // The shadow window manager lists every view added through it. Only DoorLayout views are
        // kept, in the order they were added, so get(0) is the first lock window.
        for (Object view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof DoorLayout) locks.add((DoorLayout) view);
        }
        return locks;
    }

    protected static void idle() {
        // idle() runs the tasks that are already due on the main looper without moving its clock
        // forward. Delayed work needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // A null receiver is used because the fields are static. setAccessible is what allows
        // writing the private ones.
        field.setAccessible(true);
        field.set(null, value);
    }
}
