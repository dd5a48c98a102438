/*
 * Runs the app's home screen: a lock on/off button, a slide-up settings panel, a banner and an
 * interstitial ad, and rate, share and feedback actions. Settings rows are inflated in code, and
 * each row is tagged with a small integer id. onClick and onCheckedChanged dispatch on those
 * numbers to PreferencesHelper setters. initSlider builds the rows, and then initPref copies the
 * stored preferences into them, so the rows must exist before initPref runs. Results from the
 * security, image-picker, crop and unlock screens come back through onActivityResult, keyed by
 * request code.
 */
package com.welnedex.doorlockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnedex.doorlockscreen.common.ColorPickerDialog;
import com.welnedex.doorlockscreen.common.ImageHelper;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.services.LockScreenService;
import com.welnedex.doorlockscreen.services.ScreenRecieverService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.yalantis.ucrop.UCrop;

/**
 * Acts as its own click listener for every settings row and as its own checked-change listener for
 * every switch-row checkbox, so both callbacks tell rows apart only by view id.
 */
public class HomeActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Obtained in initSlider; every preference read and write in the activity goes through it, so
     * it must be set before initPref or any click handler runs.
     */
    private PreferencesHelper preferenceHelper;
    /**
     * The four containers of the settings panel. Row ids need only be unique within one container
     * because row lookups search a single list, while checkbox ids are looked up across the whole
     * activity.
     */
    private LinearLayout linLock, linClock, linStatus, linTheme;
    /**
     * Lock button icon and label, kept in step with the lock-enabled preference by initPref,
     * onLockToggle and the 103 result.
     */
    private ImageView image;
    private TextView tvLock;


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar is only requested on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_home);
        image = findViewById(R.id.image_icon);
        tvLock = findViewById(R.id.tv_lock);
        // Runs after image and tvLock are found, because initPref at its end writes to both.
        initSlider();

        // The banner is created and added only when online; offline the ad container stays empty.
        if (Glob.isOnline(this)) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.banner_id));
            RelativeLayout adContainer = findViewById(R.id.adView);
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // The interstitial object is always created so showInterstitialAd has an instance, but an
        // ad is only requested when online; until one has loaded, show does nothing.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interestial_ad_unit_id));
        if (Glob.isOnline(this))
            loadInterstitialAd();
    }


    InterstitialAd mInterstitialAd;

    /**
     * Requests an ad and installs a listener that requests the next one whenever a shown ad is
     * closed, so a later showInterstitialAd call can find a loaded ad.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * Shows the interstitial only when online and an ad has finished loading; otherwise it returns
     * without doing anything.
     */
    void showInterstitialAd() {
        if (mInterstitialAd != null && Glob.isOnline(this))
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
    }


    /**
     * Routes the close button through onBackPressed, so an open settings panel is closed first
     * instead of leaving the activity.
     */
    public void onCross(View v) {
        onBackPressed();
    }

    /**
     * Spins the rate icon and opens the review dialog; text submitted through its feedback form is
     * handed to onFeedback to be sent by email.
     */
    public void onRateApp(View v) {

        animateView(findViewById(R.id.rate_image));


        new AppReviewDialog.Builder(this).title("How was your experience using this app, If you like app then rate it.").positiveButtonText("Later").threshold(5).session(1)
                .onRatingBarFormSumbit(new AppReviewDialog.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        onFeedback(HomeActivity.this, feedback);
                    }
                }).build().show();
    }

    public void onShareApp(View v) {
        animateView(findViewById(R.id.share_image));
        share(this);
    }

    /**
     * Plays the roteteview animation with a linear interpolator so the rotation runs at constant
     * speed.
     */
    public void animateView(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.roteteview);
        animation.setInterpolator(new LinearInterpolator());
        view.startAnimation(animation);
    }


    /**
     * Makes the settings panel visible before starting the slide-up animation so the animation is
     * drawn; nothing hides it again until Back or the close button runs onBackPressed.
     */
    public void onSlider(View v) {
        animateView(findViewById(R.id.setting_image));
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.layout_slide).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_slide).startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // While the settings panel is showing, Back slides it down instead of leaving the
        // activity.
        if (findViewById(R.id.layout_slide).getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden only once the slide-down finishes, so the panel stays visible while
                    // it animates out.
                    findViewById(R.id.layout_slide).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            findViewById(R.id.layout_slide).startAnimation(animation);
        } else
            super.onBackPressed();
    }


    /**
     * Plays a Tada shake (500 ms, repeated twice) on the button, then flips the lock state read
     * from preferences.
     */
    public void onLockToggle(View v) {
        YoYo.with(Techniques.Tada)
                .duration(500)
                .repeat(2)
                .playOn(v);
        boolean isEnableLock = preferenceHelper.isLockEnabled();
        Intent intent = new Intent(this, ScreenRecieverService.class);


        // Enabling stores the flag, starts the receiver service, updates the button and broadcasts
        // LOCK_ENABLE, limited to this package through setPackage.
        if (!isEnableLock) {
            preferenceHelper.setLockEnabled(true);
            startService(intent);
            showMessage("Lock Enabled");
            tvLock.setText("Lock Screen Enabled");
            image.setImageResource(R.drawable.lock_btn);
            sendBroadcast(new Intent(ScreenRecieverService.LOCK_ENABLE).setPackage(getPackageName()));
        } else {
            // With a passcode or pattern set, disabling needs verification: SecureActivity is
            // opened with unlock=true, and only a RESULT_OK under request 103 updates the button.
            if (preferenceHelper.isSecuredLockEnabled()) {
                Intent secure = new Intent(this, SecureActivity.class);
                secure.putExtra("unlock", true);
                startActivityForResult(secure, 103);
                showMessage("Verify Passcode/Pattern to disable lock");
            } else {
                // Without a secured lock, the flag is cleared and the service stopped at once.
                preferenceHelper.setLockEnabled(false);
                stopService(intent);
                showMessage("Lock Disabled");
                image.setImageResource(R.drawable.unlock_btn);
                tvLock.setText("Enable Lock Screen");
            }
        }


    }


    /**
     * Builds an email intent to the feedback address, with the app name in the subject and the
     * user's text as the body, and shows it through a chooser under request 200. A null activity
     * does nothing, and any exception while starting it is caught and dropped.
     */
    @SuppressLint("WrongConstant")
    public static void onFeedback(Activity context, String feedback) {

        if (context != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + context.getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, feedback);
                context.startActivityForResult(Intent.createChooser(intent, "Share via"), 200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the preferences helper first and fills each of the four lists with its rows. It then
     * calls initPref, which looks rows up by id inside these lists and so needs them added.
     */
    private void initSlider() {
        preferenceHelper = PreferencesHelper.getInstance(this);


        linLock = findViewById(R.id.general_list);
        linClock = findViewById(R.id.clock_list);
        linStatus = findViewById(R.id.status_list);
        linTheme = findViewById(R.id.theme_list);
        // Item views get these numbers as ids; switch items give their checkbox the id + 100
        linLock.addView(initItem(1, R.string.preview));
        linLock.addView(initItemSwitch(3, R.string.quick_unlock));
        linLock.addView(initItem(4, R.string.disable_lock_sreen));
        linLock.addView(initItem(5, R.string.security_lock_title));
        linLock.addView(initItemSwitch(6, R.string.vibrater));
        linLock.addView(initItemSwitch(7, R.string.sound));

        linClock.addView(initItemSwitch(11, R.string.hr_format));
        linClock.addView(initItemSwitch(15, R.string.show_time));
        linClock.addView(initItem(13, R.string.time_color));
        linClock.addView(initItem(14, R.string.date_color));

        linStatus.addView(initItemSwitch(16, R.string.show_network));
        linStatus.addView(initItem(17, R.string.network_color));
        linStatus.addView(initItemSwitch(18, R.string.show_battery));
        linStatus.addView(initItem(19, R.string.battery_color));

        linTheme.addView(initItem(31, R.string.wallpaper));
        linTheme.addView(initItem(33, R.string.custom_wallpaper));
        linTheme.addView(initItemSwitch(37, R.string.no_wallpaper));
        linTheme.addView(initItem(35, R.string.pendant));
        initPref();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 returns from the security settings screen; preferences are reloaded before the
        // security row's On/Off summary is refreshed from isSecuredLockEnabled.
        if (requestCode == 101) {
            preferenceHelper.reloadPref();
            changeSummary(linLock, 5, preferenceHelper.isSecuredLockEnabled());

        } else if (requestCode == 100 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // 100 is the gallery pick. The chosen image goes to UCrop with an aspect ratio taken
            // from the screen size, so a 1080 by 1920 screen gives a crop frame of those
            // proportions. The crop result returns under 102.
            int[] screenSize = LockUtils.ScreenUtil.getScreenSize(this);
            UCrop.of(data.getData(), Uri.fromFile(ImageHelper.createNewFile(this))).withAspectRatio(screenSize[0], screenSize[1]).start(this, 102);

        } else if (requestCode == 102) {
            // 102 is the crop result. On RESULT_OK the file path of the UCrop output URI is saved
            // as the background path, then ImageHelper.loadCache is given the path of a file from
            // ImageHelper.createNewFile.
            if (resultCode == RESULT_OK) {
                preferenceHelper.setBgPath(Uri.parse(data.getExtras().get(UCrop.EXTRA_OUTPUT_URI).toString()).getPath());
                ImageHelper.loadCache(this, ImageHelper.createNewFile(this).getAbsolutePath());
            }
        } else if (requestCode == 103) {
            // 103 is the unlock verification started by onLockToggle; only success switches the
            // button back to the unlocked look.
            if (resultCode == RESULT_OK) {
                image.setImageResource(R.drawable.unlock_btn);
                tvLock.setText("Enable Lock Screen");
            }
        }


    }

    /**
     * Starts the receiver service if the lock is already enabled, sets the button to match, and
     * ticks each switch row from its stored value. For the lock rows 3, 6 and 7, changeCheck also
     * writes Enabled or Disabled under the title.
     */
    private void initPref() {
        Intent intent = new Intent(this, ScreenRecieverService.class);
        boolean isEnable = preferenceHelper.isLockEnabled();
        if (isEnable)
            startService(intent);
        image.setImageResource(isEnable ? R.drawable.lock_btn : R.drawable.unlock_btn);
        tvLock.setText(isEnable ? "Lock Screen Enabled" : "Enable Lock Screen");
        changeCheck(linLock, 3, preferenceHelper.isEmergencyEnabled());
        changeCheck(linLock, 6, preferenceHelper.isVibrate());
        changeCheck(linLock, 7, preferenceHelper.isSound());

        changeCheck(linClock, 11, preferenceHelper.isIs24());
        changeCheck(linClock, 15, preferenceHelper.isShowTime());

        changeCheck(linStatus, 16, preferenceHelper.isShowNetwork());
        changeCheck(linStatus, 18, preferenceHelper.isShowBattery());

        changeCheck(linTheme, 37, preferenceHelper.isNoBackground());
        // The security row has no checkbox, so it gets an On/Off summary instead.
        changeSummary(linLock, 5, preferenceHelper.isSecuredLockEnabled());
    }

    /**
     * Opens DoorsActivity with request code index + 205, so index 0 from the pendant row uses 205,
     * and shows an interstitial right after.
     */
    private void startAct(int index) {
        Intent intent = new Intent(HomeActivity.this, DoorsActivity.class);
        startActivityForResult(intent, index + 205);
        showInterstitialAd();

    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches row clicks by the row's id. Tapping a switch row toggles its checkbox, which in
     * turn fires onCheckedChanged to save the value, so saving happens in one place.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case 1: // preview
                // Asks LockScreenService to show the lock screen in preview mode.
                startService(new Intent(this, LockScreenService.class).putExtra(LockScreenService.EXTRA_PREVIEW, true));
                break;
            case 15: // show time
                changeCheckState(linClock, 15);
                break;
            case 16: // show network
                changeCheckState(linStatus, 16);
                break;
            case 18: // show battery
                changeCheckState(linStatus, 18);
                break;
            case 3: // quick unlock
                changeCheckState(linLock, 3);

                break;
            case 32:
                changeCheckState(linTheme, 32);
                break;
            case 4: // disable system lock screen
                // Opens the system security settings with a hint toast; if the settings screen
                // cannot be started, the exception is ignored and no toast is shown.
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
                    Toast.makeText(this, R.string.disable_lock_screen_summary, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                break;
            case 5: // security
                // The result comes back under 101, where the security row's summary is refreshed.
                startActivityForResult(new Intent(this, SecureActivity.class), 101);
                showInterstitialAd();
                break;
            case 37: // no background
                changeCheckState(linTheme, 37);
                break;
            case 33: // custom wallpaper
                try {
                    // Gallery pick of any image type; its result under 100 starts the crop.
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 31: // wallpaper
                startActivityForResult(new Intent(this, WallpaperActivity.class), 333);
                showInterstitialAd();
                break;
            case 6: // vibrate
                changeCheckState(linLock, 6);
                break;
            case 7: // sound
                changeCheckState(linLock, 7);
                break;
            case 11: // 24 hour format
                changeCheckState(linClock, 11);
                break;
            case 13: // time color
                changeColor(13);
                break;
            case 14: // date color
                changeColor(14);
                break;
            case 19: // battery color
                changeColor(19);
                break;
            case 17: // network color
                changeColor(17);
                break;
            case 35: // pendant
                startAct(0);
                break;


        }
    }

    /**
     * Saves each checkbox change to its preference, whether the change came from a user tap,
     * changeCheckState or changeCheck.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checkbox ids are the item id + 100
        switch (buttonView.getId()) {
            case 111:
                preferenceHelper.setIs24(isChecked);
                break;
            case 115:
                preferenceHelper.setShowTime(isChecked);
                break;
            case 116:
                preferenceHelper.setShowNetwork(isChecked);
                break;
            case 118:
                preferenceHelper.setShowBattery(isChecked);
                break;
            case 137:
                preferenceHelper.setNoBackground(isChecked);
                break;
            // For the lock rows, the summary text is refreshed along with the preference.
            case 103:
                preferenceHelper.setEmergencyEnabled(isChecked);
                changeSummary(linLock, 3, isChecked ? "Enabled" : "Disabled");
                break;
            case 106:
                preferenceHelper.setVibrate(isChecked);
                changeSummary(linLock, 6, isChecked ? "Enabled" : "Disabled");
                break;
            case 107:
                preferenceHelper.setSound(isChecked);
                changeSummary(linLock, 7, isChecked ? "Enabled" : "Disabled");
                break;


        }
    }

    /**
     * Looks up the row inside list, then its checkbox. Because initItemSwitch renamed the checkbox
     * to id + 100, the lookup by cb_item finds nothing, and the activity-wide search by id + 100
     * finds it instead; for example, row 11 yields checkbox 111.
     */
    private void changeCheck(LinearLayout list, int id, boolean check) {
        View item = list.findViewById(id);
        if (item != null) {
            CheckBox cb = item.findViewById(R.id.cb_item);
            if (cb == null)
                cb = findViewById(id + 100);
            if (cb != null) {
                cb.setVisibility(View.VISIBLE);
                // setChecked fires onCheckedChanged only when the state actually changes, and that
                // callback writes the same value back to preferences.
                cb.setChecked(check);
                // only the lock items show an Enabled/Disabled summary
                if (id < 8)
                    changeSummary(list, id, check ? "Enabled" : "Disabled");
            }
        }
    }


    /**
     * Uses the same lookup as changeCheck but flips the checkbox; the resulting onCheckedChanged
     * call saves the new value.
     */
    private void changeCheckState(LinearLayout list, int id) {
        View item = list.findViewById(id);
        if (item != null) {
            CheckBox cb = item.findViewById(R.id.cb_item);
            if (cb == null)
                cb = findViewById(id + 100);
            if (cb != null) {
                cb.setVisibility(View.VISIBLE);
                cb.toggle();
            }
        }
    }

    private View initItem(int id, int labelRes) {
        return initItem(id, getString(labelRes));
    }

    /**
     * On/Off variant used for the security row; a missing row or subtitle is skipped silently.
     */
    private void changeSummary(LinearLayout list, int id, boolean check) {
        View item = list.findViewById(id);
        if (item != null) {
            TextView summary = item.findViewById(R.id.subtitle);
            if (summary != null) {
                summary.setVisibility(View.VISIBLE);
                summary.setText(check ? "On" : "Off");
            }
        }
    }


    /**
     * Text variant. A missing row is logged with tag NULL: plus the id and skipped, and each
     * update is logged at error level with tag summary: plus the id.
     */
    private void changeSummary(LinearLayout list, int id, String text) {
        View item = list.findViewById(id);
        if (item == null) {
            Log.e("NULL:" + id, text);
            return;
        }
        Log.e("summary:" + id, text);
        TextView summary = item.findViewById(R.id.subtitle);
        if (summary != null) {
            summary.setVisibility(View.VISIBLE);
            summary.setText(text);
        }
    }


    @SuppressLint("InflateParams")
    private View initItem(int id, String label) {
        // Inflated with no parent and given the caller's id, so the containing list can later find
        // it with findViewById(id); every row uses this activity as its click listener.
        View v = getLayoutInflater().inflate(R.layout.item_setting, null);
        TextView title = v.findViewById(R.id.title);
        title.setText(label);
        v.setId(id);
        v.setOnClickListener(this);
        return v;
    }

    private View initItemSwitch(int id, int labelRes) {
        return initItemSwitch(id, getString(labelRes));
    }

    @SuppressLint("InflateParams")
    private View initItemSwitch(int id, String label) {
        View v = getLayoutInflater().inflate(R.layout.item_setting_switch, null);
        TextView title = v.findViewById(R.id.title);
        CheckBox cb = v.findViewById(R.id.cb_item);
        if (cb != null) {
            // The checkbox takes id + 100 so its id differs from its row's and can be found from
            // anywhere in the activity; the activity then handles its changes.
            cb.setId(id + 100);
            cb.setOnCheckedChangeListener(this);
        }
        title.setText(label);
        v.setId(id);
        v.setOnClickListener(this);
        return v;
    }

    /**
     * Picks the stored color and dialog title for the row id, then opens the picker; on Set, the
     * listener saves the chosen color to the matching preference. For example, id 19 starts from
     * getBatteryColor with the color_battery title. Any other id starts from white with the
     * time_color title and saves nothing.
     */
    public void changeColor(final int id) {

        ColorPicker.OnColorSelectedListener colorListener = new ColorPicker.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                switch (id) {
                    case 13:
                        preferenceHelper.setTimeTextColor(color);
                        break;
                    case 14:
                        preferenceHelper.setDateTextColor(color);
                        break;
                    case 19:
                        preferenceHelper.setBatteryColor(color);
                        break;
                    case 17:
                        preferenceHelper.setNetworkColor(color);
                }

            }
        };
        int color;
        int titleId = R.string.time_color;
        switch (id) {
            case 13:
                color = preferenceHelper.getTimeTextColor();
                break;
            case 14:
                color = preferenceHelper.getDateTextColor();
                titleId = R.string.date_color;
                break;
            case 19:
                color = preferenceHelper.getBatteryColor();
                titleId = R.string.color_battery;
                break;
            case 17:
                color = preferenceHelper.getNetworkColor();
                titleId = R.string.color_network;
                break;
            default:
                color = Color.WHITE;
                break;
        }
        showColorDialog(color, titleId, colorListener);
    }

    /**
     * Starts the picker at the given color; Cancel has no listener, so it only closes the dialog.
     */
    private void showColorDialog(int color, int title, ColorPicker.OnColorSelectedListener listener) {
        ColorPickerDialog cp = ColorPickerDialog.with(this);
        cp.builder(color);
        cp.setTitle(getString(title));
        cp.setPositiveButton(getString(R.string.btn_set), listener);
        cp.setNegativeButton(getString(R.string.keypad_cancel), null);
        cp.show();
    }

    /**
     * Tries the store app's market: link first; if starting it throws, opens the same listing over
     * http.
     */
    public static void rate(Activity context) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (Exception e) {

            context.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }

    }

    /**
     * Shares a plain-text message with the store link for this package through a chooser under
     * request 200; failures are caught and ignored.
     */
    public static void share(Activity context) {

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Look this awesome lock screen ");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey Check this " + context.getString(R.string.app_name) + " \nAvailable on Google play store,Download it from \"https://play.google.com/store/apps/details?id=" + context.getPackageName() + "\"");
            context.startActivityForResult(Intent.createChooser(sendIntent, "Share using..."), 200);
        } catch (Exception e) {
        }
    }


}
