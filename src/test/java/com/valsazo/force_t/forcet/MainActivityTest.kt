package com.valsazo.force_t.forcet

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomNavigationReachesEachScreen() {
        ApiStandIn.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // The list and the map add the year to their label once the events are loaded.
        for ((id, label) in listOf(R.id.navigation_map to "Animations", R.id.navigation_counter to "Compteur",
                R.id.navigation_about to "À propos", R.id.navigation_list to "Animations")) {
            nav.selectedItemId = id
            assertTrue(ApiStandIn.waitUntil { activity.actionBarTitle.startsWith(label) })
        }
    }
}
