/*
 * Shows the first-launch walkthrough as a horizontal pager over the fixed ONB_PAGES list, with a
 * row of page dots and buttons underneath that either move to the next page or report a chosen
 * Role through onChoose. Each page entry holds an icon, a title and body string resource, and an
 * optional role. That role decides whether a choose button appears. The pager's current page is
 * the only state that drives the highlighted dot and the buttons shown, so swiping and the next
 * button stay in step.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import com.example.uavd.data.Role
import kotlinx.coroutines.launch

/**
 * Renders one ONB_PAGES entry by index: the page icon inside a 180 dp circle on primaryContainer,
 * with the title and body centred beneath it. An index outside the list throws, so the page count
 * must match ONB_PAGES.size.
 */
private val onboardingPageContent: @Composable (PagerScope.(Int) -> Unit) = { page ->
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
                Icon(
                    painter = painterResource(p.image),
                    contentDescription = null,
                    modifier = Modifier.size(88.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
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

private val onboardingNextLabel: @Composable (RowScope.() -> Unit) = {
                    Text(stringResource(R.string.onboarding_next))
                }

private val onboardingDoneLabel: @Composable (RowScope.() -> Unit) = {
                    Text(stringResource(R.string.onboarding_done))
                }


/**
 * Page order drives both the pager and the dot count. Index 0 is the intro with no role, so it
 * gets no choose button. Indices 1 to 3 each carry the Role that their choose button reports. The
 * last entry is the page that gets the VIEWER text button in OnboardingPager.
 */
private val ONB_PAGES = listOf(
    // privacy notice
    OnbPage(R.drawable.ic_onb_privacy, R.string.onboarding_title, R.string.onboarding_intro, null),
    OnbPage(R.drawable.ic_onb_viewer, R.string.role_viewer, R.string.role_viewer_desc, Role.VIEWER),
    OnbPage(R.drawable.ic_alarm, R.string.role_alarm, R.string.role_alarm_desc, Role.ALARM),
    OnbPage(R.drawable.ic_onb_track, R.string.role_track, R.string.role_track_desc, Role.TRACK)
)

/**
 * Maps a role to its choose-button label. The when has no else branch, so adding a Role value
 * fails compilation here until it gets a label.
 */
private fun ctaFor(role: Role): Int = when (role) {
    Role.VIEWER -> R.string.role_viewer
    Role.ALARM -> R.string.alarm_enable
    Role.TRACK -> R.string.track_enable
}

/**
 * First-launch onboarding: HorizontalPager turns the pages.
 *  A role page shows the button that chooses that role at the bottom.
 */
@Composable
fun OnboardingPager(onChoose: (Role) -> Unit, modifier: Modifier = Modifier) {
    // The page count is read from ONB_PAGES whenever the pager asks, here 4, which makes last
    // equal 3.
    val pagerState = rememberPagerState(pageCount = { ONB_PAGES.size })
    // A coroutine scope tied to this composition is needed because animateScrollToPage is a
    // suspend call and click handlers are not.
    val scope = rememberCoroutineScope()
    val last = ONB_PAGES.size - 1
    Surface(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp)) {
            // weight(1f) gives the pager all the height left after the dots and buttons, which
            // keeps those pinned to the bottom.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { idx ->
                val p = ONB_PAGES[idx]
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(painterResource(p.image), contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(20.dp))
                    Text(stringResource(p.title), style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(p.body), style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center)
                }
            }
            // page indicator (dots)
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center) {
                // One dot per page. currentPage is observable state, so the larger 10 dp primary
                // dot follows it while the other dots stay 8 dp.
                repeat(ONB_PAGES.size) { i ->
                    val sel = i == pagerState.currentPage
                    Box(Modifier.padding(horizontal = 4.dp).size(if (sel) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (sel) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outlineVariant))
                }
            }
            // Buttons: a role page chooses that role; any page but the last goes to the next one; the last chooses VIEWER
            val role = ONB_PAGES[pagerState.currentPage].role
            // Example: on page 0 the role is null, so only the next button shows. On pages 1 and 2
            // the role button shows above next. On page 3 the TRACK button shows above a text
            // button that reports VIEWER.
            if (role != null) {
                Button(onClick = { onChoose(role) },
                    modifier = Modifier.fillMaxWidth()) { Text(stringResource(ctaFor(role))) }
            }
            if (pagerState.currentPage < last) {
                // currentPage is read when the click runs, so a tap during a swipe advances from
                // whichever page is current at that moment.
                TextButton(onClick = {
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.onboarding_next)) }
            } else {
                // On the last page the secondary button stops paging and reports Role.VIEWER
                // instead.
                TextButton(onClick = { onChoose(Role.VIEWER) },
                    modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.cta_pairing)) }
            }
        }
    }
}
