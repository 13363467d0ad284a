/*
 * TypeActivity shows nine checkbox rows, each bound to the FilterType<n> preference, and a tous
 * menu item that checks every row. Unchecking every box leaves the last one still checked. A
 * recycled row shows the stored value of whatever position it is bound to.
 */
package com.valsazo.force_t.forcet.ui.filter

import android.os.Looper
import android.widget.CheckBox
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.valsazo.force_t.forcet.R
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
class TypeActivityTest {
    @Test
    fun nineTypesTheLastCheckedStaysAndTousChecksAll() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(TypeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun boxes(): List<CheckBox> {
            shadowOf(Looper.getMainLooper()).idle()
            // A tall layout gives every row a view; otherwise only the rows that fit on screen
            // would be children.
            list.layout(0, 0, 1000, 5000) // room for all nine rows
            return (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
        }
        assertEquals(9, boxes().size)
        // Boxes are unchecked from 0 to 8; when box 8 is the only one left, its uncheck is
        // refused, so FilterType8 stays true.
        boxes().forEach { it.isChecked = false }
        assertEquals(listOf(8), boxes().indices.filter { boxes()[it].isChecked })
        assertEquals(List(8) { false } + true, (0..8).map { preferences.getBoolean("FilterType$it", true) })

        shadowOf(activity).clickMenuItem(R.id.tous)
        assertTrue(boxes().all { it.isChecked })
        assertTrue((0..8).all { preferences.getBoolean("FilterType$it", false) })
    }

    @Test
    fun aRecycledRowKeepsTheStoredTypes() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        preferences.edit().apply { (0..7).forEach { putBoolean("FilterType$it", false) } }.apply()
        val list = Robolectric.buildActivity(TypeActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as TypeAdapter
        val row = adapter.onCreateViewHolder(list, 0)
        // The same holder is bound to checked row 8 and then to row 0, which is stored false; it
        // must show unchecked and write nothing back to preferences.
        adapter.onBindViewHolder(row, 8)
        adapter.onBindViewHolder(row, 0)
        assertFalse((row.itemView as CheckBox).isChecked)
        assertEquals(List(8) { false } + true, (0..8).map { preferences.getBoolean("FilterType$it", true) })
    }
}
