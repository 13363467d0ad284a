/*
 * Robolectric tests that start MainActivity against ApiStandIn's server and drive it as a user
 * would. One test walks the bottom navigation and waits for each screen's action bar title. The
 * others hand the activity a VIEW intent whose path ends in an event id, then check whether
 * AnimationActivity is started with that event. Everything runs on the main looper, which
 * waitUntil advances while Volley's answers arrive.
 */
package com.valsazo.force_t.forcet

import android.content.Intent
import android.net.Uri
import com.valsazo.force_t.forcet.model.Animation
import com.valsazo.force_t.forcet.ui.list.AnimationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomNavigationReachesEachScreen() {
        val activity = ApiStandIn.startMain()
        // The list and the map add the year to their label once the events are loaded.
        for ((id, label) in listOf(R.id.navigation_map to "Animations", R.id.navigation_counter to "Compteur",
                R.id.navigation_about to "À propos", R.id.navigation_list to "Animations")) {
            ApiStandIn.navigate(activity, id)
            assertTrue(ApiStandIn.waitUntil { activity.actionBarTitle.startsWith(label) })
        }
    }

    private fun openLink(id: String): MainActivity {
        return ApiStandIn.startMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://animations.example/$id")))
    }

    private fun assertNoEventOpened(activity: MainActivity) {
        // generateSequence stops at the first null, so this drains every start recorded so far,
        // and none of them may target AnimationActivity.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }
        assertTrue(started.none { it.component?.className == AnimationActivity::class.java.name })
    }

    @Test
    fun linkEndingInAnIdOpensThatEvent() {
        val activity = openLink("4")
        // Peeking leaves the intent queued, so the next line can still take it and read its
        // Animation extra.
        assertTrue(ApiStandIn.waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == AnimationActivity::class.java.name })
        val animation = shadowOf(activity).nextStartedActivity.getSerializableExtra(AnimationActivity.EXTRA_ANIMATION) as Animation
        assertEquals("Super loto", animation.nom)
    }

    @Test
    fun linkToAnUnknownEventOpensNothing() {
        val activity = openLink("99")
        // Waiting for a log under the ERROR tag lets the lookup finish before the test asserts
        // that nothing was opened.
        assertTrue(ApiStandIn.waitUntil { ShadowLog.getLogsForTag("ERROR").isNotEmpty() })
        assertNoEventOpened(activity)
    }

    @Test
    fun linkNotEndingInANumberOpensNothing() {
        val activity = openLink("programme")
        assertNoEventOpened(activity)
    }
}
