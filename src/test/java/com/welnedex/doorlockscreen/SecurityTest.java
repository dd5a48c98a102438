/*
 * Exercises the lock security flow under Robolectric: HomeActivity's lock toggle and security row,
 * SecureActivity's verify screen, the privacy list of lock choices, and the fragments that create
 * a pin or a pattern. Helpers press keypad digits, draw pattern cells as touch events on a
 * laid-out LockPatternView, advance the main looper clock, and read the privacy rows as text. Each
 * test feeds input, then checks the fragment shown under the VERIFY, CREATE or SECURITY tag, the
 * preferences saved through prefs(), and the activity result. Timing matters: several steps take
 * effect only after settle() runs the looper past callbacks posted for later.
 */
package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.welnedex.doorlockscreen.fragment.PassCodeFragment;
import com.welnedex.doorlockscreen.fragment.PatternLockFragment;
import com.welnedex.doorlockscreen.fragment.PrivacyFragment;
import com.welnedex.doorlockscreen.fragment.SetPassCodeFragment;
import com.welnedex.doorlockscreen.fragment.SetPatternLockFragment;
import com.welnedex.doorlockscreen.services.ScreenRecieverService;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;
import haibison.android.lockpattern.widget.LockPatternView.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends AppTestSupport {

    /**
     * Cell.of takes row then column. The first pattern goes down the left column and then right to
     * (2,1); the second goes down the right column and then left to (2,1). Both are four cells
     * long.
     */
    private static final List<Cell> PATTERN = Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0), Cell.of(2, 1));
    private static final List<Cell> OTHER = Arrays.asList(Cell.of(0, 2), Cell.of(1, 2), Cell.of(2, 2), Cell.of(2, 1));
    /**
     * Indexed by digit, so KEYS[7] is the button for 7.
     */
    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3,
            R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runPatternChecksOnTheMainThread() {
        // Runs every AsyncTask inline on the calling thread, so a pattern check started by draw()
        // has finished by the time draw returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static SecureActivity secure(Intent intent) {
        return Robolectric.buildActivity(SecureActivity.class, intent).setup().get();
    }

    /** The activity as Home row 5 starts it. */
    private SecureActivity security() {
        return secure(new Intent(app, SecureActivity.class));
    }

    private ActivityController<SecureActivity> securityController() {
        return Robolectric.buildActivity(SecureActivity.class, new Intent(app, SecureActivity.class)).setup();
    }

    private static Fragment fragment(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void press(Activity activity, String digits) {
        // c - '0' maps the characters '0' to '9' onto 0 to 9; any other character would index
        // outside KEYS.
        for (char c : digits.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
    }

    private static void settle(long millis) {
        // Advances the paused main looper clock by millis and runs whatever was posted to come due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Privacy rows in order, a marked one followed by "*". */
    private static String rows(Activity activity) {
        // For example, rows with ids 1, 4, 2 and 5 where only row 2 shows img_item give "1 4 2*
        // 5".
        LinearLayout list = activity.findViewById(R.id.lin_passcode);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(row.getId()).append(row.findViewById(R.id.img_item).getVisibility() == View.VISIBLE ? "* " : " ");
        }
        return text.toString().trim();
    }

    private static String summary(Activity home) {
        // Subtitle of the home view with id 5, the security row.
        return ((TextView) home.findViewById(5).findViewById(R.id.subtitle)).getText().toString();
    }

    private static void draw(Activity activity, List<Cell> cells) {
        LockPatternView view = activity.findViewById(R.id.patternView);
        // An unmeasured view would give zero-size cells, so it is laid out once at 300 by 300.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        // Each cell is a third of the view, and touches land at cell centres; cell (2,1) is
        // touched at x = 1.5 × 100 = 150, y = 2.5 × 100 = 250.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            // The first cell is sent as the down event and the rest as moves, all with one
            // timestamp, so the view strings them into a single stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (c.getColumn() + 0.5f) * w, (c.getRow() + 0.5f) * h, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static char[] sha1(List<Cell> cells) {
        // The same SHA-1 form that setPattern takes, so the stored pattern can be compared as
        // text.
        return LockPatternUtils.patternToSha1(cells).toCharArray();
    }

    @Test
    public void toggleWithoutSecureLockTurnsTheLockOff() {
        // No pin or pattern is set, so toggling disables the lock at once and stops
        // ScreenRecieverService.
        prefs().setLockEnabled(true);
        HomeActivity home = startHome();
        home.findViewById(R.id.lin_toggle).performClick();
        assertFalse(prefs().isLockEnabled());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Enable Lock Screen", ((TextView) home.findViewById(R.id.tv_lock)).getText().toString());
    }

    @Test
    public void toggleWithPinAsksSecureActivityWhichDisablesTheLockAfterTheRightPin() {
        prefs().setLockEnabled(true);
        prefs().setPinPassword("1234");
        prefs().setLockStyle(0);
        HomeActivity home = startHome();
        home.findViewById(R.id.lin_toggle).performClick();
        // With a secure lock, the toggle only asks SecureActivity with request 103 and the unlock
        // extra; the lock stays enabled until the pin is verified.
        IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(103, sent.requestCode);
        assertTrue(sent.intent.getBooleanExtra("unlock", false));
        assertTrue(prefs().isLockEnabled());

        SecureActivity secure = secure(sent.intent);
        press(secure, "1234");
        // The clock moves 500 ms after the last digit before the test checks finishing, the result
        // and the com.lock.DISABLE broadcast.
        settle(500);
        assertTrue(secure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(secure).getResultCode());
        assertFalse(prefs().isLockEnabled());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.lock.DISABLE".equals(i.getAction())));

        // Home updates its toggle label once the result comes back.
        shadowOf(home).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("Enable Lock Screen", ((TextView) home.findViewById(R.id.tv_lock)).getText().toString());
    }

    @Test
    public void homeRow5VerifiesThePinThenNoneClearsTheLockAndTheSummaryReadsOff() {
        prefs().setPinPassword("1234");
        prefs().setLockStyle(0);
        HomeActivity home = startHome();
        // Style 0 with a pin counts as On.
        assertEquals("On", summary(home));
        home.findViewById(5).performClick();
        IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, sent.requestCode);

        SecureActivity secure = secure(sent.intent);
        assertTrue(fragment(secure, "VERIFY") instanceof PassCodeFragment);
        press(secure, "1234");
        settle(500);
        // The right pin removes VERIFY and shows the privacy list with row 2 marked; tapping row 1
        // moves the mark there and turns secure lock off.
        assertNull(fragment(secure, "VERIFY"));
        assertEquals("1 4 2* 5", rows(secure));
        secure.findViewById(1).performClick();
        assertEquals("1* 4 2 5", rows(secure));
        assertFalse(prefs().isSecuredLockEnabled());

        // The summary follows the saved style, not the result code: it reads Off after a canceled
        // result.
        shadowOf(home).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Off", summary(home));
    }

    @Test
    public void passcodeRowCreatesAPinEnteredTwiceAndCancelOnEmptyLeaves() {
        SecureActivity secure = security();
        secure.findViewById(2).performClick();
        idle();
        // With one digit entered, the first cancel leaves the activity open; the second, on an
        // empty entry, finishes it without saving a lock.
        press(secure, "7");
        secure.findViewById(R.id.tv_keypad_cancel).performClick();
        assertFalse(secure.isFinishing());
        secure.findViewById(R.id.tv_keypad_cancel).performClick();
        assertTrue(secure.isFinishing());
        assertFalse(prefs().isSecuredLockEnabled());

        secure = security();
        // With no lock saved, row 1 is the marked one.
        assertEquals("1* 4 2 5", rows(secure));
        secure.findViewById(2).performClick();
        idle();
        assertTrue(fragment(secure, "CREATE") instanceof SetPassCodeFragment);
        press(secure, "1234");
        // The confirm title appears only after the clock moves 1000 ms past the fourth digit.
        settle(1000);
        assertEquals(secure.getString(R.string.confirm_pass),
                ((TextView) secure.findViewById(R.id.keypad_title)).getText().toString());
        // The matching second entry saves at once, with no settle: pin 1234, style 0, and the
        // activity finishes.
        press(secure, "1234");
        assertEquals("1234", prefs().getPinPassword());
        assertEquals(0, prefs().getLockStyle());
        assertTrue(secure.isFinishing());
    }

    @Test
    public void pinMismatchShakesAndStartsOver() {
        SecureActivity secure = security();
        secure.findViewById(2).performClick();
        idle();
        press(secure, "1234");
        settle(1000);
        press(secure, "5678");
        // A mismatch shakes the dot indicator with a TranslateAnimation and leaves the stored pin
        // empty.
        assertTrue(secure.findViewById(R.id.keypad_indicate).getAnimation() instanceof TranslateAnimation);
        assertEquals("", prefs().getPinPassword());
        // After 2000 ms the fragment is back at the create_pass step, and a fresh matching pair
        // then saves.
        settle(2000);
        assertEquals(secure.getString(R.string.create_pass), ((TextView) secure.findViewById(R.id.keypad_title)).getText().toString());
        press(secure, "2580");
        settle(1000);
        press(secure, "2580");
        assertEquals("2580", prefs().getPinPassword());
    }

    @Test
    public void patternRowRejectsShortAndDifferentPatternsAndSavesTheConfirmedOne() {
        SecureActivity secure = security();
        secure.findViewById(4).performClick();
        idle();
        assertTrue(fragment(secure, "CREATE") instanceof SetPatternLockFragment);
        TextView info = secure.findViewById(R.id.keypad_title);
        TextView done = secure.findViewById(R.id.done);
        // Done stays disabled until at least four cells are drawn; three cells show the
        // connect-four-dots message.
        assertFalse(done.isEnabled());
        draw(secure, PATTERN.subList(0, 3));
        assertEquals(secure.getString(R.string.alp_42447968_msg_connect_4dots), info.getText().toString());
        assertFalse(done.isEnabled());
        draw(secure, PATTERN);
        assertTrue(done.isEnabled());
        // Done moves to the confirm step, where a different pattern shows Wrong and disables done
        // again.
        done.performClick();
        draw(secure, OTHER);
        assertFalse(done.isEnabled());
        assertEquals(LockPatternView.DisplayMode.Wrong, ((LockPatternView) secure.findViewById(R.id.patternView)).getDisplayMode());
        draw(secure, PATTERN);
        assertTrue(done.isEnabled());
        done.performClick();
        // The confirmed pattern is saved as its SHA-1 with style 1.
        assertEquals(new String(sha1(PATTERN)), new String(prefs().getPattern()));
        assertEquals(1, prefs().getLockStyle());
        assertTrue(secure.isFinishing());
    }

    @Test
    public void patternVerifyOpensSettingsOnTheRightPatternAndClosesOnTheFifthWrongOne() {
        prefs().setPattern(sha1(PATTERN));
        prefs().setLockStyle(1);
        SecureActivity secure = security();
        draw(secure, PATTERN);
        // The right pattern drops VERIFY and shows the list with row 4 marked.
        assertNull(fragment(secure, "VERIFY"));
        assertEquals("1 4* 2 5", rows(secure));

        secure = security();
        // Four wrong patterns keep the screen open; the fifth finishes it.
        for (int i = 0; i < 4; i++) draw(secure, OTHER);
        assertFalse(secure.isFinishing());
        draw(secure, OTHER);
        assertTrue(secure.isFinishing());
    }

    @Test
    public void secureActivityVerifiesWithThePinOnlyForStyle0WithAFourDigitPin() {
        SecureActivity none = security();
        // With no style set there is no VERIFY fragment, only the privacy list under SECURITY.
        assertNull(fragment(none, "VERIFY"));
        assertTrue(fragment(none, "SECURITY") instanceof PrivacyFragment);
        prefs().setLockStyle(0);
        prefs().setPinPassword("1234");
        assertTrue(fragment(security(), "VERIFY") instanceof PassCodeFragment);
        // A five-digit pin with style 0 gets the pattern verify screen, as does style 1 with a
        // four-digit pin.
        prefs().setPinPassword("12345");
        assertTrue(fragment(security(), "VERIFY") instanceof PatternLockFragment);
        prefs().setLockStyle(1);
        prefs().setPinPassword("1234");
        assertTrue(fragment(security(), "VERIFY") instanceof PatternLockFragment);
    }

    @Test
    public void recreatedSecureActivityKeepsOneScreen() {
        for (int style : new int[]{-1, 0}) {
            prefs().setPinPassword("1234");
            prefs().setLockStyle(style);
            ActivityController<SecureActivity> controller = securityController();
            // recreate() rebuilds the activity from saved state; exactly one fragment must remain,
            // both for style -1 and for style 0.
            controller.recreate();
            assertEquals("style " + style, 1, controller.get().getFragmentManager().getFragments().size());
        }
    }

    @Test
    public void sixthWrongVerifyPinStartsTheCountdownWhichStopsWhenTheScreenIsLeft() {
        prefs().setPinPassword("1234");
        prefs().setLockStyle(0);
        ActivityController<SecureActivity> controller = securityController();
        SecureActivity secure = controller.get();
        // Five wrong pins, each followed by 500 ms, must end with the dots cleared.
        for (int i = 0; i < 5; i++) {
            press(secure, "0000");
            settle(500);
        }
        assertFalse(secure.findViewById(R.id.keydot_1).isSelected());
        // The sixth wrong pin shows the wait_sec title.
        press(secure, "0000");
        assertEquals(secure.getString(R.string.wait_sec), ((TextView) secure.findViewById(R.id.keypad_title)).getText().toString());
        // Cancel pressed five times finishes the activity.
        for (int i = 0; i < 5; i++) secure.findViewById(R.id.tv_keypad_cancel).performClick();
        assertTrue(secure.isFinishing());
        // No assertion follows; the check is that 2000 ms of looper time after destroy passes
        // without the countdown throwing.
        controller.destroy();
        settle(2000);
    }

    @Test
    public void passcodeThemeRowPresetsThePickerToTheSavedColourAndOnlySetSavesIt() {
        prefs().setPasscodeThemeColor(Color.RED);
        SecureActivity secure = security();
        // Row 5 opens a dialog whose picker starts at the saved red; choosing black and pressing
        // btn_neg keeps red, while btn_pos saves black.
        secure.findViewById(5).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Color.RED, ((ColorPicker) dialog.findViewById(R.id.color_picker)).getColor());
        dialog.findViewById(R.id.btn_black).performClick();
        dialog.findViewById(R.id.btn_neg).performClick();
        assertEquals(Color.RED, prefs().getPasscodeThemeColor());

        secure.findViewById(5).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_black).performClick();
        dialog.findViewById(R.id.btn_pos).performClick();
        assertEquals(Color.BLACK, prefs().getPasscodeThemeColor());
    }
}
