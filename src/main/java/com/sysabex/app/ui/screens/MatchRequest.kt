/*
 * Sends both people's birth details, with the saved token and device id, to the match API, raising
 * the loading flag during the call and then setting either an error message or the result.
 */
package com.sysabex.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sysabex.app.data.ApiClient
import com.sysabex.app.data.DeviceId
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.MatchReq
import com.sysabex.app.data.MatchRes
import com.sysabex.app.data.Prefs

internal suspend fun matchRequest(
    vm: GuruViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    boy: PersonState,
    girl: PersonState,
    context: Context,
    result: MutableState<MatchRes?>,
) {
    loading.value = true
    error.value = null
    val r: MatchRes? = try {
        ApiClient.api.match(MatchReq(boy.toBirth(), girl.toBirth(),
                Prefs(context).token, DeviceId.get(context)))
    } catch (_: Throwable) {
        // Any thrown error counts as no response, so it gets the fallback message below; a failed
        // call leaves any earlier result in place.
        null
    }
    loading.value = false
    if (r == null || !r.ok) {
        error.value = r?.error ?: "Could not match right now. Please try again 🙏"
    } else {
        result.value = r
        vm.track("app_match")
    }
}
