/*
 * Builds the lock settings list in code and routes row taps to the SecureActivity. onCreateView
 * adds one row per option (none, pattern, passcode, passcode theme); each row's view id doubles as
 * its option code, and the row of the stored lock style gets its check image shown. onClick
 * dispatches on that id: choosing none updates the marks itself, passcode and pattern call setPin
 * and setPattern, and the theme row opens a color picker that saves the chosen color. Switch rows
 * carry a CheckBox whose changes invert the stored random-lock flag.
 */
package com.welnedex.doorlockscreen.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnedex.doorlockscreen.R;
import com.welnedex.doorlockscreen.SecureActivity;
import com.welnedex.doorlockscreen.common.ColorPickerDialog;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.larswerkman.holocolorpicker.ColorPicker;

public class PrivacyFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds all rows; changeSummary, changeCheck and changeCheckState find rows in it by their
     * numeric ids.
     */
    private LinearLayout linLock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_security, container, false);
        linLock = rootView.findViewById(R.id.lin_passcode);
        // Each row is 50 dp tall, converted to pixels for the layout params.
        int height = (int) LockUtils.DpiUtil.dipToPx(getActivity(), 50);
        linLock.addView(initItem(1, R.string.none),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        linLock.addView(initItem(4, R.string.pattern),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        linLock.addView(initItem(2, R.string.passcode),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        linLock.addView(initItem(5, R.string.passcode_theme),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Maps the stored style to a row: -1 marks row 1 (none), 0 marks row 2 (passcode) and 1
        // marks row 4 (pattern). Any other value leaves all three unmarked.
        int mode = PreferencesHelper.getInstance(getActivity()).getLockStyle();
        changeSummary(linLock, 1, mode == -1);
        changeSummary(linLock, 2, mode == 0);
        changeSummary(linLock, 4, mode == 1);
        // changeCheck changes nothing when no child has id 3, because the lookup then returns
        // null.
        changeCheck(linLock, 3, PreferencesHelper
                .getInstance(getActivity()).isRandomLock());
        return rootView;
    }

    @Override
    public void onClick(View view) {
        SecureActivity activity = (SecureActivity) getActivity();
        // The cases match the ids assigned by initItem and initItemSwitch.
        switch (view.getId()) {
            case 1:
                // Only this case moves the marks here; cases 2 and 4 call the activity without
                // touching them.
                changeSummary(linLock, 1, true);
                changeSummary(linLock, 2, false);
                changeSummary(linLock, 4, false);
                activity.setNone();
                break;
            case 2:
                activity.setPin();
                break;
            case 4:
                activity.setPattern();
                break;
            case 3:
                changeCheckState(linLock, 3);
                break;
            case 5:
                // Opens the picker at the saved theme color. The listener goes on the positive
                // button and saves the color it receives, while cancel gets no listener.
                showColorDialog(PreferencesHelper.getInstance(getActivity()).getPasscodeThemeColor(),
                        R.string.passcode_theme, new ColorPicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                PreferencesHelper.getInstance(getActivity()).setPasscodeThemeColor(color);
                            }
                        });
                break;
        }
    }

    private void showColorDialog(int color, int title, ColorPicker.OnColorSelectedListener listener) {
        ColorPickerDialog colorPicker = ColorPickerDialog.with(getActivity());
        colorPicker.builder(color);
        colorPicker.setTitle(getActivity().getResources().getString(title));
        colorPicker.setPositiveButton(getString(R.string.btn_set), listener);
        colorPicker.setNegativeButton(getString(R.string.keypad_cancel), null);
        colorPicker.show();
    }

    /**
     * Shows the row's CheckBox and sets it to init. The first lookup is by cb_item; the fallback
     * tries resId + 100, because initItemSwitch renames the box, so row 3's box becomes 103.
     */
    private void changeCheck(LinearLayout layout, int resId, boolean init) {
        View view = layout.findViewById(resId);
        if (view != null) {
            CheckBox checkBox = view.findViewById(R.id.cb_item);
            if (checkBox == null)
                checkBox = layout.findViewById(resId + 100);
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(init);
            }
        }
    }

    /**
     * Uses the same two-step lookup as changeCheck but flips the box. The flip fires the box's
     * change listener, which inverts the stored random-lock flag.
     */
    private void changeCheckState(LinearLayout layout, int resId) {
        View view = layout.findViewById(resId);
        if (view != null) {
            CheckBox checkBox = view.findViewById(R.id.cb_item);
            if (checkBox == null)
                checkBox = layout.findViewById(resId + 100);
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.toggle();
            }
        }
    }

    @SuppressLint("InflateParams")
    private View initItem(int viewId, int txt) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_image, null);
        ((TextView) view.findViewById(R.id.title)).setText(txt);
        // This id is how onClick and the lookups identify the row, so each id must be unique
        // within linLock.
        view.setId(viewId);
        view.setOnClickListener(this);
        return view;
    }

    private View initItemSwitch(int viewId, int txt) {
        return initItemSwitch(viewId, getString(txt));
    }

    /**
     * INVISIBLE keeps the image's space, so rows do not shift when the mark moves. A missing row
     * or image leaves the screen unchanged.
     */
    private void changeSummary(LinearLayout layout, int resId, boolean show) {
        View view = layout.findViewById(resId);
        if (view != null) {
            View imgView = view.findViewById(R.id.img_item);
            if (imgView != null) {
                imgView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @SuppressLint("InflateParams")
    private View initItemSwitch(int viewId, String txt) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_setting_switch, null);
        TextView title = view.findViewById(R.id.title);
        final CheckBox switchBtn = view.findViewById(R.id.cb_item);
        if (switchBtn != null) {
            // Offsets the box id by 100, so row 3's box becomes 103. This matches the fallback
            // lookup in changeCheck and case 103 in changeListener.
            switchBtn.setId(viewId + 100);
            switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Inverts the stored flag and never reads isChecked. It fires on any state
                    // change, including setChecked from changeCheck and toggle from
                    // changeCheckState.
                    if (buttonView.getId() == switchBtn.getId()) {
                        SecureActivity activity = (SecureActivity) getActivity();
                        PreferencesHelper.getInstance(activity).setRandomLock(
                                !PreferencesHelper.getInstance(activity).isRandomLock());
                    }
                }
            });
        }
        title.setText(txt);
        view.setId(viewId);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Keyed on the box id, where 103 is the id initItemSwitch gives row 3's box. It inverts the
     * stored random-lock flag the same way as the inline listener.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final int btnId = buttonView.getId();
            SecureActivity activity = (SecureActivity) getActivity();
            switch (btnId) {
                case 103:
                    PreferencesHelper.getInstance(activity).setRandomLock(
                            !PreferencesHelper.getInstance(activity).isRandomLock());
                    break;
            }
        }

    };
}
