package com.example.uavd.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.uavd.R

/**
 * Kept in a top-level val so the lambda is built once at class load, not on each recomposition of
 * the sheet.
 */
private val alertDetailSheetLambda1: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = stringResource(R.string.alert_share),
            modifier = Modifier.size(20.dp),
        )
    }
