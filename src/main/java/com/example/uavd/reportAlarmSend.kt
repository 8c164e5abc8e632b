/*
 * Passes the alarm report to sendAlarm and returns its Boolean result.
 */
package com.example.uavd

import com.example.uavd.data.AlarmReportDto

suspend fun MainViewModel.reportAlarmSend(
    dto: AlarmReportDto,
): Boolean = sendAlarm(dto)
