/*
 * Drives the picker screens reached from the home theme list under Robolectric: the wallpaper
 * pager, the custom wallpaper crop and the door grid. Each test checks which activity and request
 * code a row starts, and what the screen saves through prefs() on confirm or on back. A final test
 * checks whether the banner loads. Tests either click from the home screen or build a picker
 * directly from the intent the home screen would send, then read prefs() to see what persisted.
 * The fixed screen qualifier matters, because the crop aspect ratio asserted below comes from it.
 */
package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.welnedex.doorlockscreen.common.ImageHelper;
import com.welnedex.doorlockscreen.common.PrefConstants;
import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.widget.DoorLayout;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickersTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the row with the given view id inside theme_list and returns the next activity the
     * home screen started for a result. That is null if the click started nothing, so callers that
     * dereference it fail at that point.
     */
    private IntentForResult clickThemeRow(HomeActivity home, int id) {
        ((LinearLayout) home.findViewById(R.id.theme_list)).findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * listeners exist before the caller touches them.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void wallpaperRowOpensPagerAtSavedOneAndDoneSavesThePage() {
        // Background must be on, otherwise getBgId reports -1 instead of the saved page 3.
        prefs().setNoBackground(false);
        prefs().setBgId(3);
        IntentForResult started = clickThemeRow(startHome(), 31);
        assertEquals(WallpaperActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(333, started.requestCode);
        WallpaperActivity wallpaper = start(WallpaperActivity.class, started.intent);
        ViewPager pager = wallpaper.findViewById(R.id.pager);
        // Ten pages, so valid background ids run from 0 to 9.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        // Moving to page 6 and pressing done must store 6, toast change_success, and finish with
        // RESULT_OK.
        pager.setCurrentItem(6);
        wallpaper.findViewById(R.id.done).performClick();
        assertEquals(6, prefs().getBgId());
        assertEquals(app.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(wallpaper).getResultCode());
        assertTrue(wallpaper.isFinishing());
    }

    @Test
    public void wallpaperOpensAtZeroForOutOfRangeIdOrNoBackgroundAndBackSavesNothing() {
        prefs().setNoBackground(false);
        // Writes 12 straight into the stored key, past the last page index 9, and reloadPref makes
        // the helper read it; the pager must then fall back to page 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(PrefConstants._P_KEY_BG, 12).commit();
        prefs().reloadPref();
        WallpaperActivity wallpaper = start(WallpaperActivity.class, new Intent(app, WallpaperActivity.class));
        assertEquals(0, ((ViewPager) wallpaper.findViewById(R.id.pager)).getCurrentItem());

        prefs().setBgId(5);
        // With no background on, getBgId returns -1, which must also open page 0 even though 5 is
        // saved.
        prefs().setNoBackground(true);
        wallpaper = start(WallpaperActivity.class, new Intent(app, WallpaperActivity.class));
        ViewPager pager = wallpaper.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(7);
        wallpaper.onBackPressed();
        // Turned off again only so that getBgId returns the stored id; reading 5 proves that back
        // did not save page 7.
        prefs().setNoBackground(false);
        assertEquals(5, prefs().getBgId());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wallpaper).getResultCode());
        assertTrue(wallpaper.isFinishing());
    }

    @Test
    public void customWallpaperGoesThroughCropWithScreenRatioAndSavesItsPath() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = startHome();
        IntentForResult pick = clickThemeRow(home, 33);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(100, pick.requestCode);

        // Feeding a gallery uri back as the result of request 100 must make home start the crop
        // activity with request 102.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.intent.getComponent().getClassName());
        assertEquals(102, crop.requestCode);
        // 720 by 1280 is the pixel size of the configured w360dp-h640dp screen at xhdpi, where one
        // dp is two pixels (360 × 2, 640 × 2), so the crop frame matches the screen shape.
        assertEquals(720f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1280f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(new File(app.getExternalFilesDir(null), "lock_wallpaper.jpg").getPath(),
                crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI, Uri.class).getPath());

        // The crop result names a different file than the requested lock_wallpaper.jpg, so the
        // saved path must come from the result, not from the request.
        File cropped = new File(app.getFilesDir(), "cropped.jpg");
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
        assertEquals(cropped.getPath(), prefs().getBgIdPath());
    }

    @Test
    public void doorRowTapSavesTheDoorAndTheLockShowsItAndItsMirror() {
        IntentForResult started = clickThemeRow(startHome(), 35);
        assertEquals(DoorsActivity.class.getName(), started.intent.getComponent().getClassName());
        DoorsActivity doors = start(DoorsActivity.class, started.intent);
        GridView grid = doors.findViewById(R.id.grid_wall);
        // Nine doors; clicking position 3 must store door id 3 and finish with RESULT_OK.
        assertEquals(9, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        assertEquals(3, prefs().getDoorId());
        assertEquals(Activity.RESULT_OK, shadowOf(doors).getResultCode());
        assertTrue(doors.isFinishing());

        // Creating the lock service must add a DoorLayout window; lockWindows() reads the first
        // one.
        Robolectric.buildService(LockScreenService.class, new Intent(app, LockScreenService.class)).create();
        DoorLayout lock = lockWindows().get(0);
        // door1 must be drawn from the same resource as ImageHelper.doors at the saved index,
        // while door2 is checked only for being a BitmapDrawable.
        assertEquals(ImageHelper.doors[3],
                shadowOf(lock.findViewById(R.id.door1).getBackground()).getCreatedFromResId());
        assertTrue(lock.findViewById(R.id.door2).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void doorsBackWithoutTapIsCanceled() {
        DoorsActivity doors = start(DoorsActivity.class, new Intent(app, DoorsActivity.class));
        doors.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(doors).getResultCode());
        // The door id stays at its default 0 when the grid is left without a tap.
        assertEquals(0, prefs().getDoorId());
    }

    @Test
    public void pickersLoadTheBannerOnlyWhenOnline() {
        Class<?>[] screens = {DoorsActivity.class, SecureActivity.class, WallpaperActivity.class};
        for (Class<?> type : screens) {
            Activity a = start((Class<Activity>) type, new Intent(app, type));
            ViewGroup ad = a.findViewById(R.id.adView);
            // Robolectric's default connectivity counts as online, so each screen must add one
            // AdView that is loading; the class name labels which screen failed.
            assertEquals(type.getName(), 1, ad.getChildCount());
            assertTrue(((AdView) ad.getChildAt(0)).isLoading());
        }
        // Clearing the active network makes the same three screens leave adView empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Class<?> type : screens) {
            Activity a = start((Class<Activity>) type, new Intent(app, type));
            assertEquals(type.getName(), 0, ((ViewGroup) a.findViewById(R.id.adView)).getChildCount());
        }
    }
}
