/*
 * Shows a pattern-drawing lock screen, checks each finished pattern against the stored one in a
 * background task and runs a 30-second lockout after repeated misses. fromXml stores a static
 * context and ViewPager before inflating, and onFinishInflate then finds the child views and hooks
 * PatternListener to the LockPatternView. doComparePattern unlocks 500 ms after a match; after a
 * miss it shows the wrong state and clears the grid a second later. On the MAX_ATTEMPT-th miss
 * input is disabled, and TimerRunnable counts down each second until it enables drawing again.
 */
package com.welnedex.doorlockscreen.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnedex.doorlockscreen.BlankActivity;
import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.welnedex.doorlockscreen.lockscreen.ILocker;
import com.welnedex.doorlockscreen.lockscreen.Locker;

import haibison.android.lockpattern.utils.Encrypter;
import haibison.android.lockpattern.utils.LoadingView;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

public class PatternLocker extends LinearLayout {

	/**
	 * Lockout begins when mRetryCount reaches this value, which is the fifth consecutive miss.
	 */
	private static final int MAX_ATTEMPT = 5;
	
	private LockPatternView mLockPatternView;
	private TextView mTextInfo;
	/**
	 * When null, a drawn pattern is compared by its SHA-1 text instead of by decrypting the stored
	 * value.
	 */
	private Encrypter mEncrypter;
	private static Context mContext;
	/**
	 * Static and set by fromXml before inflation, because initView hands pager to the pattern view
	 * and the comparison task reads mContext.
	 */
	private static ViewPager pager;
	private ILocker lockView;
	private static PatternLocker layout;
	private OnClickListener clickListener = new KeyClickListener();
	private TextView cancel, emergency, forget;
	private View loadingView;
	private Handler mHandler = new Handler();
	/**
	 * Single listener and runnable instances, so removeCallbacks can cancel a reload that is still
	 * pending.
	 */
	private final LockPatternView.OnPatternListener mLockPatternViewListener = new PatternListener();
	private final Runnable mLockPatternViewReloader = new PatternReloaderRunnable();
	/**
	 * Consecutive misses; only the end of the lockout timer resets it.
	 */
	private int mRetryCount = 0;
	private final Runnable mRetryLimitViewReloader = new RetryLimitReloaderRunnable();
	private Runnable runnable = new TimerRunnable();
	/**
	 * Lockout start in milliseconds, or 0 when none is running; KeyClickListener ignores cancel
	 * while it is positive.
	 */
	private long startTime = 0;
	
	/*
     * CONSTRUCTOR 
     ****************************************************************************************************************/
	public PatternLocker(Context context) {
		super(context);
	}

	public PatternLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public PatternLocker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@SuppressLint("NewApi")
	public PatternLocker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public static PatternLocker fromXml(Context context, ViewPager viewPager) {
		mContext = context;
		pager = viewPager;
		layout = (PatternLocker) LayoutInflater.from(mContext).inflate(R.layout.layout_patternlocker, viewPager, false);		
		return layout;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView(this);
	}
	
	/*
	 * INIT VIEW
	 ****************************************************************************************************************/
	
	private void initView(PatternLocker parent) {
		if (isInEditMode())
			return;
		lockView = Locker.getInstance();
		
		mTextInfo = parent.findViewById(R.id.keypad_title);
		cancel = parent.findViewById(R.id.tv_keypad_cancel);
		emergency = parent.findViewById(R.id.tv_forget);
		forget = parent.findViewById(R.id.forget);
		emergency.setVisibility(View.VISIBLE);
		forget.setVisibility(View.GONE);
		loadingView = parent.findViewById(R.id.progress_bar);
		mLockPatternView = parent.findViewById(R.id.patternView);
		mLockPatternView.setViewPager(pager);
		
		// Captures any title text, display mode and pattern already on the views and writes them
		// back after configuring; an empty title gets the default prompt.
		CharSequence info = mTextInfo != null ? mTextInfo.getText() : null;
		LockPatternView.DisplayMode lastDisplayMode = mLockPatternView != null ? mLockPatternView.getDisplayMode() : null;
		List<LockPatternView.Cell> pattern = mLockPatternView != null ? mLockPatternView.getPattern() : null;
		
		// Haptic feedback and hidden drawing follow the stored preferences.
		mLockPatternView.setTactileFeedbackEnabled(lockView.getPreferenceHelper().isVibrate());
		mLockPatternView.setInStealthMode(lockView.getPreferenceHelper().isPatternHidden());
		mLockPatternView.setOnPatternListener(mLockPatternViewListener);
		if (pattern != null && lastDisplayMode != null) {
			mLockPatternView.setPattern(lastDisplayMode, pattern);
		}
		if (TextUtils.isEmpty(info)) {
			mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
		} else {
			mTextInfo.setText(info);
		}
		LockUtils.setOnClickListener(emergency, clickListener);
		LockUtils.setOnClickListener(forget, clickListener);
		LockUtils.setOnClickListener(cancel, clickListener);
	}
	
	/*
     * METHODS 
     ****************************************************************************************************************/
	
	@SuppressLint("WrongConstant")
	private void launchEmergency(Context context) {
		// Finishes any live BlankActivity, then starts a new one in a new task with the emergency
		// extra; failures are printed.
		try {
			if (BlankActivity.getInstance() != null)
				BlankActivity.getInstance().onFinish();
			Intent myInnerIntent = new Intent(context,
					BlankActivity.class);
			myInnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myInnerIntent.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_EMER);
			context.startActivity(myInnerIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("WrongConstant")
	private void launchForget(Context context) {
		try {
			if (BlankActivity.getInstance() != null)
				BlankActivity.getInstance().onFinish();
			Intent myInnerIntent = new Intent(context, BlankActivity.class);
			myInnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myInnerIntent.putExtra(BlankActivity.EXTRA_LOCK_KEY, BlankActivity.EXTRA_LOCK_FRGT);
			context.startActivity(myInnerIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
     * CLASS INNER 
     ****************************************************************************************************************/
	class KeyClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Both links respond during a lockout; cancel is ignored while startTime is set and
			// otherwise calls the locker's reset.
			if (v.getId() == R.id.tv_forget) {
				launchEmergency(mContext);
			} else if (v.getId() == R.id.forget) {
				launchForget(mContext);
			} else if(startTime > 0) {
				return;
			} else if(v.getId() == R.id.tv_keypad_cancel) {
				lockView.reset();
			}
		}
	}
	
	/**
	 * Posted one second after a miss; clearing the grid and then calling onPatternCleared brings
	 * back Correct mode and the prompt.
	 */
	class PatternReloaderRunnable implements Runnable {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternViewListener.onPatternCleared();
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private void doComparePattern(final List<LockPatternView.Cell> pattern) {
		// A null pattern is ignored, and no task is started.
		if (pattern == null)
			return;
		
		// The check runs in doInBackground and its outcome arrives in onPostExecute; loadingView
		// is handed to the task.
		new LoadingView<Void, Void, Boolean>(mContext, loadingView) {
			@Override
			protected Boolean doInBackground(Void... params) {
				final char[] savedPattern = PreferencesHelper.getInstance(mContext).getPattern();
				// With no stored pattern the result is a mismatch. Otherwise the drawn cells are
				// hashed to SHA-1 text and compared character by character with the stored value.
				if (savedPattern == null)
					return false;
				return mEncrypter != null ? pattern.equals(mEncrypter.decrypt(mContext, savedPattern))
						: Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
			}
			@Override
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);
				if (result) {
					new Handler().postDelayed(new UnlockRunnable(), 500);
				} else {
					mRetryCount++;
					// Misses 1 to 4 show the wrong state and the retry text, and the grid is
					// cleared 1000 ms later; the fifth miss starts the lockout.
					if (mRetryCount < MAX_ATTEMPT) {
						mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						mTextInfo.setText(R.string.alp_42447968_msg_try_again);
						mLockPatternView.postDelayed(mLockPatternViewReloader,1000);
					} else {
						// Returns early if a countdown is already running, so the timer chain is
						// not started twice.
						if (startTime > 0) {
							return;
						}
						forget.setVisibility(View.VISIBLE);
						emergency.setVisibility(View.GONE);
						startTime = System.currentTimeMillis();
						// Input stays off until TimerRunnable turns it back on after 30 seconds.
						mLockPatternView.disableInput();
						mTextInfo.setText(R.string.wait_sec);
						mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						// This reloader clears the grid a second later and only then posts the
						// first tick, so the first countdown text shows about two seconds after
						// the fifth miss.
						mLockPatternView.postDelayed(mRetryLimitViewReloader,1000);
					}
				}
			}
			
			class UnlockRunnable implements Runnable {
				@Override
				public void run() {
					lockView.unlockScreen(true);
				}
			}
		}.execute();
	}
	
	/**
	 * Starting or clearing a pattern cancels any pending reload and restores Correct mode and the
	 * prompt; a finished pattern goes to doComparePattern.
	 */
	class PatternListener implements LockPatternView.OnPatternListener{
		@Override
		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			doComparePattern(pattern);
		}

		@Override
		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}
		
	}
	
	class RetryLimitReloaderRunnable implements Runnable {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mHandler.postDelayed(runnable, 1000);
		}
	}
	
	/**
	 * Past 30 s it zeroes mRetryCount and startTime, enables input and clears the grid. Before
	 * that it shows the whole seconds left, for example 29.9 s elapsed gives 30 - 29 = 1, and
	 * posts itself again.
	 */
	class TimerRunnable implements Runnable {
		@Override
		public void run() {
			if(System.currentTimeMillis() - startTime >= 30000) {
				mRetryCount = 0;
				startTime = 0;
				mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
				mLockPatternView.enableInput();
				mLockPatternView.clearPattern();
				// Calling the listener directly brings back Correct mode, and its
				// draw-pattern-to-unlock text replaces the prompt set just above.
				mLockPatternViewListener.onPatternCleared();
			} else {
				mTextInfo.setText((30 - ((System.currentTimeMillis() - startTime) / 1000)) + " " + mContext.getString(R.string.more_wait));
				mHandler.postDelayed(runnable, 1000);
			}
		}
	}
}
