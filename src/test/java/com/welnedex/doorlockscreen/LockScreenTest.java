/*
 * Tests the lock screen end to end, running LockScreenService and ScreenRecieverService under
 * Robolectric and inspecting the DoorLayout windows they add. The tests cover the screen-off
 * start, hiding during a ringing call, status text and colours, battery icons, 12-hour time,
 * per-status switches, opening the doors by touch and by two quick volume presses, and preview.
 * They also cover PIN and pattern entry with their lockouts. Timed behaviour is driven by
 * advancing the main looper clock through later(). Background results from image loading and the
 * pattern check are waited for with idleUntil.
 */
package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedex.doorlockscreen.lockscreen.Locker;
import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.services.ScreenRecieverService;
import com.welnedex.doorlockscreen.widget.DoorLayout;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.LockPatternView.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
// App code in widget reads System.currentTimeMillis: instrumented, it follows the looper clock.
@Config(instrumentedPackages = "com.welnedex.doorlockscreen.widget")
public class LockScreenTest extends AppTestSupport {

    /**
     * Cells are given as (row, column): the whole top row left to right, then the middle of the
     * right column.
     */
    private static final List<Cell> RIGHT = Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2));
    /**
     * The wrong pattern is the bottom row, ending on the same cell as the right one.
     */
    private static final List<Cell> WRONG = Arrays.asList(Cell.of(2, 0), Cell.of(2, 1), Cell.of(2, 2), Cell.of(1, 2));

    private final Application app = RuntimeEnvironment.getApplication();

    private static ServiceController<LockScreenService> startLock(Intent intent) {
        ServiceController<LockScreenService> service =
                Robolectric.buildService(LockScreenService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    private DoorLayout lock() {
        startLock(new Intent(app, LockScreenService.class));
        return lockWindows().get(0);
    }

    private DoorLayout secureLock(int style) {
        prefs().setPinPassword("1234");
        // The pattern is stored as the SHA-1 text of its cells, and the PIN as plain "1234".
        prefs().setPattern(LockPatternUtils.patternToSha1(RIGHT).toCharArray());
        // Style 0 brings up the PIN pad and style 1 the pattern view, as the tests below use them.
        prefs().setLockStyle(style);
        return lock();
    }

    private static void later(long millis) {
        // This advances the looper clock and runs every task that falls due in that span. With the
        // widget package instrumented, widget code sees the same moved time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Background work (Glide, the pattern check's AsyncTask) delivers through the main looper.
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The wait is capped at 500 rounds of 10 ms, about five seconds of real time. If it times
        // out it returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void battery(int level, int status) {
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private boolean keyguardEnabled() {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("t"))).isEnabled();
    }

    private static boolean touch(View view) {
        // Only a down event at (10, 10) is sent. The return value tells whether the view consumed
        // it, which the pattern lockout test uses.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static void volume(View door) {
        door.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private void enter(View door, String pin) {
        for (char d : pin.toCharArray()) {
            // Each digit key is found by its resource name, btn_key_ followed by the digit.
            door.findViewById(app.getResources().getIdentifier("btn_key_" + d, "id", app.getPackageName())).performClick();
        }
    }

    private String nextBlankKey() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("key");
    }

    private static void draw(LockPatternView view, List<Cell> cells) throws InterruptedException {
        // The touches go to cell centres. For example, a 300 by 300 view gives 100 px cells, so
        // cell (1, 2) is touched at x 250 and y 150.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        for (int i = 0; i < cells.size(); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (cells.get(i).getColumn() + 0.5f) * w, (cells.get(i).getRow() + 0.5f) * h, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The progress bar going back to GONE marks the end of the background pattern check.
        View progress = ((View) view.getParent()).findViewById(R.id.progress_bar);
        idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void screenOffStartsTheLockAndARingingCallHidesItUntilIdle() {
        ServiceController<ScreenRecieverService> receiver =
                Robolectric.buildService(ScreenRecieverService.class).create().startCommand(0, 1);
        // While ScreenRecieverService runs, the keyguard is expected to be disabled. Destroying
        // the service must enable it again.
        assertFalse(keyguardEnabled());
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        startLock(started);
        View door = lockWindows().get(0);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(View.GONE, door.getVisibility());
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // A screen-off during a call must not start the lock service again.
        assertNull(shadowOf(app).getNextStartedService());
        later(30000);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(View.VISIBLE, door.getVisibility());
        // shown again, the screen may time out 30 s later
        later(30000);
        // After the timeout, the window flags no longer include FLAG_KEEP_SCREEN_ON.
        assertEquals(0, Locker.getInstance().getWindowLayoutParams().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        receiver.destroy();
        assertTrue(keyguardEnabled());
        // a stopped receiver no longer hides the lock for a call
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(View.VISIBLE, door.getVisibility());
    }

    @Test
    public void lockShowsStatusInSavedColoursWithTheChosenDoorAndWallpaper() throws Exception {
        prefs().setTimeTextColor(0xff112233);
        prefs().setDateTextColor(0xff223344);
        prefs().setNetworkColor(0xff334455);
        prefs().setBatteryColor(0xff445566);
        prefs().setDoor(3);
        prefs().setNoBackground(false);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkOperatorName("Carrier");
        DoorLayout door = lock();

        // The default is 24-hour time: the hour is shown as two digits and the AM/PM field is
        // empty.
        String hour = String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertEquals(hour, text(door, R.id.tv_time_1));
        assertEquals("", text(door, R.id.tv_time_a));
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd", Locale.US).format(new Date()), text(door, R.id.tv_date));
        assertEquals("Carrier", text(door, R.id.tv_network));
        assertEquals(0xff112233, color(door, R.id.tv_time_1));
        assertEquals(0xff223344, color(door, R.id.tv_date));
        assertEquals(0xff334455, color(door, R.id.tv_network));
        assertEquals(0xff445566, color(door, R.id.tv_battery_stat));
        // A stored door of 3 selects the drawable door4.
        assertEquals(R.drawable.door4, shadowOf(door.findViewById(R.id.door1).getBackground()).getCreatedFromResId());
        ImageView wallpaper = door.findViewById(R.id.back_image);
        idleUntil(() -> wallpaper.getDrawable() != null);
        assertNotNull(wallpaper.getDrawable());

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The connectivity broadcast makes the lock read the SIM state again. With no SIM, the
        // text becomes "No service".
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("No service", text(door, R.id.tv_network));
    }

    @Test
    public void batteryIconAndTextFollowLevelAndCharging() {
        DoorLayout door = lock();
        ImageView icon = door.findViewById(R.id.im_battery);
        // The rows pin both sides of each level boundary: up to 12 shows 10, 13 to 24 shows 25, 25
        // to 49 shows 50, 50 to 74 shows 75, and 75 or more shows 100.
        int[][] cases = {{12, R.drawable.battery_10}, {13, R.drawable.battery_25}, {24, R.drawable.battery_25},
                {25, R.drawable.battery_50}, {49, R.drawable.battery_50}, {50, R.drawable.battery_75},
                {74, R.drawable.battery_75}, {75, R.drawable.battery_100}, {99, R.drawable.battery_100}};
        for (int[] c : cases) {
            battery(c[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertEquals("level " + c[0], c[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals("Battery", text(door, R.id.tv_battery_stat));
        }
        // Status FULL is expected to read "Battery Full". Charging is expected to switch to the
        // charging icon and show the level as a percentage.
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("Battery Full", text(door, R.id.tv_battery_stat));
        battery(40, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Charging", text(door, R.id.tv_battery_stat));
        assertEquals("40%", text(door, R.id.tv_battery_per));
        assertEquals(R.drawable.charging, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void twelveHourTimeShowsHour1To12WithAmPm() {
        TimeZone zone = TimeZone.getDefault();
        try {
            prefs().setIs24(false);
            DoorLayout door = lock();
            int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            int[][] hours = {{13, 1}, {0, 12}, {12, 12}, {11, 11}};
            for (int[] h : hours) {
                // a zone in which the local hour is h[0]
                int offset = ((h[0] - utc) % 24 + 36) % 24 - 12;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
                // The time tick makes the lock reformat the time in the new default zone.
                send(new Intent(Intent.ACTION_TIME_TICK));
                assertEquals(String.format(Locale.US, "%02d", h[1]), text(door, R.id.tv_time_1));
                // Hour 0 shows as 12 AM and hour 12 as 12 PM. Hour 13 shows as 01 with a leading
                // space before PM.
                assertEquals(h[0] < 12 ? " AM" : " PM", text(door, R.id.tv_time_a));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eachStatusIsHiddenWhenItsSwitchIsOff() {
        prefs().setShowTime(false);
        prefs().setShowBattery(false);
        prefs().setShowNetwork(false);
        DoorLayout door = lock();
        // A status switched off is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, door.findViewById(R.id.lin_timeinfo).getVisibility());
        assertEquals(View.INVISIBLE, door.findViewById(R.id.lin_batteryInfo).getVisibility());
        assertEquals(View.INVISIBLE, door.findViewById(R.id.lin_networkInfo).getVisibility());
    }

    @Test
    public void touchOnTheLockOpensTheDoorsWithSoundAndUnlocks() {
        MediaPlayer[] player = new MediaPlayer[1];
        // The test keeps the last player the app creates, so its state can be checked after the
        // doors open.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        // The shadow player needs media info for each data source. Here every source reports a 10
        // s duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ServiceController<LockScreenService> service = startLock(new Intent(app, LockScreenService.class));
        View lockButton = lockWindows().get(0).findViewById(R.id.lock);
        touch(lockButton);
        assertNotNull(lockButton.getAnimation());
        // After 1.1 s the lock button is gone and the door sound is playing.
        later(1100);
        assertEquals(View.GONE, lockButton.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        later(3000);
        assertTrue(lockWindows().isEmpty());
        // With no PIN or pattern set, the doors finish opening within the next 3 s. The lock
        // window is then removed and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void twoVolumePressesWithin1sUnlockWhileQuickUnlockIsOn() {
        prefs().setEmergencyEnabled(false);
        DoorLayout door = lock();
        // With the emergency preference off, two presses in a row leave the lock in place.
        volume(door);
        volume(door);
        assertEquals(1, lockWindows().size());
        prefs().setEmergencyEnabled(true);
        volume(door);
        later(1000);
        // Exactly 1000 ms between presses is not quick enough. The next press comes with no delay
        // after this one and unlocks.
        volume(door);
        assertEquals(1, lockWindows().size());
        volume(door);
        assertTrue(lockWindows().isEmpty());
    }

    @Test
    public void previewFromHomeShowsTheLockWhileItIsOff() {
        prefs().setLockEnabled(false);
        // With the lock disabled, a normal start stops the service at once.
        assertTrue(shadowOf(startLock(new Intent(app, LockScreenService.class)).get()).isStoppedBySelf());
        // Row 1 on the home screen starts the lock service with a "preview" extra, which shows the
        // lock even while it is disabled.
        startHome().findViewById(1).performClick();
        Intent preview = shadowOf(app).getNextStartedService();
        assertTrue(preview.getBooleanExtra("preview", false));
        startLock(preview);
        assertEquals(1, lockWindows().size());
    }

    @Test
    public void doorsOpenOnAPinViewOverTheBlurredWallpaperAndTheRightPinUnlocks() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        prefs().setNoBackground(false);
        DoorLayout door = secureLock(0);
        ImageView wallpaper = door.findViewById(R.id.back_image);
        idleUntil(() -> wallpaper.getDrawable() != null);
        // A bitmap created from another bitmap shows that the wallpaper was processed rather than
        // shown as loaded.
        assertNotNull(shadowOf(((BitmapDrawable) wallpaper.getDrawable()).getBitmap()).getCreatedFromBitmap());
        volume(door);
        // With a PIN set, these volume presses do not remove the lock window.
        volume(door);
        touch(door.findViewById(R.id.lock));
        later(3000);
        assertEquals(View.GONE, door.findViewById(R.id.relZiper).getVisibility());
        assertEquals(View.VISIBLE, door.findViewById(R.id.passcodeview).getVisibility());
        // the wallpaper lies in front of the frame's opaque background, behind the PIN view
        assertSame(wallpaper, ((ViewGroup) door.findViewById(R.id.passcodeview)).getChildAt(0));
        assertEquals(1, lockWindows().size());
        // cancel on an empty PIN closes the doors; with the sound turned off they open twice more
        shadowOf(player[0]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Turning the sound off must not stop the doors from opening again.
        prefs().setSound(false);
        for (int i = 0; i < 2; i++) {
            door.findViewById(R.id.tv_keypad_cancel).performClick();
            assertEquals(View.VISIBLE, door.findViewById(R.id.relZiper).getVisibility());
            touch(door.findViewById(R.id.lock));
            later(3000);
            assertEquals(View.GONE, door.findViewById(R.id.relZiper).getVisibility());
        }

        // After a wrong PIN, the fourth dot is lit and the indicator shakes. 500 ms later the dots
        // are cleared.
        enter(door, "1111");
        assertTrue(door.findViewById(R.id.keydot_4).isSelected());
        assertNotNull(door.findViewById(R.id.keypad_indicate).getAnimation());
        later(500);
        assertFalse(door.findViewById(R.id.keydot_1).isSelected());
        // tv_forget is expected to open BlankActivity with the key "open_emergency".
        door.findViewById(R.id.tv_forget).performClick();
        assertEquals("open_emergency", nextBlankKey());
        enter(door, "1234");
        later(500);
        assertTrue(lockWindows().isEmpty());
    }

    @Test
    public void sixthWrongPinStartsA30SecondCountdownThatIgnoresKeys() {
        DoorLayout door = secureLock(0);
        // Five wrong PINs still leave the title as "Enter passcode". The sixth starts the
        // countdown.
        for (int i = 0; i < 5; i++) {
            enter(door, "0000");
            later(500);
        }
        assertEquals("Enter passcode", text(door, R.id.keypad_title));
        enter(door, "0000");
        // After 1.5 s of the 30 s countdown, the title reads 29 seconds left.
        later(1500);
        assertEquals("29 seconds left", text(door, R.id.keypad_title));
        assertEquals(View.VISIBLE, door.findViewById(R.id.forget).getVisibility());
        // During the countdown, a key press lights no dot.
        enter(door, "1");
        assertFalse(door.findViewById(R.id.keydot_1).isSelected());
        door.findViewById(R.id.forget).performClick();
        assertEquals("open_forget", nextBlankKey());

        // Once the countdown ends, the title is restored and keys work again.
        later(30000);
        assertEquals("Enter passcode", text(door, R.id.keypad_title));
        enter(door, "1");
        assertTrue(door.findViewById(R.id.keydot_1).isSelected());
    }

    @Test
    public void wrongPatternShowsWrongAndClearsAndTheRightOneUnlocks() throws Exception {
        DoorLayout door = secureLock(1);
        LockPatternView view = door.findViewById(R.id.patternView);
        draw(view, WRONG);
        // A wrong pattern switches the view to Wrong mode with its message, and the pattern is
        // cleared 1 s later.
        assertEquals(LockPatternView.DisplayMode.Wrong, view.getDisplayMode());
        assertEquals("Wrong pattern, try again", text(door, R.id.keypad_title));
        later(1000);
        assertTrue(view.getPattern().isEmpty());
        draw(view, RIGHT);
        later(500);
        assertTrue(lockWindows().isEmpty());
    }

    @Test
    public void fifthWrongPatternDisablesInputFor30Seconds() throws Exception {
        DoorLayout door = secureLock(1);
        LockPatternView view = door.findViewById(R.id.patternView);
        // For patterns the lockout comes on the fifth wrong try, where the PIN pad allows five
        // wrong tries before it.
        for (int i = 0; i < 4; i++) {
            draw(view, WRONG);
            later(1000);
        }
        assertEquals("Draw pattern to unlock", text(door, R.id.keypad_title));
        draw(view, WRONG);
        assertEquals("Too many attempts. Wait 30 seconds", text(door, R.id.keypad_title));
        // During the lockout, the pattern view does not consume touches.
        assertFalse(touch(view));
        // 31 s covers the 30 s lockout, after which drawing is accepted again.
        later(31000);
        assertEquals("Draw pattern to unlock", text(door, R.id.keypad_title));
        assertTrue(touch(view));
    }
}
