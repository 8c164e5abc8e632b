package com.example.uavd.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level, so the "auth" file has one DataStore per process.
 */
internal val Context.authDataStore by preferencesDataStore(name = "auth")
