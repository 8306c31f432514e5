/*
 * Checks the screens' text helpers for birth dates, relative times and clock-style durations.
 */
package com.sysabex.app.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    @Test fun formatDobSpellsTheMonthAndLeavesWhatItCannotRead() {
        assertNull(formatDob(null))
        // A blank string is treated like null.
        assertNull(formatDob(" "))
        assertEquals("5 Oct 2000", formatDob("2000-10-05"))
        // Text that is not ISO is returned as it is.
        assertEquals("17/05/1999", formatDob("17/05/1999"))
        assertEquals("1999-xx-01", formatDob("1999-xx-01"))
        // Month 13 has no name, so it is shown as a number in day-month-year order.
        assertEquals("1 13 1999", formatDob("1999-13-01"))
    }

    @Test fun relTimeCountsWholeUnitsAgo() {
        val now = System.currentTimeMillis()
        // A time of 0 gives an empty label.
        assertEquals("", relTime(0))
        // A time in the future still reads "now".
        assertEquals("now", relTime(now + 60_000))
        assertEquals("now", relTime(now - 30_000))
        assertEquals("5m ago", relTime(now - 5 * 60_000))
        // 90 minutes rounds down to 1h.
        assertEquals("1h ago", relTime(now - 90 * 60_000))
        // 47 hours rounds down to 1d.
        assertEquals("1d ago", relTime(now - 47 * 3_600_000L))
    }

    @Test fun fmtTimeShowsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", fmtTime(0))
        assertEquals("2:05", fmtTime(125))
        // 3725 seconds is 62 minutes and 5 seconds; minutes never roll over into hours.
        assertEquals("62:05", fmtTime(3725))
    }
}
