/*
 * Checks the About screen, reached from MainActivity through the bottom navigation. It covers the
 * version label, the VIEW intents of the rate and site buttons, the email button's chooser, and
 * the toasts shown when no installed app can take the email or rating intent. Started intents are
 * read back from the activity's shadow in the order they were recorded.
 */
package com.valsazo.force_t.forcet.ui.about

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.MainActivity
import com.valsazo.force_t.forcet.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    private fun openAbout(): MainActivity =
        ApiStandIn.startMain().also { ApiStandIn.navigate(it, R.id.navigation_about) }

    /** Clicks the button and returns the intent handed to the host, past the permission request. */
    private fun MainActivity.click(button: Int): Intent {
        findViewById<View>(button).performClick()
        // Draining stops at the first null; if only permission requests were recorded, first
        // throws and the test fails.
        return generateSequence { shadowOf(this).nextStartedActivity }
            .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheStoreAndTheSite() {
        val about = openAbout()
        assertEquals("2.3", about.findViewById<TextView>(R.id.versionTextView).text.toString())
        val rate = about.click(R.id.rateButton)
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.valsazo.force_t.forcet", rate.data.toString())
        assertEquals("https://animations.example", about.click(R.id.siteButton).data.toString())
    }

    @Test
    fun emailOpensAChooserOverAMailtoWithItsSubject() {
        val chooser = openAbout().click(R.id.emailButton)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent travels inside the chooser under EXTRA_INTENT, so its mailto data and
        // subject are checked there.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto", email.data!!.scheme)
        assertEquals("Application Android Animations Téléthon", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun emailOrRatingWithNoAppToTakeItShowsAToast() {
        val about = openAbout()
        // From here the shadow application resolves only intents that a registered activity
        // handles, so both clicks take the no-app branch and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        about.findViewById<View>(R.id.emailButton).performClick()
        assertEquals("Aucun client email installé.", ShadowToast.getTextOfLatestToast())
        about.findViewById<View>(R.id.rateButton).performClick()
        assertEquals("Aucune boutique d'applications installée.", ShadowToast.getTextOfLatestToast())
    }
}
