/*
 * Drives CounterWidget under Robolectric the way a launcher host would. It reads minWidth and
 * minHeight from the widget's provider XML and registers widget id 7 with that info on the shadow
 * AppWidgetManager. It then broadcasts an update for that id and polls until the widget's
 * ImageView holds a drawable. The tests check that the counter is drawn as a bitmap at the
 * provider's minimum size, with the amount as its content description, and that an empty server
 * response gives ERREUR.
 */
package com.valsazo.force_t.forcet.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CounterWidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Does the host's part: reads the provider info's size, binds a widget, asks for its update. */
    private fun updatedWidgetImage(): Pair<ImageView, AppWidgetProviderInfo> {
        ApiStandIn.url
        val parser = app.resources.getXml(R.xml.counter_widget_info)
        // The parser starts before the first tag, so it is moved forward to the root element;
        // obtainStyledAttributes then reads that element's attributes.
        while (parser.name != "appwidget-provider") parser.next()
        val size = app.obtainStyledAttributes(parser, intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(app, CounterWidget::class.java)
            // getDimensionPixelSize turns the dp value into pixels for the test display, giving 0
            // if the attribute is missing.
            minWidth = size.getDimensionPixelSize(0, 0)
            minHeight = size.getDimensionPixelSize(1, 0)
        }
        size.recycle()
        val host = shadowOf(AppWidgetManager.getInstance(app))
        // The id 7 must match the one in the broadcast and in every getViewFor call.
        host.putWidgetInfo(7, info)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // The provider may fill the view later, so this polls for a drawable instead of reading
        // the view once.
        assertTrue(ApiStandIn.waitUntil { host.getViewFor(7)?.findViewById<ImageView>(R.id.widgetImageView)?.drawable != null })
        return host.getViewFor(7).findViewById<ImageView>(R.id.widgetImageView) to info
    }

    @Test
    fun widgetDrawsTheCounterAtTheProviderSize() {
        val (image, info) = updatedWidgetImage()
        // French formatting may place a narrow no-break space (U+202F) or a no-break space
        // (U+00A0) between digit groups and before the euro sign. Both become plain spaces, so
        // 1234567 compares as "1 234 567 €" whichever is used.
        assertEquals("1 234 567 €", image.contentDescription.toString().replace('\u202f', ' ').replace('\u00a0', ' '))
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(listOf(info.minWidth, info.minHeight), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun serverFailureDrawsErreur() {
        // By the test name, a data block returning an empty string is the server failure case, and
        // the widget then labels its image ERREUR.
        assertEquals("ERREUR", ApiStandIn.withData({ "" }) { updatedWidgetImage().first.contentDescription })
    }
}
