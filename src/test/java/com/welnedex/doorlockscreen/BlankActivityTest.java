/*
 * Tests BlankActivity, the activity the lock opens with a key extra to start another app. Each
 * test first shows the lock through LockScreenService. It then checks that a key hides the lock
 * and clears LockScreenService.started, starts the matching app with its own request code, and
 * that coming back, or a Home or recent-apps key, re-arms the lock and finishes the activity.
 */
package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.view.View;

import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.widget.DoorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    private DoorLayout lockOn() {
        // The service is started directly with flags 0 and start id 1, which adds the lock window
        // this test then watches.
        Robolectric.buildService(LockScreenService.class, new Intent(app, LockScreenService.class))
                .create().startCommand(0, 1);
        return lockWindows().get(0);
    }

    private ActivityController<BlankActivity> open(String key) {
        Intent intent = new Intent(app, BlankActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null key leaves the extra out entirely, which is how the no-key case is reached.
        if (key != null) intent.putExtra(BlankActivity.EXTRA_LOCK_KEY, key);
        return Robolectric.buildActivity(BlankActivity.class, intent).setup();
    }

    private void assertHidden(DoorLayout lock) {
        assertFalse(LockScreenService.started);
        assertEquals(View.GONE, lock.getVisibility());
    }

    private void assertReArmed(DoorLayout lock, BlankActivity blank) {
        assertTrue(LockScreenService.started);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertTrue(blank.isFinishing());
    }

    /**
     * This registers a fake package with the shadow package manager: its application flags, one
     * activity and that activity's intent filter, so intent resolution in the code under test can
     * find it.
     */
    private void install(String pkg, String cls, int flags, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addActivityIfNotPresent(new ComponentName(pkg, cls));
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    @Test
    public void eachKeyHidesTheLockAndStartsItsApp() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.android.calculator2", "com.android.calculator2.Calculator", 0, launcher);
        IntentFilter camera = new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        // The camera app is installed with FLAG_SYSTEM, and the test expects the camera key to
        // target its package, com.android.camera2.
        install("com.android.camera2", "com.android.camera.CameraActivity", ApplicationInfo.FLAG_SYSTEM, camera);
        DoorLayout lock = lockOn();

        // Each row holds the key, the expected action, the expected package (null means the intent
        // names none), and the request code, kept as a string because the table is String[][].
        String[][] cases = {
                {"open_emergency", "com.android.phone.EmergencyDialer.DIAL", null, "203"},
                {"open_alarm", AlarmClock.ACTION_SET_ALARM, null, "202"},
                {"open_calculator", Intent.ACTION_MAIN, "com.android.calculator2", "201"},
                {"open_camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, "com.android.camera2", "200"}};
        for (String[] c : cases) {
            BlankActivity blank = open(c[0]).get();
            assertHidden(lock);
            IntentForResult started = shadowOf(blank).getNextStartedActivityForResult();
            assertEquals(c[0], c[1], started.intent.getAction());
            // The package may come from an explicit component or from setPackage, so whichever is
            // present is compared.
            assertEquals(c[0], c[2], started.intent.getComponent() != null
                    ? started.intent.getComponent().getPackageName() : started.intent.getPackage());
            assertEquals(c[0], Integer.parseInt(c[3]), started.requestCode);
            // The same lock window is reused across all four rows. Each back press must restore it
            // before the next key hides it again.
            blank.onBackPressed();
            assertReArmed(lock, blank);
        }
    }

    @Test
    public void comingBackOrHomeOrRecentKeyReArmsTheLock() throws Exception {
        DoorLayout lock = lockOn();
        ActivityController<BlankActivity> alarm = open("open_alarm");
        // The activity is paused and resumed with more than a second between, the gap after which
        // coming back is expected to re-arm the lock.
        alarm.pause();
        Thread.sleep(1100); // app classes read the real clock, not Robolectric's
        alarm.resume();
        assertReArmed(lock, alarm.get());

        for (String reason : new String[]{"homekey", "recentapps"}) {
            BlankActivity blank = open("open_emergency").get();
            // A close-system-dialogs broadcast with any other reason must leave the lock hidden.
            // Only the two listed reasons re-arm it.
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "other"));
            idle();
            assertHidden(lock);
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idle();
            assertReArmed(lock, blank);
        }
    }

    @Test
    public void forgetWithoutGoogleAccountReArmsAtOnceAndNoKeyJustFinishes() {
        DoorLayout lock = lockOn();
        // Here "open_forget" re-arms and finishes at once, without starting any app.
        assertReArmed(lock, open("open_forget").get());

        // With no key, the activity just finishes, starts nothing and leaves the lock armed.
        BlankActivity blank = open(null).get();
        assertTrue(blank.isFinishing());
        assertNull(shadowOf(blank).getNextStartedActivity());
        assertTrue(LockScreenService.started);
    }
}
