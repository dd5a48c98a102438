/*
 * Shows a five-star rating dialog built in code, configured through the nested Builder. A rating
 * at or above the threshold hands off to HomeActivity.rate and closes the dialog. A lower rating
 * reveals a feedback box and a submit button, and submit passes the trimmed text to the optional
 * form listener. Every call to show() is counted in the default shared preferences, so the dialog
 * appears only on every session-th call, counted across launches. The rating bar, feedback box and
 * submit button are package-private so same-package tests can drive them directly.
 */
package com.welnedex.doorlockscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Asks for a star rating. A rating at or above the threshold opens the store page; a lower one
 * asks for feedback, which goes to the form listener. The dialog shows on every session-th show().
 */
public class AppReviewDialog extends Dialog {

    /**
     * The count lives in the default shared preferences, so it survives process restarts and is
     * shared by every instance of this dialog.
     */
    private static final String KEY_SHOWS = "app_review_shows";

    public interface RatingDialogFormListener {
        void onFormSubmitted(String feedback);
    }

    private final Activity activity;
    private final Builder builder;
    final RatingBar ratingBar;
    final EditText feedback;
    final Button submit;

    private AppReviewDialog(final Builder builder) {
        super(builder.activity);
        this.builder = builder;
        activity = builder.activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // This converts 16 dp to pixels for the current screen. For example, a density of 2.0
        // gives 32 px on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        title.setText(builder.title);
        root.addView(title);
        ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        root.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        feedback = new EditText(activity);
        feedback.setHint("Tell us what to improve");
        // The box stays hidden, and takes no layout space, until a rating below the threshold
        // arrives.
        feedback.setVisibility(View.GONE);
        root.addView(feedback);
        submit = new Button(activity);
        submit.setText("Submit");
        submit.setVisibility(View.GONE);
        root.addView(submit);
        Button positive = new Button(activity);
        positive.setText(builder.positiveButtonText);
        root.addView(positive);
        setContentView(root);

        // The positive button only dismisses the dialog. It neither opens the store nor sends
        // feedback.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // With the default threshold of 5, only five stars reach the store, and 4 or fewer
                // reveal the form. fromUser is not checked, so a programmatic setRating takes the
                // same path as a touch.
                if (rating >= builder.threshold) {
                    HomeActivity.rate(activity);
                    dismiss();
                } else {
                    // A later low rating only sets the same views visible again and has no further
                    // effect.
                    feedback.setVisibility(View.VISIBLE);
                    submit.setVisibility(View.VISIBLE);
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = feedback.getText().toString().trim();
                // Empty or whitespace-only feedback returns early, so the dialog stays open and
                // the listener is not called.
                if (text.isEmpty()) {
                    return;
                }
                // With no listener set, non-empty feedback is dropped, but the dialog still
                // closes.
                if (builder.formListener != null) {
                    builder.formListener.onFormSubmitted(text);
                }
                dismiss();
            }
        });
    }

    /**
     * Counts the calls in the app's preferences and shows the dialog on every session-th one.
     */
    @Override
    public void show() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int shows = pref.getInt(KEY_SHOWS, 0) + 1;
        // With session 3, the first two calls store 1 and 2 and show nothing. The third call
        // reaches 3, resets the count to 0 and shows the dialog. With the default of 1, every call
        // shows the dialog and stores 0.
        if (shows >= builder.session) {
            shows = 0;
            super.show();
        }
        // The count is written on every call, whether or not the dialog appeared. apply() writes
        // it asynchronously.
        pref.edit().putInt(KEY_SHOWS, shows).apply();
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private String positiveButtonText;
        /**
         * These are the defaults when the builder setters are not called: only a full five-star
         * rating counts as positive, and the dialog shows on every call.
         */
        private int threshold = 5;
        private int session = 1;
        private RatingDialogFormListener formListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButtonText(String text) {
            this.positiveButtonText = text;
            return this;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            this.formListener = listener;
            return this;
        }

        public AppReviewDialog build() {
            return new AppReviewDialog(this);
        }
    }
}
