/*
 * Runs a four-digit PIN unlock screen on a numeric keypad. Each digit key appends its digit to
 * mPassword, and onPwdChange redraws the four dots. At four digits, onPinLockInserted compares the
 * entry with the PIN kept in the activity's preferences. A match calls remove(true) after 500 ms.
 * A miss shakes the dot row, which then clears; past five misses, a 30-second countdown starts,
 * driven by a Handler that reposts runnable every second. The cancel key deletes one digit, or
 * calls onPinFailedToCreate when nothing is typed.
 */
package com.welnedex.doorlockscreen.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.SecureActivity;
import com.welnedex.doorlockscreen.common.LockUtils;

import java.util.ArrayList;
import java.util.List;

public class PassCodeFragment extends Fragment {

    /**
     * Digits typed so far. Only reset and the cancel key shorten it, so during a countdown the
     * four wrong digits stay and further key presses keep appending; onPwdChange then only clears
     * the dots for lengths above four.
     */
    public StringBuilder mPassword = new StringBuilder();
    private Handler mHandler = new Handler();

    /**
     * Count of wrong four-digit entries. It returns to 0 only when the countdown ends, and a
     * correct entry leaves it unchanged.
     */
    private int attempt = 0;
    /**
     * Misses one to five shake and clear the entry, and the sixth starts the lockout.
     */
    private static final int MAX_ATTEMPT = 5;

    private Integer[] btnIds = new Integer[]{
            R.id.btn_key_0,
            R.id.btn_key_1,
            R.id.btn_key_2,
            R.id.btn_key_3,
            R.id.btn_key_4,
            R.id.btn_key_5,
            R.id.btn_key_6,
            R.id.btn_key_7,
            R.id.btn_key_8,
            R.id.btn_key_9
    };
    private TextView mTvCancel, mTvTopMessage;
    private View mLinPinGroup;
    private SecureActivity mActivity;
    /**
     * Maps each digit key's view id to the text it types. It is filled in initView, so btn_key_7
     * yields "7".
     */
    private SparseArrayCompat<String> randoms = new SparseArrayCompat<>(10);
    private ImageView mPinStep1,mPinStep2,mPinStep3,mPinStep4;
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.tv_keypad_cancel) {
                // With digits typed, the key acts as backspace: "123" becomes "12" and the dots
                // drop to two. With nothing typed, it leaves the screen through
                // onPinFailedToCreate.
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                    onPwdChange(mPassword.toString());
                } else {
                    mActivity.onPinFailedToCreate();
                }
            } else {
                // Only ids registered in randoms add a digit, but onPwdChange runs for any other
                // id as well.
                if (randoms.get(viewId) != null)
                    mPassword.append(randoms.get(viewId));
                onPwdChange(mPassword.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lock_pin, container, false);
        // The host must be a SecureActivity or the cast fails. mActivity is later used for the
        // stored PIN, remove, onPinFailedToCreate and the key drawables.
        mActivity = (SecureActivity) getActivity();
        rootView.setBackgroundColor(0xff303030);
        initView(rootView);
        return rootView;
    }


    private void initView(View view) {
        mTvTopMessage = view.findViewById( R.id.keypad_title );
        mLinPinGroup = view.findViewById(R.id.keypad_indicate);
        mPinStep1 = view.findViewById(R.id.keydot_1);
        mPinStep2 = view.findViewById(R.id.keydot_2);
        mPinStep3 = view.findViewById(R.id.keydot_3);
        mPinStep4 = view.findViewById(R.id.keydot_4);
        mTvCancel = view.findViewById(R.id.tv_keypad_cancel);
        mTvCancel.setOnClickListener(mClickListener);
        mTvTopMessage.setText(R.string.keypad_enter_passcode);
        mTvTopMessage.setTextColor(Color.WHITE);
        List<String> pins = new ArrayList<>();
        int pos = 0;
        // Registers the shared listener on all ten keys and pairs index i with the string of i.
        // The next loop stores those strings under btnIds in the same order, so the order of
        // btnIds fixes which digit each key types.
        for (int i = 0; i < btnIds.length; i++) {
            view.findViewById(btnIds[i]).setOnClickListener(mClickListener);
            pins.add(i + "");
        }
        for (String p : pins) {
            randoms.put(btnIds[pos++], p);
        }
        // initTheme reads mActivity, which onCreateView sets before calling initView.
        initTheme(view);
    }

    /**
     * Key backgrounds in the same order as btnIds, so resIds[3] goes on btn_key_3.
     */
    private Integer[] resIds = new Integer[]{R.drawable.key_button0, R.drawable.key_button1,
            R.drawable.key_button2, R.drawable.key_button3, R.drawable.key_button4,
            R.drawable.key_button5, R.drawable.key_button6, R.drawable.key_button7,
            R.drawable.key_button8, R.drawable.key_button9};

    @SuppressLint("NewApi")
    private void initTheme(View layout) {
        for (int index = 0; index < btnIds.length; index++) {
            Button key = layout.findViewById(btnIds[index]);
            Drawable drawable = ContextCompat.getDrawable(mActivity, resIds[index]);
            drawable.clearColorFilter();
            // setBackground exists from API 16, hence the NewApi suppression; older versions take
            // setBackgroundDrawable.
            if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN)
                key.setBackground(drawable);
            else
                key.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The cancel label becomes "clear" when the first digit arrives and goes back to "cancel" at
     * zero digits. Lengths two and three keep whatever label is shown.
     */
    public void onPwdChange(String password) {
        onStepChange(password.length());
        if (password.length() == 4) {
            onPinLockInserted();
        } else if (password.length() == 1) {
            mTvCancel.setText(R.string.keypad_clear);
        } else if (password.length() == 0) {
            mTvCancel.setText(R.string.keypad_cancel);
        }
    }

    private void onPinLockInserted() {
        if (mPassword.toString().equals(mActivity.getAppPreference().getPinPassword())) {
            // On a match, the four filled dots stay on screen for 500 ms before the activity is
            // asked to remove the lock with true.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mActivity.remove(true);
                }
            }, 500);
        } else {
            attempt++;
            if (attempt <= MAX_ATTEMPT) {
                shakeView(mLinPinGroup);
            } else {

                // A startTime of zero means no countdown is running. The check keeps wrong entries
                // made during a countdown from starting a second chain of ticks.
                if (startTime <= 0) {
                    startTime = System.currentTimeMillis();
                    mHandler.postDelayed(runnable, 1000);
                    mTvTopMessage.setText(R.string.wait_sec);
                }

            }
        }
    }

    private void shakeView(View view) {
        // Shifts the view up to 5 px along x. CycleInterpolator(5) turns that into five
        // back-and-forth swings within 400 ms, after which onAnimationEnd calls reset to wipe the
        // wrong entry.
        TranslateAnimation shakeTranslate = new TranslateAnimation(0, 5, 0, 0);
        shakeTranslate.setInterpolator(new CycleInterpolator(5));
        shakeTranslate.setDuration(400);
        shakeTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reset();
            }
        });
        view.startAnimation(shakeTranslate);
    }

    /**
     * Marks the first step dots as selected and zooms the newest one; for example, step 2 selects
     * dots 1 and 2 and animates dot 2. Any step outside 1 to 4, such as 0 from reset, leaves all
     * four unselected.
     */
    public void onStepChange(int step) {
        mPinStep1.setSelected(false);
        mPinStep2.setSelected(false);
        mPinStep3.setSelected(false);
        mPinStep4.setSelected(false);
        switch (step) {
            case 4:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                mPinStep4.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity,mPinStep4);
                break;
            case 3:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                mPinStep3.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep3);
                break;
            case 2:
                mPinStep1.setSelected(true);
                mPinStep2.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity, mPinStep2);
                break;
            case 1:
                mPinStep1.setSelected(true);
                LockUtils.AnimUtil.animZoom(mActivity,mPinStep1);
                break;
        }
    }

    /**
     * Clears the dots, the prompt and the typed digits, and gives the cancel key back its
     * "cancel" label.
     */
    public void reset() {
        onStepChange(0);
        mTvTopMessage.setText( R.string.keypad_enter_passcode );
        mPassword.delete(0, mPassword.length());
        mTvCancel.setText(R.string.keypad_cancel);
    }

    /**
     * One countdown tick, reposted on mHandler every 1000 ms until 30 s have passed since
     * startTime. At that point, attempt and startTime return to 0 and reset clears the screen.
     */
    private Runnable runnable = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            if (System.currentTimeMillis() - startTime >= 30000) {
                attempt = 0;
                startTime = 0;
                reset();
            } else {
                // Remaining seconds use integer division of the elapsed milliseconds. After 12400
                // ms, 12400 / 1000 = 12, so the label shows 18 followed by the more_wait text.
                mTvTopMessage.setText(30 - ((System.currentTimeMillis() - startTime) / 1000) + " " + getString(R.string.more_wait));
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * Time the lockout began, in milliseconds since the epoch, or 0 when no countdown is running.
     */
    private long startTime = 0;

    /**
     * Stops a running countdown, whose ticks need the fragment attached.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
