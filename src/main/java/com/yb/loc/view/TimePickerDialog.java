/*
 * Bottom-anchored dialog with five wheels for year, month, day, hour and minute, reported as one
 * "year-month-day hour:minute" string. The constructor seeds each wheel from the given strings,
 * and each wheel's listener writes its pick into a string field that the submit button joins and
 * passes to the callback. The year wheel offers only the given year, months stop at the current
 * month, and the day list is rebuilt whenever the month changes.
 */
package com.yb.loc.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.yb.loc.R;
import com.yb.loc.adapter.ListWheelAdapter;
import com.yb.loc.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TimePickerDialog  extends Dialog {
	protected Context context;
	protected View contentView;
	private Window window;
	private OnTimeSelectListener listener;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	/**
	 * Current selection; starts as the constructor arguments and changes only when a wheel reports
	 * a pick, so an untouched wheel submits the passed-in text as is.
	 */
	private String year;
	private String month;
	private String day;
	private String hour;
	private String minute;

	public TimePickerDialog(Context context, String year, String month, String day, String hour, String minute, OnTimeSelectListener listener) {
		super(context);
		this.context = context;
		contentView = LayoutInflater.from(this.context).inflate(R.layout.pickerview_time, null);
		this.setContentView(contentView);

		window = this.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams lp = this.window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;//fill  screen
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			this.window.setAttributes(lp);
			window.setGravity(Gravity.BOTTOM);
		}
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);

		yearWheel = contentView.findViewById(R.id.wheel_year);
		monthWheel = contentView.findViewById(R.id.wheel_month);
		dayWheel = contentView.findViewById(R.id.wheel_day);
		hourWheel = contentView.findViewById(R.id.wheel_hour);
		minuteWheel = contentView.findViewById(R.id.wheel_min);
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;

		final List<String> yearList = new ArrayList<>();
		// Integer.parseInt throws NumberFormatException on non-numeric year text, failing
		// construction; y later sizes the day list.
		int y = Integer.parseInt(year);
		// Only the passed year is offered, so the year wheel has one item at index 0.
		yearList.add(year);
		yearWheel.setCyclic(false);
		yearWheel.setLabel(this.context.getString(R.string.text_year));
		yearWheel.setAdapter(new ListWheelAdapter<String>(yearList));
		yearWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final int index) {
				TimePickerDialog.this.year = yearList.get(index);
			}
		});
		yearWheel.setCurrentItem(0);

		final List<String> dayList = new ArrayList<>();
		String monthText = month;
		// One leading zero is dropped, turning "07" into 7.
		if (monthText.startsWith("0")) {
			monthText = monthText.substring(1);
		}
		int m = Integer.parseInt(monthText);
		final List<String> monthList = new ArrayList<>();
		int monthIndex = 0;
		int currentMonth = DateUtils.currentMonth();
		// Months run 01 to the current month; a month missing from that list, or not zero-padded,
		// leaves monthIndex at 0 while the month field keeps the passed text.
		for (int i = 1; i <= currentMonth; i++) {
			String s = null;
			if (i < 10) {
				s = ("0" + String.valueOf(i));
			} else {
				s = String.valueOf(i);
			}
			monthList.add(s);
			if (s.equals(month)) {
				monthIndex = i - 1;
			}
		}
		monthWheel.setCyclic(false);
		monthWheel.setLabel(this.context.getString(R.string.text_month));
		monthWheel.setAdapter(new ListWheelAdapter<String>(monthList));
		monthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final int index) {
				TimePickerDialog.this.month = monthList.get(index);
				String curYear = yearList.get(yearWheel.getCurrentItem());
				String curMonth = monthList.get(monthWheel.getCurrentItem());
				// These read the wheels' indexes before dayList is rebuilt, so curDay is the
				// previous day; dayList is filled later in the constructor and must hold that
				// index when this runs.
				String curDay = dayList.get(dayWheel.getCurrentItem());
				int y = Integer.parseInt(curYear);
				if (curMonth.startsWith("0")) {
					curMonth = curMonth.substring(1);
				}
				int m = Integer.parseInt(curMonth);
				if (curDay.startsWith("0")) {
					curDay = curDay.substring(1);
				}
				int d = Integer.parseInt(curDay);
				int md = DateUtils.daysInMonth(y, m);
				int maxDays = md;
				// Only the month is compared, not the year. Example: with today the 20th of the
				// current month and 25 selected, maxDays becomes 20, so the wheel moves to index
				// 19 and day becomes "20".
				if (m == DateUtils.currentMonth()) {
					int curDayM = DateUtils.currentDay();
					if (curDayM < maxDays) {
						maxDays = curDayM;
					}
				}
				// The same list object is cleared and refilled, so both the constructor's day
				// listener and the one set here read the new days.
				dayList.clear();
				for (int i = 1; i <= maxDays; i++) {
					String s = null;
					if (i < 10) {
						s = "0" + String.valueOf(i);
					} else {
						s = String.valueOf(i);
					}
					dayList.add(s);
				}
				dayWheel.setLabel(TimePickerDialog.this.context.getString(R.string.text_day));
				dayWheel.setAdapter(new ListWheelAdapter<String>(dayList));
				dayWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(final int index) {
						TimePickerDialog.this.day = dayList.get(index);
					}
				});
				// A day past the new month's end moves the wheel, and the day reported, to the last
				// day.
				if (d > maxDays) {
					dayWheel.setCurrentItem((maxDays - 1));
					TimePickerDialog.this.day = dayList.get(maxDays - 1);
				}
			}
		});
		monthWheel.setCurrentItem(monthIndex);
		int dayIndex = 0;
		// Days run from 01 to the month length, or to today's day of month in the current month.
		int lastDay = DateUtils.daysInMonth(y, m);
		int today = DateUtils.currentDay();
		if (m == DateUtils.currentMonth() && today < lastDay) {
			lastDay = today;
		}
		dayList.clear();
		for (int i = 1; i <= lastDay; i++) {
			String s = null;
			if (i < 10) {
				s = "0" + String.valueOf(i);
			} else {
				s = String.valueOf(i);
			}
			dayList.add(s);
			// A day outside the range leaves dayIndex at 0 while the day field keeps the passed
			// text.
			if (s.equals(day)) {
				dayIndex = i - 1;
			}
		}
		dayWheel.setCyclic(false);
		dayWheel.setLabel(this.context.getString(R.string.text_day));
		dayWheel.setAdapter(new ListWheelAdapter<String>(dayList));
		dayWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final int index) {
				TimePickerDialog.this.day = dayList.get(index);
			}
		});
		dayWheel.setCurrentItem(dayIndex);

		final List<String> hourList = new ArrayList<>();
		int hourIndex = 0;
		// Hours run 00 to 23, so an hour's index equals its value; unmatched hour text puts the
		// wheel on 00.
		for (int i = 0; i <= 23; i++) {
			String s = null;
			if (i < 10) {
				s = ("0" + String.valueOf(i));
			} else {
				s = String.valueOf(i);
			}
			hourList.add(s);
			if (s.equals(hour)) {
				hourIndex = i;
			}
		}
		hourWheel.setCyclic(false);
		hourWheel.setLabel(this.context.getString(R.string.text_hour));
		hourWheel.setAdapter(new ListWheelAdapter<String>(hourList));
		hourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final int index) {
				TimePickerDialog.this.hour = hourList.get(index);
			}
		});
		hourWheel.setCurrentItem(hourIndex);

		final List<String> minuteList = new ArrayList<>();
		int minuteIndex = 0;
		// Minutes run 00 to 59 and follow the same matching rule as hours.
		for (int i = 0; i <= 59; i++) {
			String s = null;
			if (i < 10) {
				s = ("0" + String.valueOf(i));
			} else {
				s = String.valueOf(i);
			}
			minuteList.add(s);
			if (s.equals(minute)) {
				minuteIndex = i;
			}
		}
		minuteWheel.setCyclic(false);
		minuteWheel.setLabel(this.context.getString(R.string.text_minute));
		minuteWheel.setAdapter(new ListWheelAdapter<String>(minuteList));
		minuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final int index) {
				TimePickerDialog.this.minute = minuteList.get(index);
			}
		});
		minuteWheel.setCurrentItem(minuteIndex);

		this.listener = listener;
		((Button) contentView.findViewById(R.id.btnCancel_picker)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				try {
					TimePickerDialog.this.dismiss();
				} catch (Exception e) {
				}
			}
		});
		((Button) contentView.findViewById(R.id.btnSubmit_picker)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The callback receives the joined fields before the dialog is dismissed; with no
				// callback the button only dismisses.
				if (null != listener) {
					listener.onTimeSelected(TimePickerDialog.this.year + "-" + TimePickerDialog.this.month + "-" + TimePickerDialog.this.day + " " + TimePickerDialog.this.hour + ":" + TimePickerDialog.this.minute);
				}
				try {
					TimePickerDialog.this.dismiss();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void show() {
		// Schedules a redraw of the content, which may be requested from any thread, before
		// showing.
		contentView.postInvalidate();

		super.show();
	}

	/**
	 * Receives the joined selection text when the submit button is pressed.
	 */
	public interface OnTimeSelectListener {
		void onTimeSelected(final String time);
	}
}
