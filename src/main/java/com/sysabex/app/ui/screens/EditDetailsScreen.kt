/*
 * Renders a form for editing the profile and birth details held in the model's state, then saves
 * it through `finishOnboarding`. Each field is copied into local `remember` state on first
 * composition. The birth date and time are split into wheel indices and 12-hour values. On save
 * they are joined back into "yyyy-MM-dd" and 24-hour "HH:mm" strings, and the back stack is popped
 * when the model invokes the completion callback.
 */
package com.sysabex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.ui.PrimaryButton
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.saffron
import com.sysabex.app.ui.theme.sand
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

// Wheel month list used by Edit details.
private val EMONTHS =
    listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Edit details: change name, mobile, gender, birth data and place.
 */
@Composable
fun EditDetailsScreen(model: GuruViewModel, controller: NavController) {
    // The screen recomposes on each state emission, but the fields below use `remember` without
    // keys, so they keep the values read on first composition and ignore later updates.
    val state by model.state.collectAsState()
    val birth = state.birth

    var name by remember { mutableStateOf(state.name) }
    var phone by remember { mutableStateOf(state.phone) }
    var gender by remember { mutableStateOf(state.gender) }
    var place by remember { mutableStateOf(birth?.place.orEmpty()) }
    var saving by remember { mutableStateOf(false) }

    // Seed the wheels from the saved birth date/time (defaults if unknown).
    val years = remember { (1950..2014).toList() }
    // A null or empty date splits to a single empty string. `toIntOrNull` then yields null for
    // every part, so each wheel falls back to its default.
    val initDate = (birth?.date ?: "").split("-")
    // `indexOf` returns -1 for a year outside 1950..2014, and the coercion maps that to index 0.
    // For example, a saved 2020 opens on 1950, while the default 2000 opens on index 50.
    var yearIndex by remember {
        mutableIntStateOf(
            years.indexOf(initDate.getOrNull(0)?.toIntOrNull() ?: 2000).coerceAtLeast(0)
        )
    }
    var monthIndex by remember {
        // The saved month is 1-based and the wheel is 0-based, so "03" becomes index 2. A missing
        // month gives 1, which becomes index 0 (Jan).
        mutableIntStateOf(((initDate.getOrNull(1)?.toIntOrNull() ?: 1) - 1).coerceIn(0, 11))
    }
    // The day is clamped to 1..31, the longest month's range of the day wheel.
    var day by remember {
        mutableIntStateOf(
            (initDate.getOrNull(2)?.toIntOrNull() ?: 1).coerceIn(1, 31)
        )
    }
    // Days in the chosen month and year, so the day wheel offers no 30 or 31 February.
    val monthDays = GregorianCalendar(years[yearIndex], monthIndex, 1).getActualMaximum(Calendar.DAY_OF_MONTH)

    // A saved "14:30" splits to ["14", "30"]. A blank or missing time leaves `initHour` null.
    val initTime = (birth?.time ?: "").split(":")
    val initHour = initTime.getOrNull(0)?.toIntOrNull()
    // The "don't know" box starts checked exactly when no time was saved, matching the empty
    // string written on save.
    var noTime by remember { mutableStateOf((birth?.time ?: "").isBlank()) }
    var hour12 by remember {
        mutableIntStateOf(
            when {
                // Converts the 24-hour hour to the 1..12 wheel. Null gives 10, 0 gives 12, 14
                // gives 2, and 12 stays 12.
                initHour == null -> 10
                initHour == 0 -> 12
                initHour > 12 -> initHour - 12
                else -> initHour
            }
        )
    }
    var minute by remember { mutableIntStateOf(initTime.getOrNull(1)?.toIntOrNull() ?: 0) }
    // Index into ["AM", "PM"]. An hour of 12 or more gives PM, so 12 is 12 PM. A null hour uses 10
    // and gives AM, matching the default 10 AM above.
    var pm by remember { mutableIntStateOf(if ((initHour ?: 10) >= 12) 1 else 0) }

    // `imePadding` lifts the content above the soft keyboard so the lower fields and the save
    // button can be reached.
    Column(
        Modifier
            .fillMaxSize()
            .background(cream)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // Top bar: back + title.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Going back here pops without saving, so all edits held in this screen's local state
            // are dropped.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "back",
                tint = ink,
                modifier = Modifier.clickable { controller.popBackStack() },
            )
            Spacer(Modifier.width(12.dp))
            Text("Edit details", fontWeight = FontWeight.SemiBold, fontSize = 18.sp, color = ink)
        }

        // `weight(1f)` gives the scrolling form all height left below the top bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Label("Name")
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                placeholder = { Text("Your name") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))

            Label("Mobile number")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The "+91" prefix is only displayed; `phone` holds just the digits typed and is
                // saved without it.
                Box(
                    Modifier
                        .height(56.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(sand)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("+91", color = ink) }
                Spacer(Modifier.width(8.dp))
                // The length check runs on the raw input before filtering. "98765-4321" (10
                // characters) is accepted and stored as "987654321", while any input over 10
                // characters is rejected whole.
                OutlinedTextField(
                    value = phone, onValueChange = { v -> if (v.length <= 10) phone = v.filter { it.isDigit() } },
                    placeholder = { Text("10-digit number") },
                    singleLine = true, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
            Spacer(Modifier.height(14.dp))

            Label("Gender")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Selection is an exact string match. A saved gender other than these three
                // highlights no chip but is still passed on unchanged at save.
                for (g in listOf("Male", "Female", "Other")) {
                    val selected = gender == g
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) saffron else Color.White)
                            .border(1.dp, if (selected) saffron else line, RoundedCornerShape(10.dp))
                            .clickable { gender = g }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Text(g, color = if (selected) Color.White else ink, fontSize = 13.sp) }
                }
            }

            Spacer(Modifier.height(16.dp))
            Label("Birth date")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Each wheel receives a zero-based selected index and reports the new index back.
                // The callbacks convert it to the stored value.
                WheelPicker(EMONTHS, monthIndex, Modifier.weight(1f)) { monthIndex = it }
                // The list is rebuilt from `monthDays`, but `day` is not lowered when the month or
                // year changes. For example, day 31 stays 31 after switching to February, and the
                // save step clamps it.
                WheelPicker((1..monthDays).map { it.toString() }, day - 1, Modifier.weight(1f)) { day = it + 1 }
                WheelPicker(years.map { it.toString() }, yearIndex, Modifier.weight(1.2f)) { yearIndex = it }
            }

            Spacer(Modifier.height(8.dp))
            Label("Birth time")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The hour wheel stores 1..12, so its index is `hour12 - 1`.
                WheelPicker((1..12).map { it.toString() }, hour12 - 1, Modifier.weight(1f)) { hour12 = it + 1 }
                WheelPicker((0..59).map { it.toString().padStart(2, '0') }, minute, Modifier.weight(1f)) { minute = it }
                WheelPicker(listOf("AM", "PM"), pm, Modifier.weight(1f)) { pm = it }
            }
            // The whole row toggles the flag, not just the checkbox. The time wheels stay usable,
            // but their values are discarded at save while the flag is set.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { noTime = !noTime },
            ) {
                Checkbox(checked = noTime, onCheckedChange = { noTime = it })
                Text("Don't know my time", color = muted, fontSize = 13.sp)
            }

            Spacer(Modifier.height(14.dp))
            Label("Birth place")
            OutlinedTextField(
                value = place, onValueChange = { place = it },
                placeholder = { Text("City, State") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(22.dp))

            // Saving requires a non-blank name and place and no save in progress. Phone and gender
            // may be empty.
            PrimaryButton(
                if (saving) "Saving…" else "Save changes",
                enabled = !saving && name.isNotBlank() && place.isNotBlank(),
            ) {
                // Setting `saving` first disables the button and changes its label, so a second
                // tap cannot start another save while this one runs.
                saving = true
                // Writes the same yyyy-MM-dd shape that the seeding splits on "-". For example,
                // 1995, month index 2 and day 7 give "1995-03-07". A day past the month's end
                // becomes its last day.
                val date = "%04d-%02d-%02d".format(Locale.US, years[yearIndex], monthIndex + 1, day.coerceAtMost(monthDays))
                // Converts back to 24-hour time. 3 PM gives 15, 12 PM stays 12, 12 AM gives 0, and
                // 7 AM stays 7.
                val h24 = when {
                    pm == 1 && hour12 != 12 -> hour12 + 12
                    pm == 0 && hour12 == 12 -> 0
                    else -> hour12
                }
                // An unknown time is written as "", which the seeding above reads as blank and so
                // re-checks the box on the next visit.
                val time = if (noTime) "" else "%02d:%02d".format(Locale.US, h24, minute)
                // Arguments go in the order name, gender, date, time, place, phone. The screen
                // closes only when the model runs the callback.
                model.finishOnboarding(name, gender, date, time, place, phone) {
                    controller.popBackStack()
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Small muted caption placed above each form field, with 6 dp below it.
 */
@Composable
private fun Label(s: String) =
    Text(
        s,
        color = muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
