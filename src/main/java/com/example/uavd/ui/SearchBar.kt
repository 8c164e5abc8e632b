package com.example.uavd.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.example.uavd.R

/**
 * The clear icon has no text beside it, so its description is what screen readers announce.
 */
private val searchBarLambda1: @Composable (() -> Unit) = {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = stringResource(R.string.cd_search_clear),
                        )
                    }
