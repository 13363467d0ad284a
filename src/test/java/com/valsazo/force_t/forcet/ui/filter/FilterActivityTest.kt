/*
 * FilterActivity writes each filter to the default shared preferences as soon as its widget
 * changes, so these tests read outcomes straight from preferences with no save step. They cover
 * the near-me radius, the place buttons, the now and upcoming switches, the date pickers with
 * their start-before-end rule, the types label, clearing, and leaving without a place. One test
 * goes through MainActivity to show that the list reloads with the stored filters when the filter
 * screen returns.
 */
package com.valsazo.force_t.forcet.ui.filter

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Departement
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FilterActivityTest {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun open(): FilterActivity = Robolectric.buildActivity(FilterActivity::class.java).setup().get()

    private fun FilterActivity.button(id: Int) = findViewById<Button>(id)

    private fun FilterActivity.switch(id: Int) = findViewById<SwitchCompat>(id)

    /** Opens the date picker of button, sets the date and confirms it as one would. */
    private fun FilterActivity.pick(button: Int, tag: String, year: Int, month: Int, day: Int) {
        findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker lives in a DialogFragment that is added under the tag only once the main
        // looper runs, hence the idle after the click.
        val dialog = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as DatePickerDialog
        // Months count from zero here, so the 11 passed by the tests is stored as month 12, and
        // days are stored without a leading zero.
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listButtonOpensFiltersAndTheListReloadsWithThemOnReturn() {
        // Granted beforehand: a pending permission request would take the filters' result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = ApiStandIn.startMain()
        val list = ApiStandIn.loadedList(main)
        assertEquals(5, list.adapter!!.itemCount)
        main.findViewById<View>(R.id.fab).performClick()
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(FilterActivity::class.java.name, opened.component!!.className)

        preferences.edit().putString("FilterDepartement", "59").apply()
        // The result is canceled and carries no data, yet the list reloads, reads departement 59
        // from preferences and drops from five events to two.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null)
        assertTrue(ApiStandIn.waitUntil { list.adapter!!.itemCount == 2 })
    }

    @Test
    fun nearMeEnablesTheRadiusInsteadOfThePlaceAndTheRadiusIsSaved() {
        val filters = open()
        val slider = filters.findViewById<DiscreteSeekBar>(R.id.slider)
        assertFalse(slider.isEnabled)
        filters.switch(R.id.nearSwitch).isChecked = true
        assertTrue(slider.isEnabled)
        assertFalse(filters.button(R.id.departementButton).isEnabled)
        assertFalse(filters.button(R.id.cityButton).isEnabled)
        // The switch state is saved at once, with no confirm step.
        assertTrue(preferences.getBoolean("FilterNearMe", false))
        slider.progress = 35
        assertEquals(35, preferences.getInt("FilterRadius", 0))
    }

    @Test
    fun cityButtonShowsOnceADepartementIsStoredAndOpensItsCommunes() {
        // With no stored departement the city button is gone; once 59 and 59512 are stored, the
        // buttons read Nord and Roubaix.
        assertEquals(View.GONE, open().button(R.id.cityButton).visibility)
        preferences.edit().putString("FilterDepartement", "59").putInt("FilterCity", 59512).apply()
        val filters = open()
        assertEquals("Nord", filters.button(R.id.departementButton).text.toString())
        assertEquals("Roubaix", filters.button(R.id.cityButton).text.toString())
        filters.button(R.id.cityButton).performClick()
        val opened = shadowOf(filters).nextStartedActivity
        assertEquals(DptActivity::class.java.name, opened.component!!.className)
        // The city button opens DptActivity on the stored departement, so that a commune can be
        // picked there.
        assertEquals("59", (opened.getSerializableExtra(DptActivity.EXTRA_DPT) as Departement).numero)
    }

    @Test
    fun nowAndUpcomingExcludeEachOtherAndDisableTheDates() {
        val filters = open()
        filters.switch(R.id.nowSwitch).isChecked = true
        assertFalse(filters.button(R.id.dateDebutButton).isEnabled)
        assertFalse(filters.button(R.id.dateFinButton).isEnabled)
        filters.switch(R.id.upcomingSwitch).isChecked = true
        // Checking upcoming unchecks now, both switches are saved, and the date buttons stay
        // disabled under upcoming too.
        assertFalse(filters.switch(R.id.nowSwitch).isChecked)
        assertFalse(preferences.getBoolean("FilterNow", true))
        assertTrue(preferences.getBoolean("FilterUpcoming", false))
        assertFalse(filters.button(R.id.dateDebutButton).isEnabled)
    }

    @Test
    fun datesKeepStartBeforeEndAndALongPressClearsBoth() {
        val filters = open()
        // An end picked while no start is set sets both keys to that day.
        filters.pick(R.id.dateFinButton, "dateFinPicker", 2026, 11, 5)
        assertEquals(listOf("2026-12-5", "2026-12-5"), listOf(preferences.getString("FilterDateDebut", null),
                preferences.getString("FilterDateFin", null)))
        // A start later than the end pushes the end forward to match it.
        filters.pick(R.id.dateDebutButton, "dateDebutPicker", 2026, 11, 20)
        assertEquals("2026-12-20", preferences.getString("FilterDateFin", null))
        // An end earlier than the start pulls the start back to match it.
        filters.pick(R.id.dateFinButton, "dateFinPicker", 2026, 11, 2)
        assertEquals("2026-12-2", preferences.getString("FilterDateDebut", null))

        // A long press on the start button removes both date keys and restores the button's
        // default label.
        filters.button(R.id.dateDebutButton).performLongClick()
        assertFalse(preferences.contains("FilterDateDebut") || preferences.contains("FilterDateFin"))
        assertEquals("Date de début", filters.button(R.id.dateDebutButton).text.toString())
    }

    @Test
    fun anOpenDatePickerIsRebuiltWithTheScreen() {
        val controller = Robolectric.buildActivity(FilterActivity::class.java).setup()
        controller.get().button(R.id.dateFinButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate destroys and rebuilds the activity; the fragment manager restores the picker
        // under its tag and shows its dialog again.
        val picker = controller.recreate().get().supportFragmentManager.findFragmentByTag("dateFinPicker") as DialogFragment
        assertTrue(picker.dialog!!.isShowing)
    }

    @Test
    fun typesButtonReadsTousOrTheCount() {
        assertEquals("Types : tous", open().button(R.id.typeButton).text.toString())
        // Turning one type off replaces tous with a count of 8.
        preferences.edit().putBoolean("FilterType3", false).apply()
        assertEquals("Types : 8", open().button(R.id.typeButton).text.toString())
    }

    @Test
    fun clearRestoresTheDefaults() {
        preferences.edit().putBoolean("FilterNow", true).putString("FilterDepartement", "59")
            .putBoolean("FilterType0", false).putInt("FilterRadius", 50).apply()
        val filters = open()
        shadowOf(filters).clickMenuItem(R.id.action_clear)
        assertFalse(filters.switch(R.id.nowSwitch).isChecked)
        assertEquals(View.GONE, filters.button(R.id.cityButton).visibility)
        assertEquals("Types : tous", filters.button(R.id.typeButton).text.toString())
        // Clearing also resets the radius from the stored 50 back to 20.
        assertEquals(20, preferences.getInt("FilterRadius", 0))
    }

    @Test
    fun leavingWithoutAPlaceAsksFirst() {
        val filters = open()
        filters.onBackPressed()
        // With no departement stored, back shows a dialog instead of finishing; once one is
        // stored, back finishes directly.
        assertFalse(filters.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        preferences.edit().putString("FilterDepartement", "59").apply()
        filters.onBackPressed()
        assertTrue(filters.isFinishing)
    }
}
