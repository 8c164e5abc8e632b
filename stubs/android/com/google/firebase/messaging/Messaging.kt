// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written for this project:
// push needs Google Play services, so a run hands messages to the service itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** A push message; the app reads only its data payload. */
class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    final override fun onBind(intent: Intent?): IBinder? = null
}

class FirebaseMessaging private constructor() {
    /** This install's registration token: made once per process and kept. */
    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val installToken: String by lazy { UUID.randomUUID().toString() }
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
