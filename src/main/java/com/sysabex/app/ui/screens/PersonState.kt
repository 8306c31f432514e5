package com.sysabex.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sysabex.app.data.Birth
import java.util.Locale

/**
 * Each field is Compose state, so writes recompose readers; date and time parts stay raw strings.
 */
internal class PersonState {
    var name: String by mutableStateOf("")

    var dd: String by mutableStateOf("")

    var mm: String by mutableStateOf("")

    var yyyy: String by mutableStateOf("")

    var hh: String by mutableStateOf("")

    var mi: String by mutableStateOf("")

    var pm: Boolean by mutableStateOf(false)

    var timeKnown: Boolean by mutableStateOf(true)

    var place: String by mutableStateOf("New Delhi, India")
}

/**
 * The form as birth details: the date only when day, month and year are all numbers, and the time
 * in 24-hour form only when it is known (12 AM becomes 00, 3 PM becomes 15).
 */
internal fun PersonState.toBirth(): Birth {
    val d = dd.toIntOrNull(); val m = mm.toIntOrNull(); val y = yyyy.toIntOrNull()
    val date = if (d != null && m != null && y != null) "%04d-%02d-%02d".format(Locale.US, y, m, d) else null
    val h = hh.toIntOrNull()
    val time = if (!timeKnown || h == null) null else {
        val h24 = when {
            pm && h != 12 -> h + 12
            !pm && h == 12 -> 0
            else -> h
        }
        "%02d:%02d".format(Locale.US, h24, mi.toIntOrNull() ?: 0)
    }
    return Birth(name = name.ifBlank { null }, date = date, time = time, place = place.ifBlank { null })
}
