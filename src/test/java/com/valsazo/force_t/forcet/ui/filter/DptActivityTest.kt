/*
 * Exercises DptActivity in its two modes. Without an extra it lists the departements from the
 * app's assets behind a search field; with a Departement under EXTRA_DPT it lists that
 * departement's communes. A pick is written to the default shared preferences, FilterDepartement
 * as the number string or FilterCity as an int, and the activity then finishes. The clear menu
 * item drops the choice. Rows are read from the views the RecyclerView has laid out, not from its
 * adapter.
 */
package com.valsazo.force_t.forcet.ui.filter

import android.content.Intent
import android.os.Looper
import android.widget.RadioButton
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Commune
import com.valsazo.force_t.forcet.model.Departement
import com.valsazo.force_t.forcet.model.Departements
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DptActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    private fun open(intent: Intent = Intent(app, DptActivity::class.java)): DptActivity =
        Robolectric.buildActivity(DptActivity::class.java, intent).setup().get()

    private fun DptActivity.rows(): List<RadioButton> {
        // Idling first lets pending adapter and filter updates reach the layout before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.radioButton) }
    }

    private fun DptActivity.search(query: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val item = findViewById<ActionMenuItemView>(R.id.action_search).itemData
        // The search item is expanded before its SearchView takes a query; submit false checks
        // filtering on text change alone.
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, false)
    }

    @Test
    fun departementsComeInOrderFilterAsOneTypesAndPickingOneStoresIt() {
        val activity = open()
        assertEquals(listOf("Ain (01)", "Aisne (02)", "Allier (03)"), activity.rows().take(3).map { it.text.toString() })
        activity.search("97")
        assertEquals(5, activity.rows().size)
        activity.search("nor")
        // The lower-case query still finds Nord, so case is ignored.
        assertEquals(listOf("Nord (59)"), activity.rows().map { it.text.toString() })
        activity.rows()[0].performClick()
        assertEquals("59", preferences.getString("FilterDepartement", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDepartementListsItsCommunesAndPickingOneStoresIt() {
        val nord = Departements.getInstance(app.assets).departementWithNumero("59")
        val activity = open(Intent(app, DptActivity::class.java).putExtra(DptActivity.EXTRA_DPT, nord))
        val rows = activity.rows()
        assertEquals(listOf("Lille (59000)", "Roubaix (59100)", "Tourcoing (59200)"), rows.map { it.text.toString() })
        rows[1].performClick()
        // The stored city is not the postcode shown in the label: the Roubaix row shows 59100 but
        // stores 59512.
        assertEquals(59512, preferences.getInt("FilterCity", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun communesComeInNameOrderAndParisArrondissementsByPostcode() {
        val communes = listOf(Commune("Réalmont", 81120, 81222), Commune("Parisot", 81310, 81201),
            Commune("Albi", 81000, 81004), Commune("Paris 10e", 75010, 75110), Commune("Paris 2e", 75002, 75102))
        val activity = open(Intent(app, DptActivity::class.java).putExtra(DptActivity.EXTRA_DPT, Departement("Tarn", "81", communes)))
        // Paris 2e comes before Paris 10e, an order plain text sorting would reverse, so
        // arrondissements sort by postcode (75002 before 75010). Parisot still follows them by
        // name.
        assertEquals(listOf("Albi", "Paris 2e", "Paris 10e", "Parisot", "Réalmont"), activity.rows().map { it.text.split(" (")[0] })
    }

    @Test
    fun clearForgetsTheChoice() {
        preferences.edit().putString("FilterDepartement", "59").putInt("FilterCity", 59512).apply()
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.action_clear)
        assertFalse(preferences.contains("FilterDepartement"))
        // FilterCity reads 0 even with -1 as the default, so clear writes 0 for the city rather
        // than removing it, while the departement key is removed.
        assertEquals(0, preferences.getInt("FilterCity", -1))
        assertTrue(activity.isFinishing)
    }
}
