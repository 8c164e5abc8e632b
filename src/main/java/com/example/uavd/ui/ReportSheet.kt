package com.example.uavd.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.example.uavd.R

/**
 * RowScope receivers fit button content slots, so these labels are read from their text.
 */
private val reportSheetLambda1: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.start_drawing)) }

private val reportSheetLambda2: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.set_alarm)) }

private val reportSheetLambda3: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.position_prompt_grant)) }

/**
 * Icon-only content, so it needs its own spoken description, unlike the text labels above.
 */
private val reportSheetLambda4: @Composable (() -> Unit) = {
                Icon(painterResource(R.drawable.ic_close), stringResource(R.string.sheet_close))
            }
