/*
 * Keeps one selected date in mSelectedDate and keeps the three wheels in step with it. Every
 * change passes through setDate, which clamps the date into the range, and then through
 * refreshWheels, which rebuilds each wheel's list and position from that date. This covers a
 * scroll, a call to setSelectedDate, and a new start or end date. Wheel positions are offsets from
 * the first allowed value, so the label lists and the date must always be rebuilt together.
 */
package com.landarix.mprinter.widget.datapicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zyyoona7.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Year, month and day wheels for a date between a start and an end date. Each wheel lists only
 * what the range allows: in the start year the months begin at the start month, in the start month
 * the days begin at the start day, and likewise at the end. Scrolling a wheel reports the chosen
 * date; positioning a wheel from code only refreshes the wheels after it.
 */
public class DateTimePickerView extends LinearLayout {

    /**
     * Receives a copy of the date after each user scroll, so changing it leaves the picker
     * unchanged.
     */
    public interface OnSelectedDateChangedListener {
        void onSelectedDateChanged(Calendar date);
    }

    private final PickerView mYearPicker;
    private final PickerView mMonthPicker;
    private final PickerView mDayPicker;

    /**
     * The default range runs from 1 January 1970 to the moment of construction, and the selected
     * date starts at that same moment.
     */
    private Calendar mStartDate = new java.util.GregorianCalendar(1970, 0, 1);
    private Calendar mEndDate = Calendar.getInstance();
    private final Calendar mSelectedDate = Calendar.getInstance();
    private OnSelectedDateChangedListener mListener;

    public DateTimePickerView(Context context) {
        this(context, null);
    }

    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mYearPicker = new PickerView(context, this);
        mMonthPicker = new PickerView(context, this);
        mDayPicker = new PickerView(context, this);
        for (PickerView picker : new PickerView[]{mYearPicker, mMonthPicker, mDayPicker}) {
            addView(picker, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            // A user scroll lands here. The date is read back from the wheel, clamped and redrawn
            // before the listener sees it.
            picker.setOnItemSelectedListener((wheelView, data, position) -> {
                onWheelPositioned((PickerView) wheelView);
                if (mListener != null) {
                    mListener.onSelectedDateChanged((Calendar) mSelectedDate.clone());
                }
            });
        }
        refreshWheels();
    }

    public void setStartDate(Calendar startDate) {
        // Cloned so later changes to the caller's Calendar don't move the range. refreshWheels
        // then re-clamps the selected date.
        mStartDate = (Calendar) startDate.clone();
        refreshWheels();
    }

    public void setEndDate(Calendar endDate) {
        mEndDate = (Calendar) endDate.clone();
        refreshWheels();
    }

    /**
     * Shows the given date, kept within the start and end dates.
     */
    public void setSelectedDate(Calendar date) {
        setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        refreshWheels();
    }

    public PickerView getYearPickerView() {
        return mYearPicker;
    }

    public PickerView getMonthPickerView() {
        return mMonthPicker;
    }

    public PickerView getDayPickerView() {
        return mDayPicker;
    }

    public void setOnSelectedDateChangedListener(OnSelectedDateChangedListener listener) {
        mListener = listener;
    }

    private int startYear() {
        return mStartDate.get(Calendar.YEAR);
    }

    private int endYear() {
        // An end year before the start year collapses the range to the start year instead of
        // leaving it empty.
        return Math.max(startYear(), mEndDate.get(Calendar.YEAR));
    }

    private int firstMonth(int year) {
        return year == startYear() ? mStartDate.get(Calendar.MONTH) : 0;
    }

    private int lastMonth(int year) {
        // Outside the end year, months run up to December (11). The max keeps the list non-empty
        // when the end month lies before the first month.
        return year == endYear() ? Math.max(firstMonth(year), mEndDate.get(Calendar.MONTH)) : 11;
    }

    private int firstDay(int year, int month) {
        return year == startYear() && month == mStartDate.get(Calendar.MONTH) ? mStartDate.get(Calendar.DAY_OF_MONTH) : 1;
    }

    /**
     * Counts the days in the month and cuts them at the end day in the end month. Clearing first
     * lets only year, month and day decide: February 2024 gives 29, or 10 when the end date is 10
     * February 2024.
     */
    private int lastDay(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (year == endYear() && month == mEndDate.get(Calendar.MONTH)) {
            max = Math.min(max, mEndDate.get(Calendar.DAY_OF_MONTH));
        }
        return Math.max(firstDay(year, month), max);
    }

    /** Stores the date, clamped into the range, level by level. */
    private void setDate(int year, int month, int day) {
        // The month is clamped against the already clamped year, and the day against both. For
        // example, with the range 15 March 2020 to 10 June 2022, the input 20 January 2020 becomes
        // 20 March 2020.
        year = Math.max(startYear(), Math.min(endYear(), year));
        month = Math.max(firstMonth(year), Math.min(lastMonth(year), month));
        day = Math.max(firstDay(year, month), Math.min(lastDay(year, month), day));
        mSelectedDate.clear();
        mSelectedDate.set(year, month, day);
    }

    /** Reads the date back from a wheel that was moved, clamping the wheels after it. */
    private void onWheelPositioned(PickerView picker) {
        int year = mSelectedDate.get(Calendar.YEAR);
        int month = mSelectedDate.get(Calendar.MONTH);
        int day = mSelectedDate.get(Calendar.DAY_OF_MONTH);
        // Only the moved wheel is read, and the other parts are clamped by setDate. With the range
        // above and 20 February 2021 selected, year position 0 gives 2020, month March and day 20.
        if (picker == mYearPicker) {
            year = startYear() + picker.getSelectedItemPosition();
        } else if (picker == mMonthPicker) {
            month = firstMonth(year) + picker.getSelectedItemPosition();
        } else {
            day = firstDay(year, month) + picker.getSelectedItemPosition();
        }
        setDate(year, month, day);
        refreshWheels();
    }

    /** Rebuilds the three lists for the selected date and positions each wheel on it. */
    private void refreshWheels() {
        // Re-clamps first, since the start or end date may have moved since the date was stored.
        setDate(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DAY_OF_MONTH));
        int year = mSelectedDate.get(Calendar.YEAR);
        int month = mSelectedDate.get(Calendar.MONTH);
        int day = mSelectedDate.get(Calendar.DAY_OF_MONTH);
        mYearPicker.fill(range(startYear(), endYear(), "%d"), year - startYear());
        // Months are stored from 0 but labelled from 1, so January shows as "01".
        mMonthPicker.fill(range(firstMonth(year) + 1, lastMonth(year) + 1, "%02d"), month - firstMonth(year));
        mDayPicker.fill(range(firstDay(year, month), lastDay(year, month), "%02d"), day - firstDay(year, month));
    }

    private static List<String> range(int from, int to, String format) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            // A fixed locale keeps the digits ASCII whatever the device language.
            list.add(String.format(Locale.ENGLISH, format, i));
        }
        return list;
    }

    /**
     * One wheel of the picker. Setting its position from code updates the picker's date and the
     * wheels that depend on it, without reporting a change.
     */
    public static class PickerView extends WheelView<String> {
        private final DateTimePickerView mOwner;
        /**
         * True while fill positions the wheel, so the override below doesn't feed that position
         * back into the picker.
         */
        private boolean mFilling;

        PickerView(Context context, DateTimePickerView owner) {
            super(context);
            mOwner = owner;
        }

        void fill(List<String> data, int position) {
            mFilling = true;
            // The list is replaced only when its contents differ.
            if (!data.equals(getData())) {
                setData(data);
            }
            super.setSelectedItemPosition(position);
            mFilling = false;
        }

        @Override
        public void setSelectedItemPosition(int position) {
            super.setSelectedItemPosition(position);
            // mOwner is still null while the WheelView constructor runs, so a call made from there
            // is ignored.
            if (!mFilling && mOwner != null) {
                mOwner.onWheelPositioned(this);
            }
        }
    }
}
