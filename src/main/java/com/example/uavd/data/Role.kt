/*
 * Roles and their permissions: TRACK can alarm and track, ALARM can only alarm, and VIEWER can do
 * neither.
 */
package com.example.uavd.data

/** Роль участника. */
enum class Role {
    VIEWER, ALARM, TRACK;
}

fun Role.canAlarm(): Boolean = this == Role.ALARM || this == Role.TRACK
fun Role.canTrack(): Boolean = this == Role.TRACK
