/*
 * Shows a pattern unlock screen and checks each drawn pattern against the one saved through
 * PreferencesHelper. initContentView sets up the LockPatternView with the vibrate and
 * hidden-pattern preferences and attaches mLockPatternViewListener. A finished pattern goes to
 * doComparePattern, which compares it in a LoadingView's doInBackground and acts on the result in
 * onPostExecute. A match calls remove(true); a miss marks the pattern wrong and queues
 * mLockPatternViewReloader to clear it one second later, and the fifth miss calls
 * onPinFailedToCreate. Starting or clearing a pattern cancels a queued reload.
 */
package com.welnedex.doorlockscreen.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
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

public class PatternLockFragment extends Fragment {

    /**
     * Misses one to four show the retry prompt, and the fifth calls onPinFailedToCreate.
     */
    private static final int mMaxRetries = 5;
    private LockPatternView mLockPatternView;
    private TextView mTextInfo;
    private SecureActivity activity;
    /**
     * When set, the saved pattern is decrypted and compared cell by cell; when null, the saved
     * characters are compared with the SHA-1 string of the drawn pattern.
     */
    private Encrypter mEncrypter;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (SecureActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_pattern, container, false);
        initContentView(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initContentView(View view) {

        UI.adjustDialogSizeForLargeScreens(activity.getWindow());
        loadingView = view.findViewById(R.id.progress_bar);
        // Text, display mode and pattern are read from the newly inflated views here so they can
        // be reapplied once the view is configured below.
        final CharSequence textInfo;
        final LockPatternView.DisplayMode pvPatternDisplayMode;
        final List<LockPatternView.Cell> pvPattern;
        mTextInfo = view.findViewById(R.id.keypad_title );
        mLockPatternView = view.findViewById(R.id.patternView);
        view.findViewById(R.id.tv_keypad_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onPinFailedToCreate();
            }
        });
        // Hides the done button, since a pattern is checked as soon as the view reports it
        // complete.
        view.findViewById(R.id.done).setVisibility(View.GONE);
        if (mTextInfo != null)
            textInfo = mTextInfo.getText();
        else
            textInfo = null;

        if (mLockPatternView != null) pvPatternDisplayMode = mLockPatternView.getDisplayMode();
        else pvPatternDisplayMode = null;

        if (mLockPatternView != null) pvPattern = mLockPatternView.getPattern();
        else pvPattern = null;

        switch ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // On large screens the pattern view gets a fixed size.
                final int patternSize = getResources().getDimensionPixelSize(
                        R.dimen.alp_42447968_lockpatternview_size);
                final ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = lp.height = patternSize;
                mLockPatternView.setLayoutParams(lp);
                break;
            // Small and normal screens, and any size class no case matches, keep the size set in
            // the layout.
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                break;
        }
        mLockPatternView.setTactileFeedbackEnabled(
                PreferencesHelper.getInstance(activity).isVibrate());
        mLockPatternView.setInStealthMode(PreferencesHelper.getInstance(activity).isPatternHidden());
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);
        // The captured pattern is restored only when both it and its display mode were read.
        if (pvPattern != null && pvPatternDisplayMode != null)
            mLockPatternView.setPattern(pvPatternDisplayMode, pvPattern);

        // An empty captured prompt falls back to the draw-an-unlock-pattern message.
        if (TextUtils.isEmpty(textInfo)) {
            mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
        } else
            mTextInfo.setText(textInfo);

    }

    @SuppressLint("StaticFieldLeak")
    private void doComparePattern(final List<LockPatternView.Cell> pattern) {
        // A null pattern returns before any comparison, so it does not count as a retry.
        if (pattern == null) {
            return;
        }
        new LoadingView<Void, Void, Boolean>(activity, loadingView) {

            @Override
            protected Boolean doInBackground(Void... params) {
                final char[] savedPattern = PreferencesHelper.getInstance(activity).getPattern();
                // No saved pattern counts as a mismatch and therefore as one retry.
                if (savedPattern == null) return false;
                return mEncrypter != null ? pattern.equals(mEncrypter.decrypt(activity, savedPattern))
                        : Arrays.equals(savedPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    activity.remove(true);
                } else {
                    // A wrong result raises the counter before the limit check, so the fifth miss
                    // returns without showing the Wrong display mode.
                    mRetryCount++;
                    if (mRetryCount >= mMaxRetries) {
                        activity.onPinFailedToCreate();
                        return;
                    }
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    mTextInfo.setText(R.string.alp_42447968_msg_try_again);
                    // After 1000 ms the reloader clears the wrong pattern, unless a new drawing
                    // has already removed that callback.
                    mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                }
            }
        }.execute();
    }

    /**
     * Wrong patterns so far; it is only ever incremented, by onPostExecute.
     */
    private int mRetryCount = 0;
    private final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Removing the pending reloader keeps a clear queued by an earlier miss from wiping
            // the pattern now being drawn.
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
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

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doComparePattern(pattern);
        }

    };

    /**
     * Clears the pattern in {@link LockPatternView} and resets the prompt.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            // Calling the listener directly resets the display mode and prompt the same way a
            // user-cleared pattern does.
            mLockPatternViewListener.onPatternCleared();
        }
    };

}
