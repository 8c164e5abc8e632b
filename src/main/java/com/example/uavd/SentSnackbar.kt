/*
 * Shows a snackbar message and suspends until the snackbar is dismissed.
 */
package com.example.uavd

import androidx.compose.material3.SnackbarHostState

suspend fun showSentSnackbar(state: SnackbarHostState, message: String) {
    state.showSnackbar(message)
}
