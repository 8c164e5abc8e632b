/*
 * Keeps one bearer token in a Preferences DataStore named "auth"; token reads a single snapshot,
 * and setToken overwrites the stored value.
 */
package com.example.uavd.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** Bearer token per installation. */
class AuthStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("bearer_token")

    /**
     * Returns null until setToken has stored a value.
     */
    suspend fun token(): String? =
        context.authDataStore.data.first()[tokenKey]

    suspend fun setToken(token: String) {
        context.authDataStore.edit { it[tokenKey] = token }
    }
}

/**
 * The delegate gives one shared DataStore per process for the "auth" file.
 */
internal val Context.authDataStore by preferencesDataStore(name = "auth")
