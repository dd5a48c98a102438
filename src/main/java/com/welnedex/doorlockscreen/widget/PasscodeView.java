/*
 * Draws a four-digit PIN keypad on the lock screen, checks the typed digits against the stored PIN
 * and runs a lockout countdown after repeated misses. Once inflation finishes, onFinishInflate
 * points every key at one shared click listener and maps each key id to a digit, shuffled when the
 * random-layout preference is on. Key presses build mPassword, and onPwdChange lights the
 * indicator dots. At four digits the buffer is checked: a match posts an unlock after 500 ms, and
 * a miss shakes the dots, whose animation end empties the buffer through reset. When attempt
 * passes MAX_ATTEMPT, startTime is set and TimerRunnable ticks each second until 30 seconds pass.
 */
package com.welnedex.doorlockscreen.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnedex.doorlockscreen.BlankActivity;
import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.lockscreen.ILocker;
import com.welnedex.doorlockscreen.lockscreen.Locker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasscodeView extends LinearLayout {
	
	/**
	 * Lockout starts only once attempt exceeds this value, so the sixth consecutive wrong entry is
	 * the first to trigger it.
	 */
	private static final int MAX_ATTEMPT = 5;
	
	private View linPinGroup;
	private ImageView mPinStep1, mPinStep2, mPinStep3, mPinStep4;

	private TextView topMessage;
	private TextView cancel, emergency, forget;
	/**
	 * Each button's background comes from resIds at the digit that randoms gives that button, so a
	 * shuffled layout also shuffles the pictured digits.
	 */
	private Integer[] btnIds = new Integer[] { 
			  R.id.btn_key_0,
			  R.id.btn_key_1,
			  R.id.btn_key_2,
			  R.id.btn_key_3,
			  R.id.btn_key_4,
			  R.id.btn_key_5,
			  R.id.btn_key_6,
			  R.id.btn_key_7,
			  R.id.btn_key_8,
			  R.id.btn_key_9 };
	/**
	 * Digits typed so far; onPwdChange works from its length, and the whole string is compared
	 * with the stored PIN when it holds four characters.
	 */
	private StringBuilder mPassword = new StringBuilder();
	/**
	 * Digit artwork indexed by digit value, 0 to 9.
	 */
	private Integer[] resIds = new Integer[] { 
			  R.drawable.key_button0, 
			  R.drawable.key_button1,
			  R.drawable.key_button2,
			  R.drawable.key_button3,
			  R.drawable.key_button4, 
			  R.drawable.key_button5,
			  R.drawable.key_button6,
			  R.drawable.key_button7,
			  R.drawable.key_button8,
			  R.drawable.key_button9 };
	// button id -> digit shown on that button (shuffled when random layout is enabled)
	private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<Integer>(10);
	/**
	 * Shared by every instance; fromXml sets it before inflation, and initView falls back to the
	 * view's own context only while it is still null.
	 */
	private static Context mContext;
	private ILocker lockView;
	private Handler mHandler;
	/**
	 * Counts wrong four-digit entries; only construction and the end of a lockout set it back to
	 * zero.
	 */
	private int attempt;
	private OnClickListener clickListener;
	/**
	 * Clock time in milliseconds when the lockout began, or 0 when none is running; key handling
	 * and reset test whether it is greater than zero.
	 */
	private long startTime;
	/**
	 * One TimerRunnable instance, reposted each second while a lockout runs.
	 */
	private Runnable runnable;
	private static PasscodeView layout;
	
	/**
	 * Every constructor sets the same starting state; the child views are looked up later, in
	 * onFinishInflate.
	 */
	public PasscodeView(Context context) {
		super(context);
		mHandler = new Handler();
		attempt = 0;
		clickListener = new KeyClickListener();
		startTime = 0;
		runnable = new TimerRunnable();
	}
	
	public PasscodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
		attempt = 0;
		clickListener = new KeyClickListener();
		startTime = 0;
		runnable = new TimerRunnable();
	}
	
	@SuppressLint("NewApi")
	public PasscodeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mHandler = new Handler();
		attempt = 0;
		clickListener = new KeyClickListener();
		startTime = 0;
		runnable = new TimerRunnable();
	}
	
	@SuppressLint("NewApi")
	public PasscodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mHandler = new Handler();
		attempt = 0;
		clickListener = new KeyClickListener();
		startTime = 0;
		runnable = new TimerRunnable();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only after inflation finishes, so lookups, key mapping and theming run
		// here rather than in the constructors.
		initView(this);
	}

	/**
	 * Stores the context in the static field before inflating, because inflation calls
	 * onFinishInflate and initView then reads mContext. The view is inflated with attachToRoot
	 * false, so the caller adds it to parent itself.
	 */
	public static PasscodeView fromXml(Context context, ViewGroup parent) {
		mContext = context;
		layout = (PasscodeView) LayoutInflater.from(mContext).inflate(R.layout.layout_passcodeview, parent, false);
		return layout;
	}
	
	private void initView(View view) {
		lockView = Locker.getInstance();
		if (isInEditMode())
			return;
		if (mContext == null) {
			mContext = getContext();
		}
		
		// Older platforms get a translucent black background set in code; an alpha of 0xB4 is 180
		// of 255, about 71 percent opacity.
		if(LockUtils.API < Build.VERSION_CODES.HONEYCOMB) {
			setBackgroundColor(0xB4000000);
		}

		topMessage = view.findViewById(R.id.keypad_title);
		
		linPinGroup = view.findViewById(R.id.keypad_indicate);
		mPinStep1 = view.findViewById(R.id.keydot_1);
		mPinStep2 = view.findViewById(R.id.keydot_2);
		mPinStep3 = view.findViewById(R.id.keydot_3);
		mPinStep4 = view.findViewById(R.id.keydot_4);
		
		cancel = view.findViewById(R.id.tv_keypad_cancel);
		emergency = view.findViewById(R.id.tv_forget);
		forget = view.findViewById(R.id.forget);

		// Emergency shows by default; forget takes its place only during a lockout.
		emergency.setVisibility(View.VISIBLE);
		forget.setVisibility(View.GONE);
		
		LockUtils.setOnClickListener(emergency, clickListener);
		LockUtils.setOnClickListener(forget, clickListener);
		LockUtils.setOnClickListener(cancel, clickListener);
		
		topMessage.setText(R.string.keypad_enter_passcode);

		// The list starts as 0 to 9 in order, so without the random preference btn_key_N maps to
		// digit N.
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < btnIds.length; i++) {
			LockUtils.setOnClickListener(view.findViewById(btnIds[i]), clickListener);
			list.add(i);
		}
		if (lockView.getPreferenceHelper().isRandomLock()) {
			Collections.shuffle(list);
		}
		int index = 0;
		// Pairs the i-th key id with the i-th list entry; for example, if the shuffle puts 7
		// first, btn_key_0 both types and shows 7.
		for (Integer i : list) {
			randoms.put(btnIds[index], i);
			index++;
		}
		// Theming has to run after the mapping, because it picks each key's artwork through
		// randoms.
		initTheme(view);
	}
	
	@SuppressLint("NewApi")
	private void initTheme(View view) {
		int color = lockView.getPreferenceHelper().getPasscodeThemeColor();
		// A stored color of -1 is treated as no theme color, and the drawables get their filters
		// cleared.
		boolean applyThemeColor = (color != -1);
		
		for (int i = 0; i < btnIds.length; i++) {
			Button btn = view.findViewById(btnIds[i]);
			Drawable drawable = ContextCompat.getDrawable(mContext, resIds[randoms.get(btnIds[i])]);
			if(applyThemeColor) {
				// SRC_ATOP paints the theme color over the drawable's own pixels and keeps their
				// alpha, so each key keeps its shape.
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			} else {
				drawable.clearColorFilter();
			}
			// setBackground exists from API 16; older levels use setBackgroundDrawable.
			if(LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN) {
				btn.setBackground(drawable);
			} else {
				btn.setBackgroundDrawable(drawable);
			}
		}
		
		initPinSelector(color, mPinStep1);
		initPinSelector(color, mPinStep2);
		initPinSelector(color, mPinStep3);
		initPinSelector(color, mPinStep4);
		
		// With on-screen navigation keys, pin_frame gets a bottom margin of 33 dp converted to
		// pixels; the cast expects LinearLayout layout params.
		if(LockUtils.SoftKeyHelper.hasSoftKeys(mContext, Locker.getInstance().getWindowManager())) {
			LayoutParams params = (LayoutParams) view.findViewById(R.id.pin_frame).getLayoutParams();
			params.bottomMargin = (int) LockUtils.DpiUtil.dipToPx(mContext, 33);
			view.findViewById(R.id.pin_frame).setLayoutParams(params);
		}
		
		// The text colors take the value even when it is -1, which as an ARGB int is opaque white.
		cancel.setTextColor(color);
		emergency.setTextColor(color);
		forget.setTextColor(color);
		topMessage.setTextColor(color);
	}
	
	/**
	 * Each dot gets its own pin_selector drawable, tinted like the keys; onStepChange then toggles
	 * its selected state.
	 */
	private void initPinSelector(int color, ImageView imageView) {
		boolean applyThemeColor = (color != -1);
		Drawable dPinStep = ContextCompat.getDrawable(mContext, R.drawable.pin_selector);
		if (applyThemeColor) {
			dPinStep.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		} else {
			dPinStep.clearColorFilter();
		}
		imageView.setImageDrawable(dPinStep);
	}
	
	/**
	 * Finishes any live BlankActivity, then starts a new one with the emergency extra. NEW_TASK
	 * lets a non-Activity context start it, and any exception is swallowed.
	 */
	private void launchEmergency(Context context) {
		try {
			if (BlankActivity.getInstance() != null) {
				BlankActivity.getInstance().onFinish();
			}
			Intent myInnerIntent = new Intent(context, BlankActivity.class);
			myInnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myInnerIntent.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_EMER);
			context.startActivity(myInnerIntent);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Same sequence as launchEmergency but with the forget extra; an exception is printed and not
	 * rethrown.
	 */
	private void launchForget(Context context) {
		try {
			if (BlankActivity.getInstance() != null) {
				BlankActivity.getInstance().onFinish();
			}
			Intent myInnerIntent = new Intent(context, BlankActivity.class);
			myInnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myInnerIntent.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_FRGT);
			context.startActivity(myInnerIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs after every buffer change. The dots follow the length, four characters trigger the
	 * check, and the cancel key reads clear from one digit on and cancel again at zero. Lengths 2
	 * and 3 keep the clear label set at 1.
	 */
	public void onPwdChange(String pwd) {
		onStepChange(pwd.length());
		if (pwd.length() == 4) {
			onPinLockInserted();
		} else if (pwd.length() == 1) {
			cancel.setText(R.string.keypad_clear);
		} else if (pwd.length() == 0) {
			cancel.setText(R.string.keypad_cancel);
		}
	}
	
	/**
	 * A match waits 500 ms on a new Handler before unlocking. A miss raises attempt, and once it
	 * exceeds MAX_ATTEMPT the forget link replaces emergency and the first timer tick is posted a
	 * second later.
	 */
	private void onPinLockInserted() {
		if(mPassword.toString().equals(lockView.getPreferenceHelper().getPinPassword())) {
			new Handler().postDelayed(new UnlockRunnable(), 500);
		}  else {
			attempt++;
			if(attempt > MAX_ATTEMPT) {
				// If a countdown is already running it returns before shaking, so the timer is
				// never posted twice.
				if(startTime > 0) {
					return;
				}
				forget.setVisibility(View.VISIBLE);
				emergency.setVisibility(View.GONE);
				startTime = System.currentTimeMillis();
				mHandler.postDelayed(runnable, 1000);
				topMessage.setText(R.string.wait_sec);
			}
			// When the shake ends, its listener calls reset, which empties the buffer for the next
			// try.
			shakeView(linPinGroup);
			return;
		}
	}
	
	/**
	 * Vibrates when enabled, then swings the view up to 5 px sideways for five cycles over 400 ms.
	 */
	private void shakeView(View v) {
		if(lockView.getPreferenceHelper().isVibrate()) {
			LockUtils.DeviceUtil.runVibrate(mContext);
		}
		TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(400);
		shake.setAnimationListener(new ResetAnimationListener());
		v.startAnimation(shake);
	}
	
	/**
	 * Clears all four dots, then selects the first steps dots and zoom-animates the newest one.
	 * Steps outside 1 to 4 leave every dot cleared, and 0 also skips the vibration.
	 */
	public void onStepChange(int steps) {
		mPinStep1.setSelected(false);
		mPinStep2.setSelected(false);
		mPinStep3.setSelected(false);
		mPinStep4.setSelected(false);
		if(steps > 0) {
			if(lockView.getPreferenceHelper().isVibrate()) {
				LockUtils.DeviceUtil.runVibrateDot(mContext);
			}
		}
		switch (steps) {
			case 1: 
				mPinStep1.setSelected(true);
				LockUtils.AnimUtil.animZoom(mContext, mPinStep1); break;
			case 2:
				mPinStep1.setSelected(true);
				mPinStep2.setSelected(true);
				LockUtils.AnimUtil.animZoom(mContext, mPinStep2); break;
			case 3: 
				mPinStep1.setSelected(true);
				mPinStep2.setSelected(true);
				mPinStep3.setSelected(true);
				LockUtils.AnimUtil.animZoom(mContext, mPinStep3); break;
			case 4: 
				mPinStep1.setSelected(true);
				mPinStep2.setSelected(true);
				mPinStep3.setSelected(true);
				mPinStep4.setSelected(true);
				LockUtils.AnimUtil.animZoom(mContext, mPinStep4); break;
		}
	}
	
	/**
	 * The cancel key gets its "cancel" label back with the empty buffer. The other labels are
	 * restored only when no countdown runs, so the remaining-seconds text is not overwritten
	 * mid-lockout.
	 */
	public void reset() {
		onStepChange(0);
		mPassword.delete(0, mPassword.length());
		cancel.setText(R.string.keypad_cancel);
		if(startTime <= 0) {
			forget.setVisibility(View.GONE);
			emergency.setVisibility(View.VISIBLE);
			topMessage.setText(R.string.keypad_enter_passcode);
		}
	}
	
	/**
	 * Attached to each shake, so the typed entry is cleared only after the animation finishes.
	 */
	class ResetAnimationListener implements Animation.AnimationListener{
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
	}		
	
	class UnlockRunnable implements Runnable {
		@Override
		public void run() {
			lockView.unlockScreen(true);
		}
	}
	
	/**
	 * Ticks once a second. After 30 s it zeroes attempt and startTime before calling reset, since
	 * reset restores the prompt only when startTime is 0. Otherwise it shows the whole seconds
	 * left, for example 12.4 s elapsed gives 30 - 12 = 18.
	 */
	class TimerRunnable implements Runnable {
		@Override
		public void run() {
			if(System.currentTimeMillis() - startTime >= 30000) {
				attempt = 0;
				startTime = 0;
				reset();
			} else {
				topMessage.setText((30 - ((System.currentTimeMillis() - startTime) / 1000)) + " " + mContext.getString(R.string.more_wait));
				mHandler.postDelayed(runnable, 1000);
			}
		}
	}
	
	/**
	 * Emergency and forget respond even during a lockout; every other key is ignored while
	 * startTime is set.
	 */
	class KeyClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.tv_forget) {
				launchEmergency(mContext);
			} else if (v.getId() == R.id.forget) {
				launchForget(mContext);
			} else {
				if(startTime > 0) {
				} else {
					if (v.getId() != R.id.tv_keypad_cancel) {
						// Ids absent from randoms append nothing, but onPwdChange still runs.
						// onStepChange gives the key's vibration.
						if (randoms.get(v.getId()) != null) {
							mPassword.append(randoms.get(v.getId()));
						}
						onPwdChange(mPassword.toString());
					}
					else {
						// Cancel deletes the last digit when there is one; with an empty buffer it
						// calls the locker's reset instead.
						if (mPassword.length() > 0) {
							mPassword.delete(mPassword.length() - 1, mPassword.length());
							onPwdChange(mPassword.toString());
						}
						else
							lockView.reset();
					}
				}
			}
		}
	}
}
