/*
 * Builds a custom color-picker dialog through a fluent chain. with creates the object. builder
 * inflates the layout, links the opacity bar to the picker and wires white and black preset
 * buttons. setTitle, setPositiveButton, setNegativeButton and show then configure and display it.
 * builder must run before every other call, since it creates the dialog and the views those
 * methods use.
 */
package com.welnedex.doorlockscreen.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnedex.doorlockscreen.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;

public class ColorPickerDialog {

    private Context context;
    /**
     * The dialog and view fields stay null until builder runs.
     */
    private Dialog dialog;
    private LinearLayout lLayout_bg;
    private TextView txt_title;

    private Button btn_neg;
    private Button btn_pos;
    private ColorPicker colorPickerView;

    /**
     * Private; instances come only from with.
     */
    private ColorPickerDialog(Context context) {
        this.context = context;
    }

    @SuppressLint("InflateParams")
    public ColorPickerDialog builder(int defaultColor) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color, null);

        lLayout_bg = view.findViewById(R.id.lldialog);
        txt_title = view.findViewById(R.id.txt_title);
        colorPickerView = view.findViewById(R.id.color_picker);
        final OpacityBar opacityBar = view.findViewById(R.id.opacitybar);
        colorPickerView.addOpacityBar(opacityBar);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);

        dialog = new Dialog(context, R.style.ADialogStyle);
        dialog.setContentView(view);

        // The dialog body is 85% of screen width, with its height wrapping the content. For
        // example, a 1080 px screen gives 918 px after the int cast.
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (LockUtils.ScreenUtil.getScreenWidth(context) * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

        // The starting color shown in the picker's center.
        colorPickerView.setNewCenterColor(defaultColor);

        view.findViewById(R.id.btn_white).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The white preset is ARGB 0x0fffffff: white RGB with an alpha of 0x0f out of
                // 0xff. The opacity bar is set to the same color so both stay in step.
                colorPickerView.setNewCenterColor(0x0fffffff);
                opacityBar.setColor(0x0fffffff);
            }
        });

        view.findViewById(R.id.btn_black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerView.setNewCenterColor(Color.BLACK);
                opacityBar.setColor(Color.BLACK);
            }
        });


        return this;
    }

    private void setLayout() {
    }

    public static ColorPickerDialog with(Context context) {
        return new ColorPickerDialog(context);
    }

    public ColorPickerDialog setTitle(String title) {
        // Only the empty string is replaced with "Title"; a null title goes straight to setText.
        if ("".equals(title)) {
            txt_title.setText("Title");
        } else {
            txt_title.setText(title);
        }
        return this;
    }

    public ColorPickerDialog setPositiveButton(String text,
                                               final ColorPicker.OnColorSelectedListener onClickListener) {

        btn_pos.setText(text);
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the picker's color at the moment of the click, then closes the dialog.
                onClickListener.onColorSelected(colorPickerView.getColor());
                dialog.dismiss();
            }
        });
        return this;
    }

    public ColorPickerDialog setNegativeButton(String text,
                                               final View.OnClickListener onClickListener) {

        btn_neg.setText(text);
        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the dialog is dismissed either way.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                dialog.dismiss();
            }
        });

        return this;
    }

    public void show() {
        setLayout();
        dialog.show();
    }
}
