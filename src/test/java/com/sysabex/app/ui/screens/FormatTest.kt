package com.sysabex.app.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    @Test fun formatDobSpellsTheMonthAndLeavesWhatItCannotRead() {
        assertNull(formatDob(null))
        assertNull(formatDob(" "))
        assertEquals("5 Oct 2000", formatDob("2000-10-05"))
        assertEquals("17/05/1999", formatDob("17/05/1999"))
        assertEquals("1999-xx-01", formatDob("1999-xx-01"))
        assertEquals("1 13 1999", formatDob("1999-13-01"))
    }
}
