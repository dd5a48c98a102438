/*
 * Hosts the lock's security screens as fragments swapped in R.id.frame_content under the tags
 * VERIFY, SECURITY and CREATE. When a secured lock is on, it opens with a pattern or PIN verify
 * screen. Otherwise it opens the privacy settings screen and adds a banner ad when online. The
 * public methods remove, setPattern, setPin, onLockCreated, onPinFailedToCreate and setNone move
 * between these screens or store the chosen lock style.
 */
package com.welnedex.doorlockscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.fragment.PassCodeFragment;
import com.welnedex.doorlockscreen.fragment.PatternLockFragment;
import com.welnedex.doorlockscreen.fragment.PrivacyFragment;
import com.welnedex.doorlockscreen.fragment.SetPassCodeFragment;
import com.welnedex.doorlockscreen.fragment.SetPatternLockFragment;
import com.welnedex.doorlockscreen.services.ScreenRecieverService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SecureActivity extends Activity {

    /**
     * Fetched once in onCreate and handed out by getAppPreference, so every caller works on the
     * same helper.
     */
    private PreferencesHelper preferenceHelper;

    /**
     * Set from the boolean intent extra "unlock". When true, a passed verify turns the lock off
     * and closes the activity instead of opening the settings screen.
     */
    private boolean isVerifyUnlock = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        preferenceHelper = PreferencesHelper.getInstance(this);
        // Runs before the first read below, so the checks that follow use freshly loaded values.
        preferenceHelper.reloadPref();

        isVerifyUnlock = getIntent().getBooleanExtra("unlock", false);

        // With a secured lock on, the user must pass the verify screen first. The early return
        // keeps the settings fragment and the ad from loading behind it. A recreated activity
        // gets its fragments back from the saved state, so none is added again.
        if (preferenceHelper.isSecuredLockEnabled()) {
            // Any other style or PIN length falls back to pattern verification.
            Fragment fragment = new PatternLockFragment();
            // Lock style 0 with a 4-digit PIN is verified with the pass code screen
            if (preferenceHelper.getLockStyle() == 0 &&
                    preferenceHelper.getPinPassword().length() == 4) {
                fragment = new PassCodeFragment();
            }

            hide();
            if (savedInstanceState == null)
                getFragmentManager().beginTransaction()
                        .add(R.id.frame_content, fragment, "VERIFY")
                        .commit();
            return;
        }

        // Without a secured lock, the non-animated path of remove adds the settings screen
        // straight away.
        if (savedInstanceState == null)
            remove(false);

        // The banner is built only when Glob.isOnline returns true; otherwise the ad container
        // stays empty.
        if (Glob.isOnline(this)) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.banner_id));
            RelativeLayout adContainer = findViewById(R.id.adView);
            adContainer.addView(adView);

            adView.loadAd(new AdRequest.Builder().build());
        }

    }

    /**
     * Returns the helper set in onCreate; before onCreate it is still null.
     */
    public PreferencesHelper getAppPreference() {
        return preferenceHelper;
    }

    private void hide() {
    }

    private void show() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With animated true and an unlock launch, it disables the lock and finishes without adding
     * anything. With animated true otherwise, it drops the VERIFY fragment if present. Every path
     * that does not finish then adds the privacy settings fragment as SECURITY. With animated
     * false nothing is removed first.
     */
    public void remove(final boolean animated) {
        if (animated) {
            if (isVerifyUnlock) {
                // The broadcast is limited to this app's package, so only its own receivers get
                // the lock-disable action.
                sendBroadcast(new Intent(ScreenRecieverService.LOCK_DISABLE).setPackage(getPackageName()));
                preferenceHelper.setLockEnabled(false);
                setResult(RESULT_OK);
                // Zero enter and exit animations, so the activity closes with no transition.
                overridePendingTransition(0, 0);
                finish();
                return;
            } else {
                Fragment fragment = getFragmentManager().findFragmentByTag("VERIFY");
                if (null != fragment) {
                    getFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();
                }
            }
        }
        show();
        getFragmentManager().beginTransaction()
                .add(R.id.frame_content, new PrivacyFragment(), "SECURITY")
                .commit();
    }

    /**
     * Closes without storing any lock style.
     */
    public void onPinFailedToCreate() {
        finish();
    }

    public void setNone() {
        // Stores style -1. Unlike onLockCreated, this leaves the activity open.
        preferenceHelper.setLockStyle(-1);
    }

    /**
     * Removes the verify and settings screens, each only when its tag is found, then adds the
     * pattern setup screen tagged CREATE.
     */
    public void setPattern() {
        Fragment fragment = getFragmentManager().findFragmentByTag("VERIFY");
        if (null != fragment) {
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        fragment = getFragmentManager().findFragmentByTag("SECURITY");
        if (null != fragment) {
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        getFragmentManager().beginTransaction()
                .add(R.id.frame_content, new SetPatternLockFragment(), "CREATE")
                .commit();
    }

    /**
     * Same swap as setPattern, but to the PIN setup screen, also tagged CREATE.
     */
    public void setPin() {
        hide();
        Fragment fragment = getFragmentManager().findFragmentByTag("VERIFY");
        if (null != fragment) {
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        fragment = getFragmentManager().findFragmentByTag("SECURITY");
        if (null != fragment) {
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        getFragmentManager().beginTransaction()
                .add(R.id.frame_content, new SetPassCodeFragment(), "CREATE")
                .commit();
    }

    /**
     * Stores the style passed by the caller for the lock just set up, then closes the activity.
     */
    public void onLockCreated(int style) {
        preferenceHelper.setLockStyle(style);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
