/*
 * Drives the list screen of MainActivity against ApiStandIn's server. It covers rows under a title
 * with the year, pull to refresh, the error dialog when the list can't be fetched, and search. It
 * also covers the near-me filter: its distance label, a missing fix, a late permission grant and
 * the location listener. Location comes from the shadow LocationManager's last known GPS fix, set
 * by grantLocation together with the permission and the near-me preferences.
 */
package com.valsazo.force_t.forcet.ui.list

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nom).text.toString() }

    /**
     * A missing dialog gives the string "null", so checks on it fail instead of throwing.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun grantLocation(fix: Location?) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A null fix leaves no last known location, which is what the near-me error path needs.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        preferences.edit().putBoolean("FilterNearMe", true).putInt("FilterRadius", 20).apply()
    }

    @Test
    fun listShowsEachEventUnderTheYearAndPullReloads() {
        val activity = ApiStandIn.startMain()
        val list = ApiStandIn.loadedList(activity)
        assertEquals("Animations 2026", activity.actionBarTitle)
        val row = list.getChildAt(0)
        assertEquals("Concert de la chorale", row.findViewById<TextView>(R.id.nom).text.toString())
        assertEquals("Lille", row.findViewById<TextView>(R.id.ville).text.toString())
        assertEquals(R.drawable.ic_music_note, shadowOf(row.findViewById<ImageView>(R.id.image).drawable).createdFromResId)

        ApiStandIn.withData({ it.replace("Concert de la chorale", "Concert reporté") }) {
            // The refresh listener is read from the private field and called directly, as a pull
            // gesture would call it; withData keeps the renamed event only inside this block.
            val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            assertTrue(ApiStandIn.waitUntil { "Concert reporté" in names(list) })
        }
    }

    @Test
    fun serverThatDoesNotAnswerBringsTheErrorDialog() {
        // The data file is emptied while the app starts, and the dialog's message is read after
        // the data is restored.
        ApiStandIn.withData({ "" }) {
            ApiStandIn.startMain()
            assertTrue(ApiStandIn.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        }
        assertTrue(dialogMessage().startsWith("Impossible de récupérer la liste"))
    }

    @Test
    fun searchKeepsMatchingNamesAndCollapsingBringsAllBack() {
        val activity = ApiStandIn.startMain()
        val list = ApiStandIn.loadedList(activity)
        val search = activity.findViewById<ActionMenuItemView>(R.id.action_search).itemData
        search.expandActionView()
        (search.actionView as SearchView).setQuery("LOTO", false)
        // The upper-case query still finds Super loto, so case is ignored.
        assertTrue(ApiStandIn.waitUntil { list.childCount == 1 })
        assertEquals(listOf("Super loto"), names(list))

        search.collapseActionView()
        // Collapsing the search brings back all five events.
        assertTrue(ApiStandIn.waitUntil { list.adapter!!.itemCount == 5 })
    }

    @Test
    fun nearMeKeepsEventsWithinTheRadiusAndShowsDistances() {
        grantLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.6292; longitude = 3.0573 })
        val list = ApiStandIn.loadedList(ApiStandIn.startMain())
        // With radius 20 only two of the five events stay, and the nearest shows its distance in
        // whole metres.
        assertEquals(listOf("Concert de la chorale", "Repas dansant"), names(list))
        assertEquals("986 m", list.getChildAt(0).findViewById<TextView>(R.id.distance).text.toString())
    }

    @Test
    fun nearMeWithoutFixBringsTheErrorAndSwitchesItOff() {
        grantLocation(null)
        ApiStandIn.startMain()
        // There is no wait here: the dialog is already showing once startup ends, and near-me has
        // already been switched off in preferences.
        assertTrue(dialogMessage().startsWith("Impossible de récupérer votre localisation"))
        assertFalse(preferences.getBoolean("FilterNearMe", true))
    }

    @Test
    fun grantingTheAskedLocationReloadsWithTheFix() {
        val activity = ApiStandIn.startMain()
        val list = ApiStandIn.loadedList(activity)
        // Without the permission, startup asks for it; the test grants it afterwards and replays
        // the answer by hand, because Robolectric does not reply.
        val request = shadowOf(activity).lastRequestedPermission
        grantLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.6292; longitude = 3.0573 })
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ApiStandIn.waitUntil { names(list) == listOf("Concert de la chorale", "Repas dansant") })
    }

    @Test
    fun aRecreatedListListensForLocationOnce() {
        grantLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.6292; longitude = 3.0573 })
        val activity = ApiStandIn.startMain()
        ApiStandIn.navigate(activity, R.id.navigation_map)
        ApiStandIn.navigate(activity, R.id.navigation_list)
        // After list, map and list again, exactly one GPS request is registered, so the listener
        // is not added twice.
        assertEquals(1, shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }
}
