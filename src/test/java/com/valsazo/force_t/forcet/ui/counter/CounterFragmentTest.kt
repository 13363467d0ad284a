/*
 * Checks the counter screen, which reads the URL in the forcet.counter property and shows the
 * value it gets back. Whole euros appear grouped in French style and a countdown text appears
 * unchanged. A body lacking the expected field brings an error dialog, and the screen's Timer
 * thread ends once the user navigates away.
 */
package com.valsazo.force_t.forcet.ui.counter

import android.widget.TextView
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.MainActivity
import com.valsazo.force_t.forcet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CounterFragmentTest {
    /** The counter screen's text once the stand-in has answered with counter as its value. */
    private fun counterShown(counter: String): String =
        ApiStandIn.withData({ it.replace("\"compteur\": \"1234567\"", "\"compteur\": \"$counter\"") }) {
            // The edit matches the exact text in the stub data; if that text changes, nothing is
            // replaced and every case sees the original value.
            val text = openCounter().findViewById<TextView>(R.id.textView)
            assertTrue(ApiStandIn.waitUntil { text.text.isNotEmpty() })
            text.text.toString()
        }

    private fun openCounter(): MainActivity =
        ApiStandIn.startMain().also { ApiStandIn.navigate(it, R.id.navigation_counter) }

    @Test
    fun counterShowsWholeEurosInFrenchForm() {
        assertEquals("1 234 567 €", counterShown("1234567").replace('\u202f', ' ').replace('\u00a0', ' '))
    }

    @Test
    fun countdownShowsAsItIs() {
        assertEquals("J-12", counterShown("J-12"))
    }

    @Test
    fun bodyWithoutChiffreBringsTheErrorDialog() {
        val counterUrl = System.getProperty("forcet.counter")
        try {
            // The finally block restores the property, because later tests in this JVM read it.
            System.setProperty("forcet.counter", ApiStandIn.url + "api/animation.php?id=1")
            openCounter()
            assertTrue(ApiStandIn.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        } finally {
            System.setProperty("forcet.counter", counterUrl)
        }
    }

    @Test
    fun leavingTheCounterStopsItsTimer() {
        val before = Thread.getAllStackTraces().keys
        val activity = openCounter()
        // Only Timer threads that appeared during startup are counted, so threads left over from
        // other tests are ignored.
        val timers = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Timer-") }
        assertEquals(1, timers.size)
        ApiStandIn.navigate(activity, R.id.navigation_about)
        timers.forEach { it.join(1000) }
        assertTrue(timers.none { it.isAlive })
    }
}
