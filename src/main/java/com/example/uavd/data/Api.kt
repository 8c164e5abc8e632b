/*
 * Wraps blocking OkHttp calls against one base URL and turns every outcome into a null or a
 * PostResult instead of throwing. The GET for version info and the unauthenticated register call
 * decode JSON replies through AppJson. The token-bearing writes build a request with a Bearer
 * header and hand it to send, which maps the reply status to a result. Network IOExceptions are
 * caught per call, so callers only need to branch on the returned value.
 */
package com.example.uavd.data

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Synchronous HTTP client that tolerates failures. Call it from a background thread.
 */
class Api(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Shared content type for the three calls that send a JSON body.
     */
    private val jsonMedia = "application/json".toMediaType()

    fun latestVersion(): VersionInfo? {
        val req = Request.Builder()
            .url("$baseUrl/version.json")
            .get()
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                // A non-2xx status, an absent body or JSON that fails to decode all yield null,
                // just as a network error does.
                if (!resp.isSuccessful || body == null) null
                else runCatching { AppJson.decodeFromString(VersionInfo.serializer(), body) }.getOrNull()
            }
        } catch (e: IOException) {
            null
        }
    }

    /** POST /register WITHOUT auth; returns the new token or null. */
    fun register(): String? {
        val req = Request.Builder()
            .url("$baseUrl/register")
            .post(ByteArray(0).toRequestBody(null))
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string()
                if (!resp.isSuccessful || body == null) null
                else runCatching { AppJson.decodeFromString(RegisterResponse.serializer(), body).token }
                    .getOrNull()?.takeIf { it.isNotEmpty() }
            }
        } catch (e: IOException) {
            null
        }
    }

    fun postObservation(o: ObservationDto, token: String?): PostResult {
        // A null or empty token returns FAILED without any network call, which callers cannot tell
        // apart from a server-side failure.
        if (token.isNullOrEmpty()) return PostResult.FAILED
        val body = AppJson.encodeToString(ObservationDto.serializer(), o).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url("$baseUrl/observations")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        return send(req)
    }

    /** POST /v1/alarms. */
    fun postAlarm(a: AlarmReportDto, token: String?): PostResult {
        if (token.isNullOrEmpty()) return PostResult.FAILED
        val body = AppJson.encodeToString(AlarmReportDto.serializer(), a).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url("$baseUrl/v1/alarms")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        return send(req)
    }

    /** PUT /v1/subscription (upsert of the subscription). */
    fun putSubscription(sub: SubscriptionDto, token: String?): PostResult {
        if (token.isNullOrEmpty()) return PostResult.FAILED
        val body = AppJson.encodeToString(SubscriptionDto.serializer(), sub).toRequestBody(jsonMedia)
        val req = Request.Builder()
            .url("$baseUrl/v1/subscription")
            .header("Authorization", "Bearer $token")
            .put(body)
            .build()
        return send(req)
    }

    /** DELETE /v1/subscription. */
    fun deleteSubscription(token: String?): PostResult {
        // Unlike the other writes, DELETE carries no body.
        if (token.isNullOrEmpty()) return PostResult.FAILED
        val req = Request.Builder()
            .url("$baseUrl/v1/subscription")
            .header("Authorization", "Bearer $token")
            .delete()
            .build()
        return send(req)
    }

    /**
     * Only 401 gets its own result; for example, 403 or 500 both become FAILED, and `use` closes
     * the response on every path.
     */
    private fun send(req: Request): PostResult = try {
        client.newCall(req).execute().use { resp ->
            when {
                resp.isSuccessful -> PostResult.OK
                resp.code == 401 -> PostResult.UNAUTHORIZED
                else -> PostResult.FAILED
            }
        }
    } catch (e: IOException) {
        PostResult.FAILED
    }
}
