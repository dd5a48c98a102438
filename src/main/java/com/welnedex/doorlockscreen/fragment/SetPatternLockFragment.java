/*
 * Records a new unlock pattern in two passes on a LockPatternView. The first drawing of at least
 * four cells is converted in the background, by mEncrypter if set or else to a SHA-1 string, and
 * kept in savedPattern. The confirm button's command then moves from CONTINUE to DONE, the view
 * clears, and a second drawing is checked against savedPattern. Only a match enables the button,
 * whose DONE press stores the pattern through PreferencesHelper and reports to the host. Failed
 * checks show the Wrong display mode, and mLockPatternViewReloader clears the view a second later.
 */
package com.welnedex.doorlockscreen.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.SecureActivity;
import com.welnedex.doorlockscreen.common.PreferencesHelper;

import haibison.android.lockpattern.utils.Encrypter;
import haibison.android.lockpattern.utils.LoadingView;
import haibison.android.lockpattern.utils.UI;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

/**
 * Contains impl of setting Lock pattern of the application
 */
public class SetPatternLockFragment extends Fragment {
    /**
     * Milliseconds a short or mismatched pattern stays shown in Wrong mode before the view clears.
     */
    private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L;
    private View loadingView;
    private TextView mTextInfo;
    private LockPatternView mLockPatternView;
    private TextView mBtnConfirm;
    private View mBtnCancel;
    private ButtonOkCommand mBtnOkCmd;
    private Encrypter mEncrypter;
    /**
     * Only getInstance sets this, so an instance built any other way skips the demo animation in
     * onViewCreated.
     */
    private boolean isFirst = false;
    private SecureActivity activity;
    public static SetPatternLockFragment getInstance() {
        SetPatternLockFragment instance = new SetPatternLockFragment();
        instance.isFirst = true;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a SecureActivity; the cast throws for any other activity.
        activity = (SecureActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_pattern, container, false);
        initContentView(view);
        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so mLockPatternView is already found and set up when animate
        // uses it.
        if (isFirst) {
            animate();
        }
    }

    private void initContentView(View view) {
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        loadingView = view.findViewById(R.id.progress_bar);
        mTextInfo = view.findViewById(R.id.keypad_title);
        mLockPatternView = view.findViewById(R.id.patternView);
        mBtnConfirm = view.findViewById(R.id.done);

        // Text, display mode and pattern are read from the freshly found views and written back
        // once the view is configured below.
        final CharSequence textInfo = mTextInfo != null ? mTextInfo.getText() : null;
        final LockPatternView.DisplayMode displayMode = mLockPatternView != null ? mLockPatternView.getDisplayMode() : null;
        final List<LockPatternView.Cell> pattern = mLockPatternView != null ? mLockPatternView.getPattern() : null;

        // Only large and extra-large screens get the square size from resources; other sizes keep
        // the layout's size.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                int size = getResources().getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size);
                ViewGroup.LayoutParams lParams = mLockPatternView.getLayoutParams();
                lParams.width = size;
                lParams.height = size;
                mLockPatternView.setLayoutParams(lParams);
                break;
        }
        // Haptic feedback follows the stored vibrate setting.
        mLockPatternView.setTactileFeedbackEnabled(PreferencesHelper.getInstance(activity).isVibrate());
        mLockPatternView.setInStealthMode(false);
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);
        if (pattern != null && displayMode != null) {
            mLockPatternView.setPattern(displayMode, pattern);
        }
        mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);
        mBtnCancel = view.findViewById(R.id.tv_keypad_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.onPinFailedToCreate();
            }
        });
        mBtnCancel.setVisibility(View.VISIBLE);
        if (textInfo != null) {
            mTextInfo.setText(textInfo);
        } else
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);

        // CONTINUE is the starting command; FORGOT_PATTERN has no label case here, so it would
        // keep the layout's text.
        if (mBtnOkCmd == null)
            mBtnOkCmd = ButtonOkCommand.CONTINUE;
        switch (mBtnOkCmd) {
            case CONTINUE:
                mBtnConfirm.setText(R.string.alp_42447968_cmd_continue);
                break;
            case DONE:
                mBtnConfirm.setText(R.string.alp_42447968_cmd_confirm);
                break;
        }

        final Boolean btnConfirmEnabled = mBtnConfirm != null ? mBtnConfirm.isEnabled() : null;
        if (btnConfirmEnabled != null) {
            mBtnConfirm.setEnabled(btnConfirmEnabled);
        }
    }



    /**
     * CONTINUE means the next confirm press starts the redraw pass; any other command makes the
     * press try to save.
     */
    private enum ButtonOkCommand {
        CONTINUE, FORGOT_PATTERN, DONE
    }

    /**
     * Patterns with fewer cells than this are rejected, e.g. a three-cell stroke shows the
     * connect-4-dots message.
     */
    private int mMinWiredDots = 4;

    /**
     * Result of the first pass. It is cleared whenever a drawing starts or is cleared while the
     * command is CONTINUE, but kept under DONE for comparison.
     */
    private char[] savedPattern = null;
    private final View.OnClickListener mBtnConfirmOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first press switches to the confirm pass and disables the button until a
            // matching redraw enables it again.
            switch (mBtnOkCmd) {
                case CONTINUE:
                    mBtnOkCmd = ButtonOkCommand.DONE;
                    mLockPatternView.clearPattern();

                    mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                    mBtnConfirm.setText(R.string.alp_42447968_cmd_confirm);
                    mBtnConfirm.setEnabled(false);
                    break;

                default:
                    // A save happens only if a first-pass result exists; the 1 passed to the host
                    // differs from the PIN fragment's 0.
                    if (savedPattern != null) {
                        PreferencesHelper.getInstance(activity).setPattern(savedPattern);
                        activity.onLockCreated(1);
                    }
                    break;
            }
        }
    };

    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a pending reload so a clear scheduled by the last failed attempt can't wipe
            // this new drawing.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_release_finger_when_done);
            mBtnConfirm.setEnabled(false);

            // In the first pass a new drawing discards the old result, so the next detected
            // pattern is recorded rather than compared.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE)
                savedPattern = null;
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mBtnConfirm.setEnabled(false);

            // The message depends on the pass: draw-a-pattern while CONTINUE, redraw-to-confirm
            // after that.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                savedPattern = null;
                mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
            } else
                mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doCheckAndCreatePattern(pattern);
        }
    };

    @SuppressLint("StaticFieldLeak")
    private void doCheckAndCreatePattern(final List<LockPatternView.Cell> pattern) {
        // Short patterns never reach the background task; Wrong mode shows for a second before the
        // reloader clears it.
        if (pattern.size() < mMinWiredDots) {
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            mTextInfo.setText(R.string.alp_42447968_msg_connect_4dots);
            mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
        } else if (savedPattern != null) {
            new LoadingView<Void, Void, Boolean>(activity, loadingView) {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // With an encrypter the saved value is decrypted back to cells and compared as
                    // lists; otherwise the new drawing is hashed as in the first pass and compared
                    // char by char.
                    if (mEncrypter != null)
                        return pattern.equals(mEncrypter.decrypt(activity, savedPattern));
                    else
                        return Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // A match only enables the button; nothing is stored until the DONE press.
                    if (result) {
                        mTextInfo.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                        mBtnConfirm.setEnabled(true);
                    } else {
                        mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                        mBtnConfirm.setEnabled(false);
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
                    }
                }
            }.execute();
        } else {
            // First pass: the drawing is converted off the UI thread, and onPostExecute stores the
            // result, then enables Continue.
            new LoadingView<Void, Void, char[]>(activity, loadingView) {

                @Override
                protected char[] doInBackground(Void... params) {
                    if (mEncrypter != null)
                        return mEncrypter.encrypt(activity, pattern);
                    else
                        return LockPatternUtils.patternToSha1(pattern).toCharArray();
                }

                @Override
                protected void onPostExecute(char[] result) {
                    super.onPostExecute(result);
                    savedPattern = result;
                    mTextInfo.setText(R.string.alp_42447968_msg_pattern_recorded);
                    mBtnConfirm.setEnabled(true);
                }
            }.execute();
        }
    }

    private final Runnable mLockPatternViewReloader = new Runnable() {

        @Override
        public void run() {
            mLockPatternView.clearPattern();
            // onPatternCleared is called directly after clearPattern so the display mode, button
            // state and message reset for the current pass.
            mLockPatternViewListener.onPatternCleared();
        }
    };
    
    protected void animate() {
        // plays a generated 4-cell pattern as a demo animation
        List<LockPatternView.Cell> pattern = LockPatternUtils.genCaptchaPattern(4);
        mLockPatternView.setPattern(LockPatternView.DisplayMode.Animate, pattern);
    }

}
