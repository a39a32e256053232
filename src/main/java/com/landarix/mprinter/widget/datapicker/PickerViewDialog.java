/*
 * Opens with the BottomDialog theme and closes on a touch outside its content. onStart reshapes
 * the window each time the dialog is shown.
 */
package com.landarix.mprinter.widget.datapicker;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.landarix.mprinter.R;

/**
 * A dialog that sits at the bottom of the screen across its full width, sliding in and out, for
 * the picker layouts.
 */
public class PickerViewDialog extends Dialog {

    public PickerViewDialog(@NonNull Context context) {
        super(context, R.style.BottomDialog);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Zeroing the decor padding lets the content reach the screen edges once the window is
            // stretched to full width below.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.picker_view_slide_anim);
        }
    }
}
