// Stand-in for the unserved SingleDateAndTimePicker library: only the members this app calls, done in-process.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * A row of number pickers (day, month, year, hour, minute) over one Calendar. Fields the user
 * does not touch, seconds included, keep the default date's values.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    private final Calendar calendar = Calendar.getInstance();
    private Date defaultDate = calendar.getTime();
    private final NumberPicker day;
    private final NumberPicker month;
    private final NumberPicker year;
    private final NumberPicker hour;
    private final NumberPicker minute;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // This stub uses separate platform NumberPickers for day, month, year, hour and minute,
        // unlike the library, which draws its own wheels and by default shows a single day wheel
        // instead of separate day, month and year.
        day = addPicker(1, 31, Calendar.DAY_OF_MONTH);
        month = addPicker(0, 11, Calendar.MONTH);
        month.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        year = addPicker(1900, 2100, Calendar.YEAR);
        hour = addPicker(0, 23, Calendar.HOUR_OF_DAY);
        minute = addPicker(0, 59, Calendar.MINUTE);
        NumberPicker.Formatter twoDigits = value -> String.format("%02d", value);
        hour.setFormatter(twoDigits);
        minute.setFormatter(twoDigits);
        showCalendar();
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    /** Shows date and makes it the picker's current value. */
    public void setDefaultDate(Date date) {
        defaultDate = date;
        calendar.setTime(date);
        showCalendar();
    }

    /** The date and time currently shown. */
    public Date getDate() {
        return calendar.getTime();
    }

    private NumberPicker addPicker(int min, int max, int field) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> {
            if (field == Calendar.MONTH || field == Calendar.YEAR) {
                // Keep the day inside the new month, e.g. 31 March becomes 30 April.
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(field, newValue);
                calendar.set(Calendar.DAY_OF_MONTH,
                        Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } else {
                calendar.set(field, newValue);
            }
            showCalendar();
        });
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, field == Calendar.YEAR ? 1.4f : 1f));
        return picker;
    }

    private void showCalendar() {
        year.setMinValue(Math.min(1900, calendar.get(Calendar.YEAR)));
        year.setMaxValue(Math.max(2100, calendar.get(Calendar.YEAR)));
        year.setValue(calendar.get(Calendar.YEAR));
        month.setValue(calendar.get(Calendar.MONTH));
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minute.setValue(calendar.get(Calendar.MINUTE));
    }
}
