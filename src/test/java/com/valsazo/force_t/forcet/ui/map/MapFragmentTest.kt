/*
 * Robolectric tests for the map screen. One test checks that it shows a marker for each schedule,
 * fits the camera around them, and opens the event's detail activity when an info window is
 * clicked. The other checks that events without schedules add no marker and leave the camera
 * alone. openMap goes from the nav host to the MapFragment, then to its SupportMapFragment, and
 * waits for the map callback. The GoogleMap used here records its markers, its click listener and
 * its last camera update, so the assertions read them back.
 */
package com.valsazo.force_t.forcet.ui.map

import androidx.navigation.fragment.NavHostFragment
import com.google.gson.Gson
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.MainActivity
import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Animation
import com.valsazo.force_t.forcet.model.Fetcher
import com.valsazo.force_t.forcet.ui.list.AnimationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    /** Opens the map once the list has loaded, and returns it when it is ready. */
    private fun openMap(activity: MainActivity): GoogleMap {
        ApiStandIn.loadedList(activity)
        ApiStandIn.navigate(activity, R.id.navigation_map)
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // primaryNavigationFragment is the fragment the nav host is showing, so this cast fails if
        // navigation did not land on MapFragment.
        val mapFragment = navHost.childFragmentManager.primaryNavigationFragment as MapFragment
        var map: GoogleMap? = null
        (mapFragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        assertTrue(ApiStandIn.waitUntil { map != null })
        return map!!
    }

    @Test
    fun mapShowsAMarkerPerScheduleFitsThemAndOpensTheEvent() {
        val activity = ApiStandIn.startMain()
        val map = openMap(activity)

        val markers = map.markers
        // Six schedules give six markers. Two markers share one title and the snippet Paris, so
        // the same event in the same city still gets one marker per schedule.
        assertEquals(6, markers.size)
        assertEquals(2, markers.count { it.title == "Défi vélo 24 heures" && it.snippet == "Paris" })
        // bounds is the smallest box around all markers. Southwest takes the lowest latitude and
        // longitude, (43.6950, -0.5792), and northeast takes the highest, (50.6942, 7.2650).
        val bounds = map.cameraUpdate.bounds
        assertEquals(listOf(43.6950, -0.5792, 50.6942, 7.2650), listOf(bounds.southwest.latitude,
                bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude))

        // Calls the fragment's registered listener directly, as a tap on the info window would;
        // Robolectric's shadow activity records the activity it starts.
        map.infoWindowClickListener.onInfoWindowClick(markers.first { it.title == "Super loto" })
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(AnimationActivity::class.java.name, opened.component!!.className)
        assertEquals("Super loto", (opened.getSerializableExtra(AnimationActivity.EXTRA_ANIMATION) as Animation).nom)
    }

    @Test
    fun eventsWithoutSchedulesLeaveTheMapEmptyAndUnmoved() {
        val activity = ApiStandIn.startMain()
        ApiStandIn.loadedList(activity)
        // Replaces the animations with a single event whose horaires array is empty, so there is
        // no schedule to place on the map.
        Fetcher.getInstance(activity).animations = arrayOf(Gson().fromJson("""{"nom": "Loto", "horaires": []}""", Animation::class.java))
        val map = openMap(activity)
        assertEquals(0, map.markers.size)
        // Null means animateCamera was never called. The bounds builder throws on zero points, so
        // the test expects the camera step to be skipped.
        assertNull(map.cameraUpdate)
    }
}
