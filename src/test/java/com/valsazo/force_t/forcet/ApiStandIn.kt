package com.valsazo.force_t.forcet

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts stubs/api_server.py once per test JVM, on a free port and a copy of its data that tests
 * may edit, and points the app's API and counter settings at it.
 */
object ApiStandIn {
    private val dataFile: File = File.createTempFile("api-data", ".json").apply {
        deleteOnExit()
        writeText(File("stubs/api-data.json").readText())
    }
    val url: String

    init {
        val process = ProcessBuilder("python3", "stubs/api_server.py", "0", dataFile.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ') + "/"
        System.setProperty("forcet.api", url + "api/")
        System.setProperty("forcet.counter", url + "php/Read_Compteur.php?device=ANDROID")
    }

    /** Runs block while the stand-in serves its data as edit changes it (as text). */
    fun <T> withData(edit: (String) -> String, block: () -> T): T {
        val data = dataFile.readText()
        try {
            dataFile.writeText(edit(data))
            return block()
        } finally {
            dataFile.writeText(data)
        }
    }

    /** Starts MainActivity, with intent if there is one, against the stand-in. */
    fun startMain(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The list screen's rows, once the first have come. */
    fun loadedList(activity: MainActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitUntil { list.childCount > 0 })
        return list
    }

    /** Opens the bottom navigation's screen id. */
    fun navigate(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main looper, where Volley delivers, until condition holds; false after 10 s. The
     * clock moves on with it, for the delayed messages of Picasso's dispatcher.
     */
    fun waitUntil(condition: () -> Boolean): Boolean {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
