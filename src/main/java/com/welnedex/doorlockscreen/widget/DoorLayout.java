/*
 * A lock-screen view of two door panels with time, date, battery and network status over a
 * background image. getDoorLayout inflates it, and inflation runs initViews, which needs
 * Locker.getInstance() to be non-null. openLayout then creates the Handler, registers
 * StatusReceiver for the status parts that are enabled, and builds the passcode or pattern view
 * when secured lock is on. Touching the lock view runs a 3D rotation, then started() swings the
 * doors open and exit() unlocks through Locker unless secured lock is on. unRegister undoes
 * openLayout's registration, and reset or resetLayout closes the doors again.
 */
package com.welnedex.doorlockscreen.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.Rotate3dAnimation;
import com.welnedex.doorlockscreen.common.ImageHelper;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.common.ReverseInterpolator;
import com.welnedex.doorlockscreen.lockscreen.Locker;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.commit451.nativestackblur.NativeStackBlur;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DoorLayout extends FrameLayout {
    /**
     * Replaced on each getDoorLayout call, so it holds only the layout inflated last.
     */
    private static DoorLayout _instance;
    private TextView tvDate, tvTime1, tvTime2, tvTimea;
    Rotate3dAnimation animation;
    PreferencesHelper preferenceHelper;
    private FrameLayout frameLock;
    private View relZip, vDoor1, vDoor2;
    /**
     * count and hitTime are hit()'s state: the number of volume presses in the current chain and
     * the time of the latest one.
     */
    private int count = 0;
    /**
     * openLayout replaces this with the same pattern minus the trailing space before any date is
     * formatted.
     */
    private String dateFormat = "EEEE, MMMM dd ";

    private long hitTime = 0;

    private ImageView imBattery = null;
    private ImageView imNetwork = null;
    private boolean is24 = false;
    boolean isDownFromStart = false;
    /**
     * True from the start of the lock rotation or of reset()'s closing animation until reset's
     * animation ends or resetLayout runs; the touch listener starts nothing while it is true.
     */
    private boolean isRunning = false;

    // Events
    private static final int MSG_TIME_UPDATE = 100;
    private static final int MSG_BATTERY_UPDATE = 101;
    private static final int MSG_NETWORK_CHANGE = 102;

    private Handler mHandler;
    /**
     * openLayout sets this to null when no status part is enabled, so unRegister has nothing to
     * unregister.
     */
    private BroadcastReceiver mReceiver = new StatusReceiver();

    private TelephonyManager mTelephonyManager;

    private TextView tvBatteryPerc = null, tvBatteryStat = null, tvNetwork = null;
    private MediaPlayer mediaPlayer;

    public DoorLayout(Context context) {
        super(context);
    }

    public DoorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public DoorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public DoorLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressLint("InflateParams")
    public static DoorLayout getDoorLayout(Context context) {
        _instance = (DoorLayout) LayoutInflater.from(context).inflate(R.layout.layout_door, null, false);
        return _instance;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In a layout editor preview Locker has no instance, so the preferences and views are not
        // set up there.
        if (!isInEditMode()) {
            initViews();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When emergency mode is on, every volume-key event is consumed, since result stays true
        // for key-up events. Only key-down events reach hit(). Home and all other keys go to the
        // default dispatch.
        boolean result = true;

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (Locker.getInstance() != null && Locker.getInstance().getPreferenceHelper().isEmergencyEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    result = super.dispatchKeyEvent(event);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        result = hit();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        result = hit();
                    }
                    break;
                default:
                    result = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Presses under 1000 ms apart form a chain. For example, a press at 0 ms sets count to 1, and
     * a press at 600 ms sets it to 2, which unlocks when secured lock is off. A third press at
     * 1700 ms comes 1100 ms after the previous one, so count goes back to 1. The gap is measured
     * from the previous press, not from the first one. The method always returns true, so the key
     * is consumed.
     */
    private boolean hit() {
        if (System.currentTimeMillis() - hitTime < 1000) {
            count++;
            hitTime = System.currentTimeMillis();
            if (count > 1 && Locker.getInstance() != null
                    && !Locker.getInstance().getPreferenceHelper().isSecuredLockEnabled()) {
                Locker.getInstance().unlockScreen(true);
            }
        } else {
            count = 1;
            hitTime = System.currentTimeMillis();
        }
        return true;
    }

    @SuppressLint("NewApi")
    private void initViews() {
        tvDate = findViewById(R.id.tv_date);
        tvTime1 = findViewById(R.id.tv_time_1);
        tvTime2 = findViewById(R.id.tv_time_2);
        tvTimea = findViewById(R.id.tv_time_a);
        tvNetwork = findViewById(R.id.tv_network);
        imNetwork = findViewById(R.id.im_network);
        imBattery = findViewById(R.id.im_battery);
        // Throws NullPointerException if no Locker instance exists yet.
        preferenceHelper = Locker.getInstance().getPreferenceHelper();
        vDoor1 = findViewById(R.id.door1);
        vDoor2 = findViewById(R.id.door2);
        // getDoorId indexes ImageHelper.doors, so an id outside the array throws
        // ArrayIndexOutOfBoundsException.
        int bitmapId = ImageHelper.doors[preferenceHelper.getDoorId()];
        vDoor1.setBackgroundResource(bitmapId);
        // The second door gets a drawable that ImageHelper.flipBitmapRes builds from the same
        // resource as the first.
        Drawable drawable = ImageHelper.flipBitmapRes(getContext(), bitmapId);
        // setBackground exists from API 16. Older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vDoor2.setBackground(drawable);
        }
        else {
            vDoor2.setBackgroundDrawable(drawable);
        }
        tvBatteryStat = findViewById(R.id.tv_battery_stat);
        tvBatteryPerc = findViewById(R.id.tv_battery_per);
        frameLock = findViewById(R.id.passcodeview);
        relZip = findViewById(R.id.relZiper);
        mTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        is24 = preferenceHelper.isIs24();
        // A single rotation instance is reused for every touch. It runs linearly for 1000 ms, and
        // fill-after keeps its end state until onAnimationEnd clears it.
        animation = new Rotate3dAnimation(-45.0f, 45.0f, -45.0f, 45.0f, -90.0f, 90.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The rotated lock view is cleared and removed. started() is then posted 50 ms
                // later on a Handler bound to the current thread's looper.
                findViewById(R.id.lock).clearAnimation();
                findViewById(R.id.lock).setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        started();
                    }
                }, 50);
            }
        });
    }

    private void started() {
        // Any earlier player is released first, so repeated openings do not leave a player behind.
        // MediaPlayer.create can return null, which the start listener checks for.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (preferenceHelper.isSound()) {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.doorsound);
        }
        Animation clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.imgclick);
        Animation clickAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.animation2);
        // Only door1's animation has a listener, so the sound starts and exit() runs with door1's
        // animation, whatever door2's animation does.
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (mediaPlayer != null) {
                    if (preferenceHelper.isSound()) {
                        mediaPlayer.start();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                exit();
            }
        });
        vDoor1.startAnimation(clickAnimation);
        vDoor2.startAnimation(clickAnimation2);
    }

    /**
     * With secured lock on, nothing unlocks here; the passcode or pattern view in frameLock, added
     * by openLayout, stays for the user.
     */
    void exit() {
        relZip.setVisibility(View.GONE);
        if (!preferenceHelper.isSecuredLockEnabled()) {
            if (Locker.getInstance() != null) {
                Locker.getInstance().unlockScreen(true);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public void openLayout() {
        // new Handler() binds to the looper of the thread calling openLayout, so every handle
        // method runs on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIME_UPDATE:
                        handleTimeUpdate();
                        break;
                    case MSG_BATTERY_UPDATE:
                        handleBatteryUpdate(msg.arg1, msg.arg2);
                        break;
                    case MSG_NETWORK_CHANGE:
                        handleNetworkChanges();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        if (preferenceHelper.isShowTime()) {
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
        }
        if (preferenceHelper.isShowBattery()) {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }
        if (preferenceHelper.isShowNetwork()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        // A receiver with no actions would never fire, so it is not registered and the null tells
        // unRegister to skip it.
        if (filter.countActions() > 0) {
            getContext().registerReceiver(mReceiver, filter);
        } else {
            mReceiver = null;
        }
        dateFormat = "EEEE, MMMM dd";

        tvTime1.setTextColor(preferenceHelper.getTimeTextColor());
        tvTime2.setTextColor(preferenceHelper.getTimeTextColor());
        tvTimea.setTextColor(preferenceHelper.getTimeTextColor());
        tvDate.setTextColor(preferenceHelper.getDateTextColor());
        tvNetwork.setTextColor(preferenceHelper.getNetworkColor());
        tvBatteryStat.setTextColor(preferenceHelper.getBatteryColor());
        tvBatteryPerc.setTextColor(preferenceHelper.getBatteryColor());
        // MULTIPLY scales each channel of the icon by the chosen color, tinting it.
        imNetwork.setColorFilter(preferenceHelper.getNetworkColor(), PorterDuff.Mode.MULTIPLY);
        imBattery.setColorFilter(preferenceHelper.getBatteryColor(), PorterDuff.Mode.MULTIPLY);
        // INVISIBLE rather than GONE keeps the space of the hidden status parts in the layout.
        if (!preferenceHelper.isShowBattery()) {
            findViewById(R.id.lin_batteryInfo).setVisibility(View.INVISIBLE);
        }
        // Network and time are shown at once because their broadcasts may not come for a while;
        // TIME_TICK fires once a minute. Battery needs no such call: ACTION_BATTERY_CHANGED is
        // sticky, so registering delivers the current value right away.
        if (preferenceHelper.isShowNetwork()) {
            handleNetworkChanges();
        } else {
            findViewById(R.id.lin_networkInfo).setVisibility(View.INVISIBLE);
        }
        if (preferenceHelper.isShowTime()) {
            handleTimeUpdate();
        } else {
            findViewById(R.id.lin_timeinfo).setVisibility(View.INVISIBLE);
        }
        // The builder can be null, and each branch below treats that the same way as a null
        // bitmap.
        BitmapRequestBuilder builder = ImageHelper.loadImageWithPlaceHolder(getContext(), preferenceHelper);
        if (preferenceHelper.isSecuredLockEnabled()) {
            frameLock.setVisibility(View.VISIBLE);
            // An opaque dark grey background covers the frame until the blurred image arrives.
            frameLock.setBackgroundColor(0xff1e1e1e);
            // 0 = passcode, 1 = pattern
            if (preferenceHelper.getLockStyle() == 0) {
                frameLock.addView(PasscodeView.fromXml(getContext(), frameLock));
            } else if (preferenceHelper.getLockStyle() == 1) {
                frameLock.addView(PatternLocker.fromXml(getContext(), null));
            }

            if (builder != null) {
                // In secured mode the background image is blurred with NativeStackBlur at radius
                // 15 behind the lock view. Without an image the frame turns black.
                builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (bitmap != null) {
                            ((ImageView) findViewById(R.id.back_image))
                                    .setImageBitmap(NativeStackBlur.process(bitmap, 15));
                        } else {
                            frameLock.setBackgroundColor(Color.BLACK);
                        }
                    }
                });
            } else {
                frameLock.setBackgroundColor(Color.BLACK);
            }
        } else {
            if (builder != null) {
                // Without secured lock the image is shown unblurred, and frameLock is hidden when
                // there is no image.
                builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (bitmap != null) {
                            ((ImageView) findViewById(R.id.back_image)).setImageBitmap(bitmap);
                        } else {
                            frameLock.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                frameLock.setVisibility(View.GONE);
            }
        }
        // Any touch event, not only a down, starts the rotation when none is running. Returning
        // false during the rotation leaves the event unhandled.
        findViewById(R.id.lock).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isRunning) {
                    return false;
                }

                view.startAnimation(animation);
                return true;
            }
        });
    }

    /**
     * The carrier name comes from the network operator, falling back to the SIM operator, and
     * shows "Unknown" only if both are null. Any SIM state other than ready shows the no-service
     * text and icon.
     */
    protected void handleNetworkChanges() {
        if (tvNetwork != null && mTelephonyManager != null) {
            if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simCarrier = mTelephonyManager.getNetworkOperatorName();
                if (simCarrier == null) {
                    simCarrier = mTelephonyManager.getSimOperatorName();
                }
                if (simCarrier != null) {
                    tvNetwork.setText(simCarrier);
                    imNetwork.setImageResource(R.drawable.network);
                } else {
                    tvNetwork.setText("Unknown");
                    imNetwork.setImageResource(R.drawable.no_network);
                }
            } else if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                imNetwork.setImageResource(R.drawable.no_network);
                tvNetwork.setText(R.string.no_service);
            } else {
                imNetwork.setImageResource(R.drawable.no_network);
                tvNetwork.setText(R.string.no_service);
            }
        }
    }

    /**
     * level is shown as received from EXTRA_LEVEL with a "%" appended, defaulting to 0. When not
     * charging, 12 maps to battery_10, 24 to battery_25, 49 to battery_50, 74 to battery_75, and
     * 75 or more to battery_100. "Battery Full" appears only at 100 or above.
     */
    private void handleBatteryUpdate(int status, int level) {
        if (tvBatteryPerc != null) {
            tvBatteryPerc.setText(String.valueOf(level) + "%");
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                tvBatteryStat.setText("Charging");
                imBattery.setImageResource(R.drawable.charging);
            } else {
                tvBatteryStat.setText(level < 100 ? "Battery" : "Battery Full");
                int res;
                if (level <= 12) {
                    res = R.drawable.battery_10;
                } else if (level < 25) {
                    res = R.drawable.battery_25;
                } else if (level < 50) {
                    res = R.drawable.battery_50;
                } else if (level < 75) {
                    res = R.drawable.battery_75;
                } else {
                    res = R.drawable.battery_100;
                }
                imBattery.setImageResource(res);
            }
        }
    }

    private void handleTimeUpdate() {
        if (tvTime1 != null) {
            // getTimes must return at least three entries, filling the two time views and tvTimea.
            // is24 was read from preferences in initViews.
            String[] date = LockUtils.TimeUtils.getTimes(is24);
            tvTime1.setText(date[0]);
            tvTime2.setText(date[1]);
            tvTimea.setText(date[2]);
        }
        // Locale.US keeps the weekday and month names in English whatever the device locale. The
        // pattern gives the weekday, the month name and a two-digit day.
        String date = new SimpleDateFormat(dateFormat, Locale.US).format(new Date());
        if (tvDate != null) {
            tvDate.setText(date);
        }
    }

    /**
     * Restores the closed doors and the lock view at once, without animation, and clears isRunning
     * so a touch can start the rotation again.
     */
    public void resetLayout() {
        relZip.setVisibility(View.VISIBLE);
        vDoor1.clearAnimation();
        vDoor2.clearAnimation();
        isRunning = false;
        findViewById(R.id.lock).setVisibility(View.VISIBLE);
    }

    /**
     * Plays both door animations backward through ReverseInterpolator, shortened to 700 ms. The
     * lock view reappears only when door1's animation ends, and touches are ignored until then.
     */
    public void reset() {
        relZip.setVisibility(View.VISIBLE);
        vDoor1.clearAnimation();
        vDoor2.clearAnimation();
        Animation clickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.imgclick);
        Animation clickAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.animation2);
        clickAnimation2.setDuration(700);
        clickAnimation.setDuration(700);
        clickAnimation.setInterpolator(new ReverseInterpolator());
        clickAnimation2.setInterpolator(new ReverseInterpolator());
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isRunning = false;
                findViewById(R.id.lock).setVisibility(View.VISIBLE);
            }
        });
        vDoor1.startAnimation(clickAnimation);
        vDoor2.startAnimation(clickAnimation2);
    }

    /**
     * Call once for each openLayout that registered the receiver. Unregistering a receiver that is
     * not registered throws IllegalArgumentException. The door sound's player is released too, at
     * once or, while the sound still plays, when it ends.
     */
    public void unRegister() {
        if (getContext() != null) {
            if (mReceiver != null) {
                getContext().unregisterReceiver(mReceiver);
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.release();
            }
            // Clearing the field stops started() and later unRegister calls from using a player
            // that is released or about to be.
            mediaPlayer = null;
        }
    }

    /**
     * Turns broadcasts into mHandler messages. mHandler exists by then, because openLayout creates
     * it before registering. Battery messages carry the status in arg1, defaulting to unknown, and
     * the level in arg2, defaulting to 0.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents without an action are ignored.
            if (action == null) {
                return;
            }

            if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_BATTERY_UPDATE,
                        intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN),
                        intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_CHANGE));
            }

        }
    }
}
