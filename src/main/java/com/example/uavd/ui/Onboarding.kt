package com.example.uavd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.uavd.R

/**
 * page indexes ONB_PAGES directly, so the pager's page count must not exceed its size or the
 * lookup throws.
 */
private val onboardingLambda1: @Composable (PagerScope.(Int) -> Unit) = { page ->
        val p = ONB_PAGES[page]
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Illustration
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative: null description because the title and body below carry the page's
                // meaning. An 88dp icon centred in the 180dp circle leaves 46dp per side.
                Icon(
                    painter = painterResource(p.image),
                    contentDescription = null,
                    modifier = Modifier.size(88.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            // 32dp separates the illustration from the title; 12dp below keeps title and body
            // grouped.
            Spacer(Modifier.size(32.dp))
            Text(
                text = stringResource(p.title),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.size(12.dp))
            Text(
                text = stringResource(p.body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

/**
 * RowScope receiver fits a button's content slot; this and the next lambda supply the next and
 * done labels.
 */
private val onboardingLambda2: @Composable (RowScope.() -> Unit) = {
                    Text(stringResource(R.string.onboarding_next))
                }

private val onboardingLambda3: @Composable (RowScope.() -> Unit) = {
                    Text(stringResource(R.string.onboarding_done))
                }
