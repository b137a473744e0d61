package com.yb.loc.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.contrarywind.view.WheelView;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimePickerDialogTest extends AppTestBase
{
    private final Calendar today = Calendar.getInstance();
    private final int month = today.get(Calendar.MONTH) + 1;
    private final int day = today.get(Calendar.DAY_OF_MONTH);
    private final String[] picked = new String[1];

    private TimePickerDialog open(String year, String month, String day)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimePickerDialog dialog = new TimePickerDialog(activity, year, month, day, "07", "05", time -> picked[0] = time);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static WheelView wheel(TimePickerDialog dialog, int id)
    {
        return (WheelView) dialog.findViewById(id);
    }

    private static List<String> items(WheelView wheel)
    {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
            items.add(String.valueOf(wheel.getAdapter().getItem(i)));
        }
        return items;
    }

    /** "01" .. the number, two digits each. */
    private static List<String> upTo(int last)
    {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= last; i++) {
            list.add(String.format(Locale.ROOT, "%02d", i));
        }
        return list;
    }

    /** Turns the wheel to the item by tapping the rows above it, as a user does. */
    private static void turnTo(WheelView wheel, int index)
    {
        while (wheel.getCurrentItem() > index) {
            tapRow(wheel, -Math.min(2, wheel.getCurrentItem() - index));
        }
    }

    /** Opened on today: months run to this month and days to today, both wheels on today; submit reports the fields. */
    @Test
    public void listsStopAtToday()
    {
        String year = String.valueOf(today.get(Calendar.YEAR));
        String mm = String.format(Locale.ROOT, "%02d", month);
        String dd = String.format(Locale.ROOT, "%02d", day);
        TimePickerDialog dialog = open(year, mm, dd);
        assertEquals(Collections.singletonList(year), items(wheel(dialog, R.id.wheel_year)));
        assertEquals(upTo(month), items(wheel(dialog, R.id.wheel_month)));
        assertEquals(month - 1, wheel(dialog, R.id.wheel_month).getCurrentItem());
        assertEquals(upTo(day), items(wheel(dialog, R.id.wheel_day)));
        assertEquals(day - 1, wheel(dialog, R.id.wheel_day).getCurrentItem());
        assertEquals(7, wheel(dialog, R.id.wheel_hour).getCurrentItem());
        assertEquals(5, wheel(dialog, R.id.wheel_min).getCurrentItem());

        dialog.findViewById(R.id.btnSubmit_picker).performClick();
        assertEquals(year + "-" + mm + "-" + dd + " 07:05", picked[0]);
        assertFalse(dialog.isShowing());
    }

    /** Picking February rebuilds the days for the picker's year: 29 in leap year 2024 (cut at today in February). */
    @Test
    public void februaryFollowsLeapYear()
    {
        if (month == 1) {
            // Only January is offered until February comes.
            assertEquals(upTo(1), items(wheel(open("2024", "01", "01"), R.id.wheel_month)));
            return;
        }
        TimePickerDialog dialog = open("2024", String.format(Locale.ROOT, "%02d", month), "01");
        turnTo(wheel(dialog, R.id.wheel_month), 1);
        assertEquals(upTo(month == 2 ? Math.min(day, 29) : 29), items(wheel(dialog, R.id.wheel_day)));
        dialog.findViewById(R.id.btnSubmit_picker).performClick();
        assertEquals("2024-02-01 07:05", picked[0]);
    }

    /** An earlier month lists all its days; turning from its 31st to a shorter month moves the day, and the one reported, to that month's last. */
    @Test
    public void earlierMonthKeepsItsDays()
    {
        if (month < 4) {
            return; // March is not yet an earlier month
        }
        TimePickerDialog dialog = open("2024", "03", "31");
        assertEquals(upTo(31), items(wheel(dialog, R.id.wheel_day)));
        turnTo(wheel(dialog, R.id.wheel_month), 1);
        assertEquals(28, wheel(dialog, R.id.wheel_day).getCurrentItem());
        dialog.findViewById(R.id.btnSubmit_picker).performClick();
        assertEquals("2024-02-29 07:05", picked[0]);
    }
}
