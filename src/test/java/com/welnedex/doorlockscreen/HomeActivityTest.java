package com.welnedex.doorlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    private HomeActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welnedex.doorlockscreen");
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherStartFillsTheSettingsListsAndReadsTheLockLabel() {
        prefs().setLockEnabled(false);
        HomeActivity home = start();
        assertEquals(6, ((LinearLayout) home.findViewById(R.id.general_list)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.clock_list)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.status_list)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.theme_list)).getChildCount());
        assertEquals("Enable Lock Screen", ((TextView) home.findViewById(R.id.tv_lock)).getText().toString());
    }
}
