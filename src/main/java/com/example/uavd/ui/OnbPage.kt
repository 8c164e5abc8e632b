package com.example.uavd.ui

import com.example.uavd.data.Role

/** Страница онбординга. */
internal data class OnbPage(
    val image: Int,
    val title: Int,
    val body: Int,
    val role: Role?,
)
