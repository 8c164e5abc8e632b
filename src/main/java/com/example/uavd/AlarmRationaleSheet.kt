/*
 * Shows the alarm rationale sheet. Confirming closes the sheet, selects the ALARM role, then
 * either opens the alarm or asks for a position. When the mode is not CITY and the mode permission
 * is granted, a coroutine first acquires a fix and then checks the model's pin. Otherwise the
 * choice is made at once from the pin state passed in.
 */
package com.example.uavd

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.uavd.data.Role
import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider
import com.example.uavd.location.PositionMode
import com.example.uavd.location.PositionPin
import com.example.uavd.ui.RationaleSheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.AlarmRationaleSheet(
    alarmRationaleOpen: MutableState<Boolean>,
    vm: MainViewModel,
    positionMode: State<PositionMode>,
    context: Context,
    modePermission: String,
    scope: CoroutineScope,
    loc: LocationProvider,
    alarmOpen: MutableState<Boolean>,
    positionPromptFor: MutableState<String?>,
    pin: State<PositionPin?>,
    fix: MutableState<Fix?>,
    focusSelf: MutableState<Boolean>,
) {
    // The lambda is rebuilt when any listed key changes. fix and focusSelf are not keys, so the
    // lambda keeps the instances it captured when it was last built.
    val onConfirm: () -> Unit = remember(alarmRationaleOpen, vm, positionMode, context, modePermission, scope, loc, alarmOpen, positionPromptFor, pin) {
        {
            alarmRationaleOpen.value = false
            vm.chooseRole(Role.ALARM)
            if (positionMode.value != PositionMode.CITY && hasPermission(context, modePermission)) {
                scope.launch {
                    acquireFix(vm, loc, fix)
                    // This branch reads vm.pin after the fix attempt rather than the pin
                    // parameter, which is the same check alarmAcquireRoutine makes.
                    if (vm.pin.value != null) { alarmOpen.value = true; requestFocusSelf(vm, focusSelf) }
                    else { positionPromptFor.value = "alarm" }
                }
            } else {
                // Without a live fix, use the saved pin or ask for a position.
                if (pin.value != null) { alarmOpen.value = true; requestFocusSelf(vm, focusSelf) }
                else { positionPromptFor.value = "alarm" }
            }
        }
    }
    // Dismissing only closes the sheet, so the role stays as it was.
    val onDismiss = remember(alarmRationaleOpen) { { alarmRationaleOpen.value = false } }
    RationaleSheet(
        titleRes = R.string.alarm_sheet_title,
        bodyRes = R.string.alarm_privacy,
        actionRes = R.string.alarm_enable,
        onAction = onConfirm,
        onClose = onDismiss,
        modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp),
    )
}
