/*
 * Runs a two-round, four-digit PIN setup on a custom keypad. Every key press appends a digit to
 * mPassword, onPwdChange lights one dot per digit, and the fourth digit hands off to
 * onPinLockInserted. The first round stores the digits in enteredPin and switches to confirm mode.
 * The second round either saves the PIN through the host activity's preference and reports
 * success, or drops back to create mode after a shake. Between rounds, startAgainAnim slides the
 * dots out, then startEndAnim slides them back while reset empties the digits, and bAnimIng blocks
 * keys for the whole sequence.
 */
package com.welnedex.doorlockscreen.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class SetPassCodeFragment extends Fragment {
	/**
	 * In MODE_CREATE the next four digits become enteredPin; in MODE_CONFIRM they are compared
	 * with it.
	 */
	enum MODE {
		MODE_CREATE, MODE_CONFIRM
	};

	private TextView topMessage;// 标题
	private View linPinGroup;// 密码点的控件

	private ImageView mPinStep1, mPinStep2, mPinStep3, mPinStep4;// 数字的占位符

	private SecureActivity activity;

	// 模式一个是创建,一个是确定
	private MODE currentMode = MODE.MODE_CREATE;

	/**
	 * First-round PIN. After a mismatch it keeps its old value, but the mode is back to
	 * MODE_CREATE, so the next full entry overwrites it before any comparison.
	 */
	private String enteredPin = null;

	private TextView cancel;// 取消或清除

	/**
	 * Digits typed in the current round; after the fourth digit of a first round or a mismatch, an
	 * animation blocks keys until reset empties it.
	 */
	public StringBuilder mPassword = new StringBuilder();

	/**
	 * True from the start of a mismatch shake or of the slide-out until the slide-in ends, so key
	 * presses are dropped while the dots reset.
	 */
	private boolean bAnimIng = false;

	/**
	 * Maps a key's view id to its digit string; the cancel key's id has no entry, so a lookup for
	 * it returns null.
	 */
	private SparseArrayCompat<String> randoms = new SparseArrayCompat<String>(
			10);// 储存按钮对应的数字

	/**
	 * Index i is the key for digit i, and lines up with resIds[i] for that key's background.
	 */
	private int[] btnIds = { R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2,
			R.id.btn_key_3, R.id.btn_key_4, R.id.btn_key_5, R.id.btn_key_6,
			R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9 };// 按钮id
	/** 按钮的背景 */
	private Integer resIds[] = { R.drawable.key_button0, R.drawable.key_button1,
			R.drawable.key_button2, R.drawable.key_button3, R.drawable.key_button4,
			R.drawable.key_button5, R.drawable.key_button6, R.drawable.key_button7,
			R.drawable.key_button8, R.drawable.key_button9 };

	private String getTitleForMode(MODE mode) {
		return mode == MODE.MODE_CREATE ? getString(R.string.create_pass)
				: getString(R.string.confirm_pass);
	}

	/**
	 * Shared by the ten digit keys and the cancel key; while bAnimIng is set every press is
	 * ignored, so the dots can't change mid-animation.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (bAnimIng)
				return;
			int vId = v.getId();
			if (vId != R.id.tv_keypad_cancel) {// 如果按的不是删除键
				// Ids missing from randoms add nothing, but onPwdChange still refreshes the dots
				// with the unchanged text.
				if (randoms.get(vId) != null) {
					mPassword.append(randoms.get(vId));// 将按钮代表的数字保存下来
				}
				onPwdChange(mPassword.toString());
			} else {// 点击删除
				// Removes only the newest digit, e.g. "372" becomes "37" and two dots stay lit.
				if (mPassword.length() > 0) {// 有密码就删最新的
					mPassword.delete(mPassword.length() - 1, mPassword.length());
					onPwdChange(mPassword.toString());
				} else {// 无内容就取消返回
					// Cancel with no digits entered leaves setup through the host activity instead
					// of clearing.
					activity.onPinFailedToCreate();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a SecureActivity; any other activity makes this cast throw
		// ClassCastException.
		activity = (SecureActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_lock_pin, container, false);
		view.setBackgroundColor(0xff303030);
		initView(view);
		return view;
	}

	/** 初始化布局 */
	private void initView(View view) {
		topMessage = view.findViewById(R.id.keypad_title);// 保存标题文字控件
		linPinGroup = view.findViewById(R.id.keypad_indicate);
		mPinStep1 = view.findViewById(R.id.keydot_1);
		mPinStep2 = view.findViewById(R.id.keydot_2);
		mPinStep3 = view.findViewById(R.id.keydot_3);
		mPinStep4 = view.findViewById(R.id.keydot_4);
		cancel = view.findViewById(R.id.tv_keypad_cancel);
		cancel.setOnClickListener(clickListener);
		initTheme(view);
		// 为每个按钮设置对应的数字
		List<String> numList = new ArrayList<String>();
		// The first pass wires every key and builds "0" to "9" in order; the second maps btnIds[i]
		// to the i-th string, so btn_key_7 types "7".
		for (int i = 0; i < btnIds.length; i++) {
			view.findViewById(btnIds[i]).setOnClickListener(clickListener);
			numList.add(i + "");
		}
		int i = 0;
		for (String digit : numList) {
			randoms.put(btnIds[i], digit);
			i++;
		}

	}

	/** 初始化主题样式 */

	@SuppressLint("NewApi")
	private void initTheme(View view) {
		// Gives key i the background resIds[i], removing any color filter first; below Jelly Bean
		// it uses setBackgroundDrawable because setBackground is not available there.
		for (int i = 0; i < btnIds.length; i++) {
			Button temp = view.findViewById(btnIds[i]);
			Drawable drawable = ContextCompat.getDrawable(activity, resIds[i]);
			drawable.clearColorFilter();

			if (LockUtils.API >= Build.VERSION_CODES.JELLY_BEAN) {
				temp.setBackground(drawable);
			} else {
				temp.setBackgroundDrawable(drawable);
			}
		}

	}

	/**
	 * The cancel label turns to clear on the first digit and back to cancel when the entry is
	 * empty; lengths 2 to 4 keep whichever label is showing.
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
	 * A full four-digit entry lands here; the enteredPin == null guard treats a confirm round with
	 * nothing stored as a first round.
	 */
	private void onPinLockInserted() {
		if (currentMode == MODE.MODE_CREATE || enteredPin == null) {
			currentMode = MODE.MODE_CONFIRM;
			enteredPin = mPassword.toString();
			startAgainAnim(linPinGroup);
		} else if (currentMode == MODE.MODE_CONFIRM && enteredPin != null) {
			String confirmPin = mPassword.toString();
			// Compares whole strings, so "1234" against "1243" fails even though the digits are
			// the same.
			if (confirmPin.equals(enteredPin)) {
				// The PIN is stored before the host is told, and 0 is passed where the pattern
				// fragment passes 1.
				activity.getAppPreference().setPinPassword(confirmPin);
				activity.onLockCreated(0);
			} else {
				// Back to create mode so the next four digits replace enteredPin rather than being
				// checked against it.
				currentMode = MODE.MODE_CREATE;
				topMessage.setText(getTitleForMode(currentMode));

				// failed to confirm, start shake animation.
				shakeView(linPinGroup);
			}
		}
	}

	private void shakeView(View v) {
		// Keys are dropped from the shake on until the reset animation ends.
		bAnimIng = true;
		// Moves up to 10 pixels along x; CycleInterpolator(5) swings it back and forth five times
		// within the 400 ms.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(5));
		translateAnimation.setDuration(400);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// The reset animation starts only after the shake, so bAnimIng stays set across both.
			public void onAnimationEnd(Animation animation) {
				startAgainAnim(linPinGroup);
			}
		});

		v.startAnimation(translateAnimation);
	}

	/**
	 * Clears all four dots, then selects the first length of them and zooms the newest; 0 or any
	 * length above 4 leaves every dot cleared.
	 */
	public void onStepChange(int length) {

		mPinStep1.setSelected(false);
		mPinStep2.setSelected(false);
		mPinStep3.setSelected(false);
		mPinStep4.setSelected(false);

		switch (length) {
		case 1:
			mPinStep1.setSelected(true);
			LockUtils.AnimUtil.animZoom(activity, mPinStep1);
			break;
		case 2:
			mPinStep1.setSelected(true);
			mPinStep2.setSelected(true);
			LockUtils.AnimUtil.animZoom(activity, mPinStep2);
			break;
		case 3:
			mPinStep1.setSelected(true);
			mPinStep2.setSelected(true);
			mPinStep3.setSelected(true);
			LockUtils.AnimUtil.animZoom(activity, mPinStep3);
			break;
		case 4:
			mPinStep1.setSelected(true);
			mPinStep2.setSelected(true);
			mPinStep3.setSelected(true);
			mPinStep4.setSelected(true);
			LockUtils.AnimUtil.animZoom(activity, mPinStep4);
		}
	}

	private void reset() {
		onStepChange(0);
		mPassword.delete(0, mPassword.length());
	}

	/**
	 * The title uses currentMode as already changed by onPinLockInserted, so it reads confirm
	 * after a first round and create after a mismatch.
	 */
	private void onAnimEnd() {
		reset();
		topMessage.setText(getTitleForMode(currentMode));
	}

	private void startAgainAnim(final View v) {
		// Set here too because the first-round path arrives without a shake.
		bAnimIng = true;
		final Animation anim = AnimationUtils.loadAnimation(v.getContext(),
				R.anim.set_pin_right_out);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				// Starting the slide-in and emptying the digits together makes the dots come back
				// blank under the new title.
				startEndAnim(v);
				onAnimEnd();
			}
		});

		v.startAnimation(anim);
	}

	private void startEndAnim(final View v) {

		final Animation anim = AnimationUtils.loadAnimation(v.getContext(),
				R.anim.set_pin_in_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Only the end of the slide-in reopens the keypad.
				bAnimIng = false;
			}
		});
		v.startAnimation(anim);
	}
}
