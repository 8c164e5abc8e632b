package com.example.uavd.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * This delegate gives one shared DataStore per process; open "report_settings" through no other
 * DataStore.
 */
private val Context.reportDataStore: DataStore<Preferences> by preferencesDataStore(name = "report_settings")
