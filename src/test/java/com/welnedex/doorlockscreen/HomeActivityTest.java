/*
 * Tests HomeActivity, the settings screen, started as the launcher starts it. The tests cover the
 * size of each settings list, the lock toggle, the switch rows with their checkboxes and
 * summaries, and the colour pickers. They also cover the security-settings row, the rate and share
 * buttons, the sliding settings panel, and whether ads load depending on network state. Rows are
 * looked up by numeric view ids, and a row's checkbox id is the row id plus 100.
 */
package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.services.ScreenRecieverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    /**
     * These are the ids of the rows that hold a checkbox. Row 37 is the one mapped to the
     * no-background setting.
     */
    private static final int[] SWITCH_ROWS = {3, 6, 7, 11, 15, 16, 18, 37};

    private static boolean pref(int row) {
        PreferencesHelper p = prefs();
        switch (row) {
            case 3: return p.isEmergencyEnabled();
            case 6: return p.isVibrate();
            case 7: return p.isSound();
            case 11: return p.isIs24();
            case 15: return p.isShowTime();
            case 16: return p.isShowNetwork();
            case 18: return p.isShowBattery();
            // The default branch covers row 37, the only remaining entry in SWITCH_ROWS.
            default: return p.isNoBackground();
        }
    }

    private static TextView summary(HomeActivity home, int row) {
        return (TextView) home.findViewById(row).findViewById(R.id.subtitle);
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // This unwraps the intent the chooser offers, after checking that the outer intent really
        // is a chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void launcherStartFillsTheSettingsListsAndReadsTheLockLabel() {
        // With the lock stored as disabled, the label must read "Enable Lock Screen".
        prefs().setLockEnabled(false);
        HomeActivity home = startHome();
        // The expected sizes are 6 general rows and 4 rows in each of the clock, status and theme
        // lists.
        assertEquals(6, ((LinearLayout) home.findViewById(R.id.general_list)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.clock_list)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.status_list)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.theme_list)).getChildCount());
        assertEquals("Enable Lock Screen", ((TextView) home.findViewById(R.id.tv_lock)).getText().toString());
    }

    @Test
    public void lockToggleEnablesTheLock() {
        prefs().setLockEnabled(false);
        HomeActivity home = startHome();
        Application app = RuntimeEnvironment.getApplication();
        home.findViewById(R.id.lin_toggle).performClick();
        // Enabling the lock is expected to start ScreenRecieverService and send "com.lock.ENABLE"
        // to the app's own package only.
        assertTrue(prefs().isLockEnabled());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.lock.ENABLE", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals("Lock Screen Enabled", ((TextView) home.findViewById(R.id.tv_lock)).getText().toString());
    }

    @Test
    public void switchRowAndItsBoxToggleTheSamePrefWithSummaryOnlyOnLockRows() {
        HomeActivity home = startHome();
        for (int row : SWITCH_ROWS) {
            boolean before = pref(row);
            home.findViewById(row).performClick();
            assertEquals("row " + row, !before, pref(row));
            // Only rows 3, 6 and 7 (ids below 8) show an Enabled or Disabled summary. The other
            // switch rows hide it.
            if (row < 8) {
                assertEquals(before ? "Disabled" : "Enabled", summary(home, row).getText().toString());
            } else {
                assertEquals(View.GONE, summary(home, row).getVisibility());
            }
            // The checkbox flips the same preference back, so the row and its box stay in step.
            // The summary follows it back as well.
            home.findViewById(row + 100).performClick();
            assertEquals("box " + row, before, pref(row));
            if (row < 8) {
                assertEquals(before ? "Enabled" : "Disabled", summary(home, row).getText().toString());
            }
        }
    }

    @Test
    public void switchSettingsAreReadBackOnANewStart() throws Exception {
        HomeActivity home = startHome();
        // Rows 3, 11 and 16 are switched off here. The expectations that follow show that every
        // switch starts on.
        for (int row : new int[]{3, 11, 16}) {
            home.findViewById(row).performClick();
        }
        // This drops the cached PreferencesHelper, so the second start must read the stored
        // values. Robolectric keeps SharedPreferences for the whole test.
        clearStatics();
        home = startHome();
        for (int row : SWITCH_ROWS) {
            boolean on = row != 3 && row != 11 && row != 16;
            assertEquals("pref " + row, on, pref(row));
            assertEquals("box " + row, on, ((CheckBox) home.findViewById(row + 100)).isChecked());
        }
        assertEquals("Disabled", summary(home, 3).getText().toString());
        assertEquals("Enabled", summary(home, 7).getText().toString());
    }

    @Test
    public void colourRowsPresetThePickerAndSetSavesToTheirOwnPrefCancelSavesNothing() {
        PreferencesHelper p = prefs();
        p.setTimeTextColor(Color.RED);
        p.setDateTextColor(Color.GREEN);
        p.setNetworkColor(Color.BLUE);
        p.setBatteryColor(Color.YELLOW);
        HomeActivity home = startHome();
        // Rows 13, 14, 17 and 19 map to the time, date, network and battery colours, in the same
        // order as saved and prefOf.
        int[] rows = {13, 14, 17, 19};
        int[] saved = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        IntSupplier[] prefOf = {p::getTimeTextColor, p::getDateTextColor, p::getNetworkColor, p::getBatteryColor};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ColorPicker picker = dialog.findViewById(R.id.color_picker);
            assertEquals("row " + rows[i], saved[i], picker.getColor());
            picker.setColor(Color.CYAN);
            dialog.findViewById(R.id.btn_pos).performClick();
            assertFalse(dialog.isShowing());
            for (int j = 0; j < rows.length; j++) {
                // Pressing set must change only this row's preference. The other three must still
                // hold their earlier values.
                assertEquals("row " + rows[i] + " pref " + j, j == i ? picker.getColor() : saved[j], prefOf[j].getAsInt());
            }
            // The picker's own reading is kept, not Color.CYAN, because it is the value the
            // preference was compared against.
            saved[i] = picker.getColor();
        }
        home.findViewById(13).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ColorPicker) dialog.findViewById(R.id.color_picker)).setColor(Color.MAGENTA);
        // Cancel closes the dialog and leaves the time colour as last saved, even though the
        // picker was changed to magenta.
        dialog.findViewById(R.id.btn_neg).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(saved[0], p.getTimeTextColor());
    }

    @Test
    public void disableSystemLockRowOpensSecuritySettingsWithAHint() {
        HomeActivity home = startHome();
        // Row 4 opens the system security settings and shows the disable-lock hint as a toast.
        home.findViewById(4).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(home.getString(R.string.disable_lock_screen_summary), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateWithFiveStarsOpensTheStorePageAndLaterCloses() {
        HomeActivity home = startHome();
        home.findViewById(R.id.rate_image).performClick();
        AppReviewDialog dialog = (AppReviewDialog) ShadowDialog.getLatestDialog();
        // setRating reaches the listener even though it is not a touch. Five stars meets the
        // default threshold of 5, so the store page opens.
        dialog.ratingBar.setRating(5);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.welnedex.doorlockscreen", store.getDataString());
        assertFalse(dialog.isShowing());

        // The dialog shows again on the second click, so here show() is not being held back by its
        // session counter.
        home.findViewById(R.id.rate_image).performClick();
        dialog = (AppReviewDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> later = new ArrayList<>();
        // The dismiss-only button has no field, so it is found by its text "Later".
        dialog.getWindow().getDecorView().findViewsWithText(later, "Later", View.FIND_VIEWS_WITH_TEXT);
        later.get(0).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void rateBelowFiveAsksForFeedbackAndMailsIt() {
        HomeActivity home = startHome();
        home.findViewById(R.id.rate_image).performClick();
        AppReviewDialog dialog = (AppReviewDialog) ShadowDialog.getLatestDialog();
        dialog.ratingBar.setRating(3);
        assertEquals(View.VISIBLE, dialog.feedback.getVisibility());
        // An empty submit must keep the dialog open and start nothing.
        dialog.submit.performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        dialog.feedback.setText("Doors are slow");
        dialog.submit.performClick();
        // The feedback leaves as an ACTION_SEND mail intent, wrapped in a chooser, with the typed
        // text as EXTRA_TEXT.
        Intent mail = chosen(shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Doors are slow", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        HomeActivity home = startHome();
        home.findViewById(R.id.share_image).performClick();
        Intent send = chosen(shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.welnedex.doorlockscreen"));
    }

    @Test
    public void settingsPanelSlidesUpAndBackOrCrossCloseItBeforeLeaving() {
        HomeActivity home = startHome();
        View panel = home.findViewById(R.id.layout_slide);
        home.findViewById(R.id.setting_image).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back first closes the open panel and does not finish the activity.
        home.onBackPressed();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(home.isFinishing());
        home.findViewById(R.id.setting_image).performClick();
        idle();
        home.findViewById(R.id.cross).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(home.isFinishing());
        // With the panel already closed, back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void onlineHomeAddsALoadingBannerAndLoadsTheInterstitial() {
        HomeActivity home = startHome();
        RelativeLayout container = home.findViewById(R.id.adView);
        // In Robolectric's default state the active network is connected, so the banner is added
        // and starts loading.
        assertEquals(1, container.getChildCount());
        assertTrue(((AdView) container.getChildAt(0)).isLoading());
        assertTrue(home.mInterstitialAd.isLoading());
    }

    @Test
    public void offlineHomeShowsNoBanner() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Both a missing network info and a disconnected one count as offline, so no banner is
        // added and the interstitial does not load.
        for (NetworkInfo info : new NetworkInfo[]{null, down}) {
            shadowOf(cm).setActiveNetworkInfo(info);
            HomeActivity home = startHome();
            assertEquals(0, ((RelativeLayout) home.findViewById(R.id.adView)).getChildCount());
            assertFalse(home.mInterstitialAd.isLoading());
        }
    }
}
