package com.example.uavd

import androidx.lifecycle.ViewModelProvider
import com.example.uavd.host.pointConfigAt
import com.example.uavd.stubserver.LocalServer

/**
 * Starts the local stand-in server and points the app at it, as on a fresh install. Robolectric gives
 * each test a new Application and files, but the app's DataStores and the view-model factory's
 * application are kept per process, so they are dropped first.
 */
fun freshServer(): LocalServer {
    listOf("SettingsStoreKt" to "reportDataStore", "AuthStoreKt" to "authDataStore").forEach { (cls, prop) ->
        val delegate = Class.forName("com.example.uavd.data.$cls").getDeclaredField("$prop\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return LocalServer().start().also { pointConfigAt(it) }
}
