/*
 * Checks a fresh first launch: the onboarding pager shows, and stepping through it and enabling
 * alarms closes it. A separately built MainViewModel then reads the ALARM role back from storage,
 * with onboarding no longer needed. The server comes from a field initialiser, so the store reset
 * and the server addresses take effect before the rule launches the activity.
 */
package com.example.uavd

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.uavd.data.Role
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 1: first launch shows the onboarding pager; the chosen role is stored and read back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val server = freshServer()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.shutdown()

    @Test
    fun onboardingStoresTheChosenRole() {
        val title = rule.activity.getString(R.string.onboarding_title)
        rule.onNodeWithText(title).assertExists()
        val next = rule.activity.getString(R.string.onboarding_next)
        rule.onNodeWithText(next).performClick() // privacy page -> viewer page
        rule.onNodeWithText(next).performClick() // viewer page -> alarm page
        rule.onNodeWithText(rule.activity.getString(R.string.alarm_enable)).performClick()
        rule.onNodeWithText(title).assertDoesNotExist()

        // Built apart from the activity, this view model can learn the role only from what was
        // stored; the main looper is idled on each poll while it loads.
        val again = MainViewModel(ApplicationProvider.getApplicationContext())
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); again.role.value == Role.ALARM }
        assertEquals(false, again.needsOnboarding.value)
    }
}
