package com.example.uavd.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.example.uavd.R

/**
 * The back arrow reuses the sheet_close string as its description.
 */
private val settingsScreenLambda1: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.sheet_close))
                }

/**
 * Chevrons are decorative (null description) and tinted onSurfaceVariant to stay muted. The six
 * chevron lambdas are identical, so a change to one must be repeated in each.
 */
private val settingsScreenLambda2: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val settingsScreenLambda3: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val settingsScreenLambda4: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val settingsScreenLambda5: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val settingsScreenLambda6: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val settingsScreenLambda7: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
