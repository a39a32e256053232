// Stand-in for Android-PickerView (com.bigkoo.pickerview): a date/time picker with one wheel per
// field switched on by the builder's type (year, month, day, hours, minutes, seconds). The day
// wheel follows the chosen year and month; Confirm hands the Date to OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.contrarywind.view.WheelView;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final Calendar startDate;
    private final Calendar endDate;
    private WheelView<String> wvYear, wvMonth, wvDay, wvHours, wvMinutes, wvSeconds;
    private final Calendar date;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, boolean isDialog,
                          String title, View.OnClickListener cancelListener, Calendar date,
                          Calendar startDate, Calendar endDate, int textSizeSp, int dividerColor,
                          int textColorCenter, int textColorOut) {
        super(context, isDialog, title, cancelListener);
        this.listener = listener;
        this.type = type;
        this.textSizeSp = textSizeSp;
        this.dividerColor = dividerColor;
        this.textColorCenter = textColorCenter;
        this.textColorOut = textColorOut;
        this.startDate = startDate;
        this.endDate = endDate;
        this.date = date;
        if (type[0]) wvYear = addWheel();
        if (type[1]) wvMonth = addWheel();
        if (type[2]) wvDay = addWheel();
        if (type[3]) wvHours = addWheel();
        if (type[4]) wvMinutes = addWheel();
        if (type[5]) wvSeconds = addWheel();
        WheelView.OnItemSelectedListener<String> refresh = (w, d, p) -> refreshDays();
        if (wvYear != null) {
            wvYear.setData(range(startDate.get(Calendar.YEAR), endDate.get(Calendar.YEAR), "%d"));
            wvYear.setOnItemSelectedListener(refresh);
        }
        if (wvMonth != null) {
            // The month wheel always lists all twelve months here. The library narrows the months
            // and days offered in the start and end years to the startDate–endDate range.
            wvMonth.setData(range(1, 12, "%02d"));
            wvMonth.setOnItemSelectedListener(refresh);
        }
        if (wvHours != null) wvHours.setData(range(0, 23, "%02d"));
        if (wvMinutes != null) wvMinutes.setData(range(0, 59, "%02d"));
        if (wvSeconds != null) wvSeconds.setData(range(0, 59, "%02d"));
        setDate(date);
    }

    private static List<String> range(int from, int to, String format) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(String.format(java.util.Locale.getDefault(), format, i));
        return list;
    }

    private int selectedYear() {
        return wvYear != null ? startDate.get(Calendar.YEAR) + wvYear.getSelectedItemPosition() : date.get(Calendar.YEAR);
    }

    private int selectedMonth() {
        return wvMonth != null ? wvMonth.getSelectedItemPosition() : date.get(Calendar.MONTH);
    }

    private void refreshDays() {
        if (wvDay == null) return;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(selectedYear(), selectedMonth(), 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int keep = wvDay.getSelectedItemPosition();
        wvDay.setData(range(1, days, "%02d"));
        wvDay.setSelectedItemPosition(Math.min(keep, days - 1));
    }

    /** Shows {@code calendar} on the wheels (clamped to the range). */
    public void setDate(Calendar calendar) {
        Calendar c = calendar != null ? calendar : Calendar.getInstance();
        if (wvYear != null) wvYear.setSelectedItemPosition(c.get(Calendar.YEAR) - startDate.get(Calendar.YEAR));
        if (wvMonth != null) wvMonth.setSelectedItemPosition(c.get(Calendar.MONTH));
        if (wvDay != null) {
            refreshDays();
            wvDay.setSelectedItemPosition(c.get(Calendar.DAY_OF_MONTH) - 1);
        }
        if (wvHours != null) wvHours.setSelectedItemPosition(c.get(Calendar.HOUR_OF_DAY));
        if (wvMinutes != null) wvMinutes.setSelectedItemPosition(c.get(Calendar.MINUTE));
        if (wvSeconds != null) wvSeconds.setSelectedItemPosition(c.get(Calendar.SECOND));
    }

    /** The date the wheels show now; fields without a wheel keep the initial date's value. */
    public Date getSelectedDate() {
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.MILLISECOND, 0);
        int year = selectedYear();
        int month = selectedMonth();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = wvDay != null ? wvDay.getSelectedItemPosition() + 1 : Math.min(date.get(Calendar.DAY_OF_MONTH), maxDay);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, maxDay));
        if (wvHours != null) c.set(Calendar.HOUR_OF_DAY, wvHours.getSelectedItemPosition());
        if (wvMinutes != null) c.set(Calendar.MINUTE, wvMinutes.getSelectedItemPosition());
        if (wvSeconds != null) c.set(Calendar.SECOND, wvSeconds.getSelectedItemPosition());
        return c.getTime();
    }

    @Override
    protected void returnData() {
        if (listener != null) listener.onTimeSelect(getSelectedDate(), clickView);
    }
}
