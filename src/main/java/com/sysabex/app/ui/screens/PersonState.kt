package com.sysabex.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
