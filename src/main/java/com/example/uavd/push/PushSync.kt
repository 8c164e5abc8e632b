package com.example.uavd.push

import android.content.Context
import com.example.uavd.Config
import com.example.uavd.data.Api
import com.example.uavd.data.AuthStore
import com.example.uavd.data.PostResult
import com.example.uavd.data.SettingsStore
import com.example.uavd.data.SubscriptionDto
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Pushes the current push settings and FCM token to the backend as a subscription.
 *
 * On 401 a new auth token is registered, stored, and the PUT is retried once.
 */
object PushSync {

    /** Returns true iff the subscription was established. */
    suspend fun sync(context: Context): Boolean {
        // Without saved push settings there is nothing to subscribe, so no request is made.
        val push = SettingsStore(context).loadPush() ?: return false
        val fcm = fcmToken() ?: return false
        val api = Api(Config.PUSH_API_URL)
        val auth = AuthStore(context)
        val dto = SubscriptionDto(push.cityName, push.lat, push.lon, push.scope, fcm)

        // Only one retry: a second 401 after re-registering returns false.
        return when (api.putSubscription(dto, auth.token())) {
            PostResult.OK -> true
            PostResult.FAILED -> false
            PostResult.UNAUTHORIZED -> {
                val fresh = api.register() ?: return false
                // The fresh token is stored before the retry, so later calls use it even if the
                // retry fails.
                auth.setToken(fresh)
                api.putSubscription(dto, fresh) == PostResult.OK
            }
        }
    }

    /**
     * Unlike sync, a 401 here is not retried.
     */
    suspend fun unsubscribe(context: Context): Boolean {
        val api = Api(Config.PUSH_API_URL)
        return api.deleteSubscription(AuthStore(context).token()) == PostResult.OK
    }

    /** The current FCM token, or null if Firebase failed to provide one. */
    private suspend fun fcmToken(): String? =
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }
}
