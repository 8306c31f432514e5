// Stand-in for Firebase Cloud Messaging's client: a real token comes only from Google's push
// servers through Play services, which can't be reached here. It holds the one member the app
// calls: a random token, the same for as long as the app runs, handed out as a finished Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val issued = UUID.randomUUID().toString()

    val token: Task<String> get() = Tasks.forResult(issued)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic fun getInstance(): FirebaseMessaging = shared
    }
}
