/*
 * Checks that PersonState.toBirth zero-pads the day and month into yyyy-MM-dd, turns the 12-hour
 * clock into 24-hour HH:mm, and leaves fields null when the time is unknown or parts are blank.
 */
package com.sysabex.app.ui.screens

import com.sysabex.app.data.Birth
import org.junit.Assert.assertEquals
import org.junit.Test

class PersonStateTest {
    private fun person(dd: String, mm: String, yyyy: String, hh: String, mi: String, pm: Boolean, known: Boolean = true) =
        PersonState().apply { name = "Asha"; this.dd = dd; this.mm = mm; this.yyyy = yyyy; this.hh = hh; this.mi = mi; this.pm = pm; timeKnown = known }

    @Test fun toBirthPadsTheDateAndTurnsTheTimeInto24Hours() {
        // 12 AM with minute 7 gives 00:07; the helper sets no place, so New Delhi, India comes
        // from PersonState itself.
        assertEquals(Birth("Asha", null, "2000-03-05", "00:07", "New Delhi, India"), person("5", "3", "2000", "12", "7", pm = false).toBirth())
        // Blank minutes count as 00, and 12 PM stays 12.
        assertEquals("12:00", person("5", "3", "2000", "12", "", pm = true).toBirth().time)
        assertEquals("15:30", person("5", "3", "2000", "3", "30", pm = true).toBirth().time)
        assertEquals("09:30", person("5", "3", "2000", "9", "30", pm = false).toBirth().time)
        assertEquals(null, person("5", "3", "2000", "9", "30", pm = false, known = false).toBirth().time)
        assertEquals(Birth("Asha", null, null, null, "New Delhi, India"), person("5", "", "2000", "", "", pm = false).toBirth())
    }
}
