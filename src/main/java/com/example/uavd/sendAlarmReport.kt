package com.example.uavd

import com.example.uavd.data.AlarmReportDto

/**
 * Hands the alarm report to sendAlarm and returns whatever it reports.
 */
suspend fun MainViewModel.sendAlarmReport(
    dto: AlarmReportDto,
): Boolean = sendAlarm(dto)
