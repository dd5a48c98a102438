/*
 * Checks PreferencesHelper against the default SharedPreferences it reads. The tests cover how
 * reloadPref treats missing keys, the one-time move of a legacy pin flag into the lock style,
 * which lock styles count as secure, and how the no-background switch masks the saved background
 * id. Values are written to the store directly and then read back through prefs() to see what the
 * helper derives.
 */
package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.welnedex.doorlockscreen.common.PrefConstants;
import com.welnedex.doorlockscreen.common.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest extends AppTestSupport implements PrefConstants {

    private final SharedPreferences stored =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void reloadReadsStoredValuesAndKeepsInMemoryOnesForMissingKeys() {
        // Committed before the helper is first read, so the helper's values come from storage.
        stored.edit().putInt(_P_KEY_COLOR_TIME, Color.RED).putBoolean(_P_KEY_SOUND, false).commit();
        PreferencesHelper prefs = prefs();
        assertEquals(Color.RED, prefs.getTimeTextColor());
        assertFalse(prefs.isSound());
        // With every key removed, reload must keep the values already in memory rather than fall
        // back to defaults.
        stored.edit().clear().commit();
        prefs.reloadPref();
        assertEquals(Color.RED, prefs.getTimeTextColor());
        assertFalse(prefs.isSound());
    }

    @Test
    public void legacyPinLockFlagBecomesStyle0OnceAndIsCleared() {
        stored.edit().putBoolean(_P_KEY_PINLOCKNAME, true).commit();
        PreferencesHelper prefs = prefs();
        assertEquals(0, prefs.getLockStyle());
        // The -1 and true defaults mean these checks pass only with a stored 0 for the style and a
        // stored false for the flag; merely removing the keys would fail them.
        assertEquals(0, stored.getInt(_P_KEY_SECURESTYLE, -1));
        assertFalse(stored.getBoolean(_P_KEY_PINLOCKNAME, true));
        // A later stored style of 1 wins on reload, showing the conversion does not run a second
        // time.
        stored.edit().putInt(_P_KEY_SECURESTYLE, 1).commit();
        prefs.reloadPref();
        assertEquals(1, prefs.getLockStyle());
    }

    @Test
    public void onlyStylesFromZeroUpAreSecure() {
        PreferencesHelper prefs = prefs();
        // A fresh helper is not secure; styles 0 and 1 are, and -1 is not.
        assertFalse(prefs.isSecuredLockEnabled());
        prefs.setLockStyle(0);
        assertTrue(prefs.isSecuredLockEnabled());
        prefs.setLockStyle(1);
        assertTrue(prefs.isSecuredLockEnabled());
        prefs.setLockStyle(-1);
        assertFalse(prefs.isSecuredLockEnabled());
    }

    @Test
    public void backgroundIdIsMinusOneWhileNoBackgroundIsOn() {
        // Stored id 3 is hidden as -1 while no-background is on and comes back unchanged once it
        // is turned off.
        stored.edit().putInt(_P_KEY_BG, 3).commit();
        PreferencesHelper prefs = prefs();
        prefs.setNoBackground(true);
        assertEquals(-1, prefs.getBgId());
        prefs.setNoBackground(false);
        assertEquals(3, prefs.getBgId());
    }
}
