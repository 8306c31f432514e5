/*
 * Runs a six-step onboarding wizard that collects a name, mobile number, gender, birth date, birth
 * time and birth place, keeping every answer in local Compose state held by OnboardingFlow. The
 * step index picks which content is shown, drives the progress dots, and chooses the rule that
 * enables the bottom button. The back arrow moves back one step, and Back on the first step pops
 * this screen. On the last step the date and time are formatted into strings and passed to the
 * view model, which is given a callback that navigates to "main". WheelPicker wraps an Android
 * NumberPicker and rebuilds its range whenever the item count changes, as the day wheel does when
 * the month or year changes.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import android.widget.NumberPicker
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.ui.PrimaryButton
import com.sysabex.app.ui.ProgressDots
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.line
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.saffron
import com.sysabex.app.ui.theme.sand

/**
 * Index i is the label for the 0-based month state, which is the same numbering GregorianCalendar
 * uses, so no conversion is needed between the wheel and the calendar.
 */
private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Hosts the whole wizard. Because all answers live in this composable's state, moving back and
 * forth between steps keeps what was already entered.
 */
@Composable
fun OnboardingFlow(model: GuruViewModel, controller: NavController) {
    // Ranges from 0 to 5, which matches the six branches below and the count of 6 given to
    // ProgressDots.
    var step by remember { mutableIntStateOf(0) }
    // Seeded once from the model's current name. Since remember has no key, later changes to the
    // model's state do not overwrite what the user types.
    var name by remember { mutableStateOf(model.state.value.name) }
    // Holds only the digits the user enters, without the "+91" shown beside the field.
    var phone by remember { mutableStateOf("") }
    // An empty string means nothing is chosen yet, and it keeps Next disabled on step 2.
    var gender by remember { mutableStateOf("") }
    var month by remember { mutableIntStateOf(9) }   // 0-based
    // 1-based, while the day wheel works with day - 1.
    var day by remember { mutableIntStateOf(14) }
    // Holds 65 years, and yearIndex indexes into this list rather than holding a year.
    val years = remember { (1950..2014).toList() }
    // indexOf(2000) is 50.
    var yearIndex by remember { mutableIntStateOf(years.indexOf(2000)) }
    // Days in the chosen month and year, so the day wheel offers no 30 or 31 February.
    val monthDays = GregorianCalendar(years[yearIndex], month, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
    // Shown on a 12-hour wheel together with amPm, and converted to 24-hour form only at
    // submission.
    var hour by remember { mutableIntStateOf(10) }   // 1-12
    var minute by remember { mutableIntStateOf(0) }
    var amPm by remember { mutableIntStateOf(0) }    // 0=AM 1=PM
    // When set, the birth time is sent as an empty string, even though the time wheels still hold
    // values.
    var unknownTime by remember { mutableStateOf(false) }
    var birthPlace by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().background(cream)
            .statusBarsPadding().navigationBarsPadding().imePadding().padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back keeps the later steps' answers, because only step changes.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "back",
                modifier = Modifier.clickable { if (step == 0) controller.popBackStack() else step -= 1 },
                tint = ink)
            Spacer(Modifier.width(12.dp))
            Text("Enter Your Details", color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(16.dp))
        ProgressDots(count = 6, current = step)
        Spacer(Modifier.height(28.dp))

        // ---- step content ----
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (step) {
                0 -> Column {
                    Text("Hey there!\nWhat is your name?", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(20.dp))
                    OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Your name") }, singleLine = true)
                }
                1 -> Column {
                    Text("Your mobile number", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    Text("Used to safely restore your wallet & chats on any device.", color = muted, fontSize = 12.sp)
                    Spacer(Modifier.height(18.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.height(56.dp).clip(RoundedCornerShape(10.dp)).background(sand).padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center) {
                            Text("+91", color = ink, fontSize = 16.sp)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The length of the raw text is checked before non-digits are stripped, so
                        // any edit longer than 10 characters is ignored as a whole. Shorter edits
                        // keep only their digits.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { if (it.length <= 10) phone = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f), placeholder = { Text("10-digit mobile number") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true
                        )
                    }
                }
                2 -> Column {
                    Text("What is your gender?", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // The label string itself is both the selection test and the value later
                        // passed to finishOnboarding.
                        GenderChip("Male", "👨", gender == "Male") { gender = "Male" }
                        GenderChip("Female", "👩", gender == "Female") { gender = "Female" }
                        GenderChip("Other", "🧑", gender == "Other") { gender = "Other" }
                    }
                }
                3 -> Column {
                    Text("Enter your birth date", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(16.dp))
                    // DATE WHEEL — 3 fixed-size number pickers.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top) {
                        // Changing the month recomputes monthDays, so the day wheel below gets a
                        // new item count and WheelPicker resets its range.
                        WheelPicker(MONTHS, month, Modifier.weight(1f)) { month = it }
                        // The day state is not lowered when the month shrinks; only the wheel
                        // shows a clamped value. Example: day 31 with January, then February 2001,
                        // gives a 28-item wheel showing 28, while day stays 31 until the user
                        // scrolls or submission clamps it.
                        WheelPicker((1..monthDays).map { it.toString() }, day - 1, Modifier.weight(1f)) { day = it + 1 }
                        // The year also changes monthDays for February: index 50 (2000) gives 29
                        // days, and index 51 (2001) gives 28.
                        WheelPicker(years.map { it.toString() }, yearIndex, Modifier.weight(1.2f)) { yearIndex = it }
                    }
                }
                4 -> Column {
                    Text("Enter your birth time", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(16.dp))
                    // TIME WHEEL — hour · minute · AM/PM.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top) {
                        WheelPicker((1..12).map { it.toString() }, hour - 1, Modifier.weight(1f)) { hour = it + 1 }
                        // The wheel index equals the minute itself, and padding makes 5 show as
                        // "05".
                        WheelPicker((0..59).map { it.toString().padStart(2, '0') }, minute, Modifier.weight(1f)) { minute = it }
                        WheelPicker(listOf("AM", "PM"), amPm, Modifier.weight(1f)) { amPm = it }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Tapping the text row and tapping the checkbox both flip the same flag.
                    Row(modifier = Modifier.clickable { unknownTime = !unknownTime }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = unknownTime, onCheckedChange = { unknownTime = it })
                        Text("Don't know my time — still up to 80% accurate", color = muted, fontSize = 13.sp)
                    }
                }
                5 -> Column {
                    Text("Where were you born?", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(value = birthPlace, onValueChange = { birthPlace = it }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search for birth place") }, singleLine = true)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.Start) {
                        // Each chip fills the field with "<city>, India", for example "Mumbai,
                        // India", which also enables the final button.
                        listOf("New Delhi", "Mumbai", "Bengaluru").forEach { p ->
                            Box(Modifier.padding(end = 8.dp).clip(RoundedCornerShape(14.dp))
                                .border(1.dp, line, RoundedCornerShape(14.dp))
                                .clickable { birthPlace = "$p, India" }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                                Text(p, color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }

        // Steps 3 and 4 are always enabled because each wheel always holds some value.
        val enabled = when (step) {
            0 -> name.isNotBlank()
            1 -> phone.length == 10
            2 -> gender.isNotBlank()
            5 -> birthPlace.isNotBlank()
            else -> true
        }
        PrimaryButton(if (step == 5) "Start free chat" else "Next", enabled = enabled) {
            if (step < 5) {
                step += 1
            } else {
                // Example: the defaults years[50] = 2000, month 9 and day 14 give "2000-10-14".
                // A day past the month's end, kept from a longer month, becomes its last day.
                val dob = "%04d-%02d-%02d".format(Locale.US, years[yearIndex], month + 1, day.coerceAtMost(monthDays))
                // Converts to 24-hour time. For example, 12 AM gives 0, 12 PM stays 12, and 3 PM
                // gives 15.
                val h24 = when {
                    amPm == 1 && hour != 12 -> hour + 12
                    amPm == 0 && hour == 12 -> 0
                    else -> hour
                }
                // Locale.US keeps ASCII digits whatever the device locale is, so 9:05 PM gives
                // "21:05".
                val tob = if (unknownTime) "" else "%02d:%02d".format(Locale.US, h24, minute)
                // Navigation happens only when the model invokes this lambda, not when the button
                // is pressed.
                model.finishOnboarding(name, gender, dob, tob, birthPlace, phone) {
                    // Clearing the whole back stack (splash has already left it) means Back from
                    // "main" does not return to onboarding.
                    controller.navigate("main") { popUpTo(0) }
                }
            }
        }
    }
}

/**
 * Shows a circular emoji button with a label under it. Selection turns the fill, border and label
 * saffron, and tapping the circle reports the choice through onClick.
 */
@Composable
private fun GenderChip(label: String, emoji: String, selected: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(CircleShape)
                .background(if (selected) saffron else Color.White)
                .border(1.dp, if (selected) saffron else line, CircleShape)
                .clickable { onClick() },
            contentAlignment = Alignment.Center
        ) { Text(emoji, fontSize = 28.sp) }
        Spacer(Modifier.height(6.dp))
        Text(label, color = if (selected) saffron else muted, fontSize = 13.sp)
    }
}

/**
 * A fixed-height number wheel (NumberPicker). [items] are the displayed
 * labels by index; [selected] is the 0-based index.
 */
@Composable
fun WheelPicker(items: List<String>, selected: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    // The factory builds the picker once. The update block runs on recomposition with the latest
    // items and selected, resets the range only when the item count differs, and sets the value
    // only when it differs from the picker's.
    AndroidView(
        modifier = modifier.height(150.dp),
        factory = { ctx ->
            NumberPicker(ctx).apply {
                minValue = 0
                // coerceAtLeast(0) keeps an empty list from producing a maximum of -1.
                maxValue = (items.size - 1).coerceAtLeast(0)
                // Scrolling stops at both ends, so Dec never rolls over to Jan and the first year
                // never follows the last. It is set after the range, which turns wrapping back on
                // in older Android versions.
                wrapSelectorWheel = false
                // Labels replace the numbers, so the picker shows items[value] while reporting
                // plain indexes.
                displayedValues = items.toTypedArray()
                // Clamped so a stale index, such as a day beyond the new month's length, still
                // selects a valid entry.
                value = selected.coerceIn(0, items.size - 1)
                // Reports the index only; each caller maps it back, for example hour = it + 1.
                setOnValueChangedListener { _, _, newVal -> onSelect(newVal) }
            }
        },
        update = { np ->
            val max = (items.size - 1).coerceAtLeast(0)
            if (np.maxValue != max) {
                // The labels are cleared before the range changes and set again after, so the
                // picker is never paired with old labels and a new range, such as 28 day labels
                // against 0..30 when February becomes March.
                np.displayedValues = null
                np.minValue = 0
                np.maxValue = max
                // Set again after the new range for the same reason as in the factory.
                np.wrapSelectorWheel = false
                np.displayedValues = items.toTypedArray()
            }
            val cur = selected.coerceIn(0, max)
            if (np.value != cur) np.value = cur
        }
    )
}
