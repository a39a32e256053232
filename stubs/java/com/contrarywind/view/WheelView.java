// Stand-in for Android-PickerView (com.contrarywind): the wheel of the pickers. It is the wheel of the
// zyyoona7 stand-in (drawing, dragging, flinging, settling on an item), with the picker's item text
// (IPickerViewData.getPickerViewText(), else toString()) and divider colour.
// The pickers build it in code and set its text size and colours.
package com.contrarywind.view;

import android.content.Context;

import com.contrarywind.interfaces.IPickerViewData;

public class WheelView<T> extends com.zyyoona7.wheel.WheelView<T> {
    public WheelView(Context context) {
        super(context);
    }

    public void setDividerColor(int color) {
        mDividerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected String getItemText(T item) {
        if (item instanceof IPickerViewData) return ((IPickerViewData) item).getPickerViewText();
        return super.getItemText(item);
    }
}
