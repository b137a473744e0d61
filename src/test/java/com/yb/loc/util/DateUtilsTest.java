/*
 * Checks DateUtils.daysInMonth for all twelve months of the common year 2023 and for three
 * February cases of the leap rule.
 */
package com.yb.loc.util;

import static org.junit.Assert.*;

import com.yb.loc.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest extends AppTestBase
{
    /** Month lengths, with February's leap rule for years divisible by 4, not by 100 unless by 400. */
    @Test
    public void daysInMonth()
    {
        int[] lengths = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        for (int month = 1; month <= 12; month++) {
            assertEquals("month " + month, lengths[month - 1], DateUtils.daysInMonth(2023, month));
        }
        // 2024 divides by 4, so 29 days. 1900 divides by 100 but not by 400, so 28. 2000 divides
        // by 400, so 29.
        assertEquals(29, DateUtils.daysInMonth(2024, 2));
        assertEquals(28, DateUtils.daysInMonth(1900, 2));
        assertEquals(29, DateUtils.daysInMonth(2000, 2));
    }
}
