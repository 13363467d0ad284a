/*
 * AnimationActivity is the detail screen of one event. openRow taps a row of MainActivity's list,
 * takes the started intent from the shadow and builds the detail activity from it, since
 * Robolectric records starts instead of launching them. The tests check the shown fields and the
 * hiding of absent ones. They also check the share chooser and the two actions in a schedule row's
 * popup menu, map navigation and a calendar insert.
 */
package com.valsazo.force_t.forcet.ui.list

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.R
import com.squareup.picasso.PicassoProvider
import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AnimationActivityTest {
    /** Taps the list's row at index and opens the detail screen that it asks for. */
    private fun openRow(index: Int): AnimationActivity {
        // The host creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val main = ApiStandIn.startMain()
        val list = ApiStandIn.loadedList(main)
        list.getChildAt(index).performClick()
        return Robolectric.buildActivity(AnimationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun AnimationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun tappingARowShowsThatEventInFull() {
        val detail = openRow(0)
        assertEquals("Concert de la chorale", detail.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("En partenariat avec Lions Club de Lille", detail.text(R.id.partenaire))
        assertEquals("La chorale chante pour la recherche.", detail.text(R.id.description))
        assertEquals("https://chorale.example.org", detail.text(R.id.url))
        assertEquals("Chorale du Vieux-Lille", detail.text(R.id.orgaName))
        assertEquals("03 20 00 00 00", detail.text(R.id.orgaTel))
        assertEquals("chorale@example.org", detail.text(R.id.orgaEmail))
        // The first event has a single schedule row.
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val image = detail.findViewById<ImageView>(R.id.image)
        // Picasso loads the image off the main thread; waitUntil runs the looper and the clock
        // until the drawable no longer comes from default_image.
        assertTrue(ApiStandIn.waitUntil { image.drawable?.let { shadowOf(it).createdFromResId != R.drawable.default_image } == true })
    }

    @Test
    fun absentFieldsAreHidden() {
        val detail = openRow(1)
        for (id in listOf(R.id.partenaire, R.id.url, R.id.orga, R.id.orgaName, R.id.orgaTel, R.id.orgaEmail))
            assertEquals(View.GONE, detail.findViewById<View>(id).visibility)
        // With no image to load, the view keeps default_image, so no wait is needed.
        assertEquals(R.drawable.default_image, shadowOf(detail.findViewById<ImageView>(R.id.image).drawable).createdFromResId)
    }

    @Test
    fun shareSendsTheEventLinkWithItsNameThroughAChooser() {
        val detail = openRow(0)
        shadowOf(detail).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the event's link property, and the chooser wraps the send intent
        // under EXTRA_INTENT.
        assertEquals(detail.animation.link, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Concert de la chorale", send.getStringExtra(Intent.EXTRA_TITLE))
    }

    /** Opens the schedule menu of the first event's first schedule and picks the action. */
    private fun scheduleAction(action: Int): Intent {
        val detail = openRow(0)
        val schedules = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Clicking the row's more button shows a PopupMenu; its listener is then called with the
        // chosen item, as a tap would call it.
        schedules.getChildAt(0).findViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(action))
        // The intent started by the chosen action is read back from the shadow.
        return shadowOf(detail).nextStartedActivity
    }

    @Test
    fun routeOpensNavigationToTheScheduleInTheMapsApp() {
        val route = scheduleAction(R.id.action_start_route)
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The navigation URI carries the schedule's latitude and longitude, and the package pins
        // the intent to that maps app.
        assertEquals("google.navigation:q=50.6372,3.0633", route.data.toString())
        assertEquals("com.google.android.apps.maps", route.`package`)
    }

    @Test
    fun calendarInsertsTheScheduleAsAnEvent() {
        val insert = scheduleAction(R.id.action_add_to_calendar)
        // Expected times are parsed in the JVM's default time zone and compared as epoch
        // milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE)
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.data)
        assertEquals(format.parse("2026-12-05 20:00:00")!!.time, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(format.parse("2026-12-05 23:00:00")!!.time, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Concert de la chorale", insert.getStringExtra(CalendarContract.Events.TITLE))
        // The description is only checked to start with a link.
        assertTrue(insert.getStringExtra(CalendarContract.Events.DESCRIPTION)!!.startsWith("https://"))
        assertEquals("Place du Théâtre, 59000 Lille", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // The time zone is set explicitly on the event rather than left to the device.
        assertEquals("Europe/Paris", insert.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE))
    }
}
