/*
 * Lets the user pick a date range in a picker dialog and reports it as a "start~end" string
 * through the ActionListener. Two text fields show the begin and end dates. Tapping one makes it
 * the active field, highlights it and moves the picker wheels to its date, and each later wheel
 * change is written into the active field. selectedDate is the shared state linking the field
 * clicks to the wheel listener. On done, the two dates are put in ascending order before they
 * reach the listener.
 */
package com.landarix.mprinter.dialog.datapicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.landarix.mprinter.R;
import com.landarix.mprinter.widget.datapicker.DateTimePickerView;
import com.landarix.mprinter.widget.datapicker.PickerViewDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePickerDialog extends BaseDialogFragment {

    private static final int SELECT_BEGIN_DATE = 0;//点击的是开始时间
    private static final int SELECT_END_DATE = 1;//点击的是结束时间

    private TextView mBeginDateView;
    private TextView mEndDateView;
    private View mBeginUnderView;
    private View mEndUnderView;

    private DateTimePickerView datePicker;
    /**
     * Chooses which text field the wheel listener writes into; it starts on the begin field,
     * matching the highlight set in initDatePickerListener.
     */
    private int selectedDate = SELECT_BEGIN_DATE;
    /**
     * Preset range from setTime in "start~end" form; when it is empty, both fields start at today.
     */
    private String dateStr = "";
    /**
     * Both the parsing of field texts and getDateString use this yyyy-MM-dd shape.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);


    /**
     * time is passed to the base class factory together with the listener.
     */
    public static DatePickerDialog newInstance(int time, ActionListener ActionListener) {
        return newInstance(DatePickerDialog.class, time, ActionListener);
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        // initDatePicker runs before initDatePickerListener, whose checkDateTime call sets wheel
        // positions counted from the range's start.
        PickerViewDialog dialog = new PickerViewDialog(getActivity());
        dialog.setContentView(R.layout.dialog_date_picker);

        datePicker = (DateTimePickerView) dialog.findViewById(R.id.datePicker);

        initDatePicker();
        initDatePickerListener(dialog);
        attachActions(dialog.findViewById(R.id.done), dialog.findViewById(R.id.cancel));

        return dialog;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // This path binds only the picker and the two buttons; the range and the date fields are
        // set up only on the createDialog path.
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        datePicker = (DateTimePickerView) view.findViewById(R.id.datePicker);
        attachActions(view.findViewById(R.id.done), view.findViewById(R.id.cancel));
        return view;
    }

    /**
     * 设置DatePicker的开始时间和结束时间
     */
    private void initDatePicker() {
        // The range runs from a fixed start, with Calendar months zero-based, up to today, and
        // today is preselected.
        datePicker.setStartDate(new GregorianCalendar(2019, 4, 1, 0, 0));
        datePicker.setSelectedDate(Calendar.getInstance());
        datePicker.setEndDate(Calendar.getInstance());
    }

    /**
     * 给开始时间和结束时间以及日历设置点击事件
     */
    private void initDatePickerListener(final PickerViewDialog dialog) {
        mBeginDateView = (TextView) dialog.findViewById(R.id.beginDateView);

        mEndDateView = (TextView) dialog.findViewById(R.id.endDateView);

        mBeginUnderView = dialog.findViewById(R.id.v_line_start);

        mEndUnderView = dialog.findViewById(R.id.v_line_end);

        changeViewColor(mBeginDateView, mBeginUnderView, true);
        // setTime's value must hold both dates joined by "~", otherwise temp[1] is out of range.
        if (!dateStr.equals("")) {
            String[] temp = dateStr.split("~");
            mBeginDateView.setText(temp[0]);
            // Only the begin date moves the wheels here, because the begin field is the active one
            // at first.
            checkDateTime(mBeginDateView.getText().toString());
            mEndDateView.setText(temp[1]);
        } else {
            mBeginDateView.setText(format.format(new Date()));
            mEndDateView.setText(format.format(new Date()));
        }
        mBeginDateView.setOnClickListener(view -> {
            selectedDate = SELECT_BEGIN_DATE;
            checkDateTime(mBeginDateView.getText().toString());
            changeViewColor(mBeginDateView, mBeginUnderView, true);
            changeViewColor(mEndDateView, mEndUnderView, false);

        });
        mEndDateView.setOnClickListener(view -> {
            selectedDate = SELECT_END_DATE;
            // If the end field still shows the placeholder text, today's date is filled in before
            // the wheels move to it.
            if (mEndDateView.getText().toString().equals(getActivity().getResources().getString(R.string.end_date))) {
                mEndDateView.setText(format.format(new Date()));
            }
            checkDateTime(mEndDateView.getText().toString());
            changeViewColor(mBeginDateView, mBeginUnderView, false);
            changeViewColor(mEndDateView, mEndUnderView, true);

        });
        //给日历设置日期改变监听
        datePicker.setOnSelectedDateChangedListener(calendar -> {
            // This local dateStr shadows the field, so the preset range is left untouched.
            String dateStr = getDateString(calendar);
            //显示所点击的日期
            if (selectedDate == SELECT_BEGIN_DATE) {
                mBeginDateView.setText(dateStr);
            } else if (selectedDate == SELECT_END_DATE) {
                mEndDateView.setText(dateStr);
            }
        });
    }

    @Override
    protected void attachActions(View done, View cancel) {
        // The setOnClickListener call below replaces any done listener set by super.attachActions.
        super.attachActions(done, cancel);
        done.setOnClickListener(v -> {
            String startTime = mBeginDateView.getText().toString();
            String endTime = mEndDateView.getText().toString();
            // A field still showing its placeholder string means no date was picked, so a toast is
            // shown instead of calling the listener.
            if (!startTime.equals(getActivity().getResources().getString(R.string.begin_date)) && !endTime.equals(getActivity().getResources().getString(R.string.end_date))) {
                String time = compareTime(startTime, endTime);
                if (actionListener != null) {
                    actionListener.onDoneClick(this, time);
                }
            } else {
                ToastUtils.showShort(getActivity().getString(R.string.please_select_date));
            }

        });
    }

    /**
     * @param stringTime 时间范围，格式为 开始日期~结束日期
     **/
    public DatePickerDialog setTime(String stringTime) {
        // Must be called before the dialog is created, because the value is only read in
        // initDatePickerListener; returns this for chaining.
        this.dateStr = stringTime;
        return this;
    }

    /**
     * 根据点击开始时间和结束时间选择的时间重置日历
     */
    private void reactDatePicker(String date) {
        Date currentTime;
        try {
            currentTime = format.parse(date);
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTime(currentTime);
            datePicker.setSelectedDate(calendarTime);
            calendarTime.setTime(new Date());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测时间
     */
    private void checkDateTime(String dateTime) {
        // Converts a yyyy-MM-dd text into wheel positions counted from the range start. The year
        // position is the year difference. In the start year, the month position counts from the
        // start month, and within that same month the day position counts from the start day.
        // Otherwise the month is the Calendar month and the day is the day of month minus one. For
        // example, a date two years after the start with month index 6 and day 15 gives positions
        // 2, 6 and 14. Text that fails to parse leaves the month wheel at position 0.
        Date currentTime;
        Calendar calendarTime = null;
        try {
            datePicker.getMonthPickerView().setSelectedItemPosition(0);
            //设置开始时间
            Date startDate = new GregorianCalendar(2019, 4, 1, 0, 0).getTime();
            currentTime = format.parse(dateTime);
            //Java日历
            calendarTime = Calendar.getInstance();
            calendarTime.setTime(currentTime);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            //所选时间的年与开始时间的年相差的年数
            int year = calendarTime.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
            //初始化两个时间之间所相差的月和天
            int month;
            int day;
            //如果在同一年
            if (year == 0) {
                //获取相差的月份
                month = calendarTime.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
                //如果在同一个月
                if (month == 0) {
                    //获取相差的天数
                    day = calendarTime.get(Calendar.DAY_OF_MONTH) - startCalendar.get(Calendar.DAY_OF_MONTH);
                } else {
                    //日期从1开始，下标须减1
                    day = calendarTime.get(Calendar.DAY_OF_MONTH) - 1;
                }
            } else {
                month = calendarTime.get(Calendar.MONTH);
                day = calendarTime.get(Calendar.DAY_OF_MONTH) - 1;
            }
            datePicker.getYearPickerView().setSelectedItemPosition(year);
            datePicker.getMonthPickerView().setSelectedItemPosition(month);
            datePicker.getDayPickerView().setSelectedItemPosition(day);
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            if (calendarTime != null) {
                calendarTime.setTime(new Date());
            }
        }
    }

    /**
     * 比较时间并自动匹配俩个不同的时间
     */
    private String compareTime(String startTime, String endTime) {
        //日期格式
        SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Parses both texts and puts the earlier one first, so a begin date later than the end
        // date is swapped. Equal dates take the else branch, which yields the same string. A parse
        // failure returns an empty string, which the done handler still passes to the listener.
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = defaultFormat.parse(startTime);
            endDate = defaultFormat.parse(endTime);
            StringBuilder builder = new StringBuilder();
            //判断时间的比较交换顺序
            if (startDate.before(endDate)) {
                builder.append(startTime);
                builder.append("~");
                builder.append(endTime);
            } else {
                builder.append(endTime);
                builder.append("~");
                builder.append(startTime);
            }
            return builder.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The highlighted field gets pink text and a pink underline, and the other gets black_b1 text
     * and a line-colored underline. The click handlers call this for both fields, so exactly one
     * field is highlighted.
     */
    private void changeViewColor(TextView mView, View underView, boolean isSelect) {
        if (isSelect) {
            mView.setTextColor(getResources().getColor(R.color.pink));
            underView.setBackgroundResource(R.color.pink);
        } else {
            mView.setTextColor(getResources().getColor(R.color.black_b1));
            underView.setBackgroundResource(R.color.line);
        }
    }

    private String getDateString(Calendar calendar) {
        int year, month, day;
        //Java日历的月份是从0开始的所以加1
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // MONTH is zero-based, hence the +1, and %02d pads to two digits, so year Y, MONTH 0, day
        // 5 gives Y-01-05, the same shape format parses.
        return String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month + 1, day);
    }
}
