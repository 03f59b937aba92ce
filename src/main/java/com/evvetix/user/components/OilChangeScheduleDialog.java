/*
 * Collects a date, a time and a vehicle's make, model and year for an oil change, and hands them
 * to the abstract onSubmit once every field is filled. Tapping the date field opens a date picker
 * limited to today through two days ahead. Its select button runs onDateSet, which stores the date
 * and clears any time already shown. Tapping the time field opens a time picker only after a date
 * picker exists, and applyTime turns the chosen hour and minute on the stored date into the
 * milliseconds that onSubmit receives. Both pickers reset and reuse the shared calendar field, so
 * its contents depend on which step ran last.
 */
package com.evvetix.user.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.evvetix.user.R;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;
import com.evvetix.user.utils.PreferenceHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class OilChangeScheduleDialog extends Dialog implements View.OnClickListener {

    private MyFontTextView scheduleDateView, scheduleTimeView;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Date plus time in milliseconds, set only by applyTime; it stays zero until a time has been
     * accepted.
     */
    private long selectedTimeMillis;
    /**
     * Readable date text; onDateSet resets it and applyTime then appends the time.
     */
    private String selectedDateTimeText;
    /**
     * Shared scratch calendar. Each time a picker opens it is cleared and set to the current
     * moment in the session time zone, and onDateSet changes it again.
     */
    private Calendar calendar;
    /**
     * The picked date, carrying the time of day it held when chosen; applyTime replaces its hour
     * and minute.
     */
    private long selectedDateMillis;
    private Context context;
    private MyFontEdittextView makeInput, modelInput, yearInput;

    public OilChangeScheduleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mobile_oil_change);
        this.context = context;
        findViewById(R.id.tvDialogTitle);
        scheduleDateView = findViewById(R.id.etScheduleDate);
        scheduleTimeView = findViewById(R.id.etScheduleTime);
        makeInput = findViewById(R.id.etMake);
        modelInput = findViewById(R.id.etModel);
        yearInput = findViewById(R.id.etYear);
        MyFontButton ok = findViewById(R.id.btnOk);
        MyFontButton cancel = findViewById(R.id.btnCancel);

        calendar = Calendar.getInstance();
        scheduleDateView.setOnClickListener(this);
        scheduleTimeView.setOnClickListener(this);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                onCancel();
                break;

            case R.id.btnOk:
                // The checks run in screen order and stop at the first empty field, so one press
                // shows at most one message; onSubmit is reached only when all five fields have
                // text.
                if (TextUtils.isEmpty(scheduleDateView.getText())) {
                    DialogUtils.showMessage("Please select date.", context);
                } else if (TextUtils.isEmpty(scheduleTimeView.getText())) {
                    DialogUtils.showMessage("Please select time.", context);
                } else if (TextUtils.isEmpty(makeInput.getText())) {
                    DialogUtils.showMessage("Please enter make.", context);
                } else if (TextUtils.isEmpty(modelInput.getText())) {
                    DialogUtils.showMessage("Please enter model.", context);
                } else if (TextUtils.isEmpty(yearInput.getText())) {
                    DialogUtils.showMessage("Please enter year.", context);
                } else {
                    onSubmit(makeInput, modelInput, yearInput, selectedTimeMillis);
                }
                break;

            case R.id.etScheduleDate:
                showDatePicker();
                break;

            case R.id.etScheduleTime:
                // The time picker needs the chosen day, which it reads from the existing date
                // picker; that picker exists once it has been opened, even if no date was
                // confirmed.
                if (datePickerDialog != null) {
                    showTimePicker(datePickerDialog.getDatePicker().getDayOfMonth());
                } else {
                    DialogUtils.showMessage("Select date first", context);
                }

                break;
        }
    }


    private void showTimePicker(final int day) {

        // Reads the current hour and minute in the session time zone; these become the opening
        // time that onTimeSet compares against.
        calendar.clear();
        Date date = new Date();
        calendar.setTimeZone(TimeZone.getTimeZone(AppSession.getInstance().getTimeZoneId()));
        calendar.setTime(date);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);


        // If a picker is already on screen this returns before building a new one, so repeated
        // taps do not stack dialogs.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                OilChangeScheduleDialog.this.onTimeSet(day, currentHour, minute, view, selectedHour, selectedMinute);
            }
        };

        timePickerDialog = new TimePickerDialog(context, onTimeSetListener, currentHour, minute, true);

        // Only the day of month is compared: the date picker's day is matched against today's day
        // in the session time zone.
        if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
            // today: start the picker after the required buffer from now
            calendar.set(Calendar.MINUTE, minute + PreferenceHelper.getInstance(context).getScheduleBufferMinutes());
            // The calendar is lenient, so minutes past 59 roll into the hour: opening at 10:50
            // with a 30-minute buffer sets minute 80, which reads back as 11:20.
            timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        } else {
            timePickerDialog.updateTime(currentHour, minute);
        }
        timePickerDialog.show();

    }

    /**
     * openHour and openMinute are the time when the picker opened; hourOfDay and minute are the
     * chosen time. For today, the chosen time must be at least buffer minutes after the opening
     * time, whatever its hour; an earlier hour is refused. Other days accept any time.
     */
    private void onTimeSet(int day, int openHour, int openMinute, TimePicker view, int hourOfDay, int minute) {

        LogUtils.logMessage("onTimeSet", "onTimeSetCalled");
        // Example with a 30-minute buffer and an opening time of 10:50: choosing 11:10 gives 60 +
        // 10 - 50 = 20 minutes and is refused, while 11:20 gives 30 and is applied.
        if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
            if ((hourOfDay - openHour) * 60 + minute - openMinute < PreferenceHelper.getInstance(context).getScheduleBufferMinutes()) {
                DialogUtils.showMessage(context.getResources().getString(R.string.msg_create_trip_for_onward_time), context);

            } else if (hourOfDay < openHour) {
                DialogUtils.showMessage(context.getResources().getString(R.string.msg_create_trip_for_onward_time), context);
            } else {
                applyTime(view, hourOfDay, minute);
            }
        } else {
            applyTime(view, hourOfDay, minute);
        }

    }

    private void onDateButtonClick(DialogInterface dialog, int which) {
        onDateSet(datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth());
    }

    private void onDateSet(int year, int month, int dayOfMonth) {

        // Only the date fields change, so the calendar keeps the time of day left by the last
        // picker that opened, and that time is part of the range check.
        calendar.set(year, month, dayOfMonth);

        long maxDate = datePickerDialog.getDatePicker().getMaxDate();
        long minDate = datePickerDialog.getDatePicker().getMinDate();

        long pickedMillis = calendar.getTimeInMillis();

        Date dateMax = new Date(maxDate);
        Date dateMin = new Date(minDate);
        Date pickedDate = new Date(pickedMillis);

        LogUtils.logMessage("maxDate", maxDate + "");
        LogUtils.logMessage("minDate", minDate + "");

        // Date.compareTo returns 1 or -1 here, so a picked moment after the maximum or before the
        // minimum is refused.
        if (pickedDate.compareTo(dateMax) == 1 || pickedDate.compareTo(dateMin) == -1) {

            LogUtils.logMessage("selectedDate=", "notValid");
            DialogUtils.showMessage(context.getResources().getString(R.string.msg_create_request_48_hrs), context);

        } else {
            selectedDateMillis = pickedMillis;
            selectedDateTimeText = "";
            String selectedDate = ResponseValidator.getInstance().dateFormat.format(pickedMillis);
            // Both formats use the same milliseconds: one for the field, and one kept as the start
            // of the readable date-time text.
            selectedDateTimeText = ResponseValidator.getInstance().dateTextFormat.format(pickedMillis);

            LogUtils.logMessage("selectedDate=", selectedDate);
            scheduleDateView.setText(selectedDate);
            // A time chosen for the previous date must be chosen again for this one.
            scheduleTimeView.setText("");
        }

    }

    /**
     * Left empty because the date is taken from the select button handler, not from this listener.
     */
    private static void onDatePicked(DatePicker view, int year, int month, int dayOfMonth) {

    }


    private void applyTime(TimePicker view, int hourOfDay, int minute) {
        // A fresh calendar leaves the shared one untouched; it starts from the stored date and
        // takes only the chosen hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(new Date(selectedDateMillis));
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.setTimeZone(TimeZone.getTimeZone(AppSession.getInstance().getTimeZoneId()));
        selectedDateTimeText = selectedDateTimeText + " at " + ResponseValidator.getInstance().timeFormat.format(calendar.getTime());
        scheduleTimeView.setText(ResponseValidator.getInstance().timeFormat.format(calendar.getTime()));
        selectedTimeMillis = calendar.getTimeInMillis();

    }

    private void showDatePicker() {

        calendar.clear();
        Date date = new Date();
        calendar.setTimeZone(TimeZone.getTimeZone(AppSession.getInstance().getTimeZoneId()));
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }
        DatePickerDialog.OnDateSetListener onDateSetListener = OilChangeScheduleDialog::onDatePicked;

        datePickerDialog = new DatePickerDialog(context, onDateSetListener, year, month, day);

        // Replacing the positive button sends confirmation to onDateButtonClick, which runs the
        // range check in onDateSet.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.text_select), this::onDateButtonClick);

        Calendar calendarCurrent = Calendar.getInstance();

        // Upper limit: the current moment plus two days, in the default time zone.
        calendarCurrent.add(Calendar.DAY_OF_MONTH, 2);

        Calendar calendarMin = Calendar.getInstance();
        // Lower limit: midnight at the start of today, so every earlier day is disabled.
        calendarMin.set(Calendar.HOUR_OF_DAY, 0);
        calendarMin.set(Calendar.MINUTE, 0);
        calendarMin.set(Calendar.SECOND, 0);

        long currentTimeMillis = calendarMin.getTimeInMillis();
        long add48HoursMillis = calendarCurrent.getTimeInMillis();

        datePickerDialog.getDatePicker().setMinDate(currentTimeMillis);
        datePickerDialog.getDatePicker().setMaxDate(add48HoursMillis);

        datePickerDialog.show();


    }

    public abstract void onCancel();

    /**
     * Receives the input views themselves, not their text, plus the combined date and time in
     * milliseconds.
     */
    public abstract void onSubmit(EditText make, EditText model, EditText year, long scheduledDate);
}
