/*
 * Shows the push-permission message as a snackbar, suspending until the snackbar is dismissed.
 */
package com.example.uavd

import androidx.compose.material3.SnackbarHostState

private suspend fun NotificationPermissionResult(
    snackbarHostState: SnackbarHostState,
    pushPermMessage: String,
) {
    snackbarHostState.showSnackbar(pushPermMessage)
}
