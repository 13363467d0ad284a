package com.valsazo.force_t.forcet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): Robolectric plays the Android host, starts MainActivity against
 * the API stand-in and prints what the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = ApiStandIn.startMain()
        val list = ApiStandIn.loadedList(activity)
        println("[" + activity.actionBarTitle + "]")
        for (i in 0 until list.childCount) println(texts(list.getChildAt(i)).joinToString("  "))
    }

    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
