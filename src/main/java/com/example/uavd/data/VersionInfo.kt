package com.example.uavd.data

import kotlinx.serialization.Serializable

/** GET /version.json: the newest published build. */
@Serializable
data class VersionInfo(
    val versionCode: Int,
    val versionName: String = "",
    val url: String = "",
    val notes: String = "",
)
