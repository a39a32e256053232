// Stand-in for Android-PickerView (com.bigkoo.pickerview): up to three linked wheels: the second
// wheel shows options2Items[first], the third options3Items[first][second]. Confirm hands the
// three positions to OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.view.WheelView;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final WheelView<T> wv1, wv2, wv3;
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, boolean isDialog, String title,
                             View.OnClickListener cancelListener, int textSizeSp, int dividerColor,
                             int textColorCenter, int textColorOut) {
        super(context, isDialog, title, cancelListener);
        this.listener = listener;
        this.textSizeSp = textSizeSp;
        this.dividerColor = dividerColor;
        this.textColorCenter = textColorCenter;
        this.textColorOut = textColorOut;
        wv1 = addWheel();
        wv2 = addWheel();
        wv3 = addWheel();
        // Choosing a new first-wheel entry resets the second and third wheels to their first
        // entries in this stub. The library, by default, keeps the old second-wheel position,
        // clamped to the new list's last entry.
        wv1.setOnItemSelectedListener((w, d, p) -> {
            fillSecond(p);
            fillThird(p, 0);
        });
        wv2.setOnItemSelectedListener((w, d, p) -> fillThird(wv1.getSelectedItemPosition(), p));
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        setPicker(options1Items, options2Items, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        wv1.setData(items1 != null ? items1 : new ArrayList<T>());
        wv2.setVisibility(items2 != null ? View.VISIBLE : View.GONE);
        wv3.setVisibility(items3 != null ? View.VISIBLE : View.GONE);
        wv1.setSelectedItemPosition(0);
        fillSecond(0);
        fillThird(0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        wv1.setSelectedItemPosition(option1);
        fillSecond(wv1.getSelectedItemPosition());
        wv2.setSelectedItemPosition(option2);
        fillThird(wv1.getSelectedItemPosition(), wv2.getSelectedItemPosition());
        wv3.setSelectedItemPosition(option3);
    }

    private void fillSecond(int p1) {
        List<T> list = items2 != null && p1 >= 0 && p1 < items2.size() && items2.get(p1) != null ? items2.get(p1) : new ArrayList<T>();
        wv2.setData(list);
        wv2.setSelectedItemPosition(0);
    }

    private void fillThird(int p1, int p2) {
        List<T> list = new ArrayList<>();
        if (items3 != null && p1 >= 0 && p1 < items3.size() && items3.get(p1) != null
                && p2 >= 0 && p2 < items3.get(p1).size() && items3.get(p1).get(p2) != null) {
            list = items3.get(p1).get(p2);
        }
        wv3.setData(list);
        wv3.setSelectedItemPosition(0);
    }

    @Override
    protected void returnData() {
        if (listener != null) {
            listener.onOptionsSelect(wv1.getSelectedItemPosition(),
                    wv2.getData().isEmpty() ? 0 : wv2.getSelectedItemPosition(),
                    wv3.getData().isEmpty() ? 0 : wv3.getSelectedItemPosition(), clickView);
        }
    }
}
