package com.sysabex.app.fcm

import android.content.Context
import com.sysabex.app.data.ApiClient
import com.sysabex.app.data.DeviceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Push messaging: tells the backend which FCM token reaches this device. */
object GuruMessagingService {
    /** Posts [token] with this device's id to api/fcm-token; a failure is dropped (best-effort). */
    fun registerToken(context: Context, token: String) {
        val device = DeviceId.get(context)
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { ApiClient.api.registerFcm(mapOf("token" to token, "device" to device)) }
        }
    }
}
