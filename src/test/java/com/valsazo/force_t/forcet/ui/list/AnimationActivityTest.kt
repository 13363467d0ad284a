package com.valsazo.force_t.forcet.ui.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valsazo.force_t.forcet.ApiStandIn
import com.valsazo.force_t.forcet.MainActivity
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

@RunWith(RobolectricTestRunner::class)
class AnimationActivityTest {
    /** Taps the list's row at index and opens the detail screen that it asks for. */
    private fun openRow(index: Int): AnimationActivity {
        ApiStandIn.url
        // The host creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(ApiStandIn.waitUntil { list.childCount > index })
        list.getChildAt(index).performClick()
        return Robolectric.buildActivity(AnimationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun AnimationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun tappingARowShowsThatEventInFull() {
        val detail = openRow(0)
        assertEquals("Concert de la chorale", detail.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("En partenariat avec Lions Club de Lille", detail.text(R.id.partenaire))
        assertEquals("La chorale chante pour le Téléthon.", detail.text(R.id.description))
        assertEquals("https://chorale.example.org", detail.text(R.id.url))
        assertEquals("Chorale du Vieux-Lille", detail.text(R.id.orgaName))
        assertEquals("03 20 00 00 00", detail.text(R.id.orgaTel))
        assertEquals("chorale@example.org", detail.text(R.id.orgaEmail))
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val image = detail.findViewById<ImageView>(R.id.image)
        assertTrue(ApiStandIn.waitUntil { image.drawable?.let { shadowOf(it).createdFromResId != R.drawable.default_image } == true })
    }

    @Test
    fun absentFieldsAreHidden() {
        val detail = openRow(1)
        for (id in listOf(R.id.partenaire, R.id.url, R.id.orga, R.id.orgaName, R.id.orgaTel, R.id.orgaEmail))
            assertEquals(View.GONE, detail.findViewById<View>(id).visibility)
        assertEquals(R.drawable.default_image, shadowOf(detail.findViewById<ImageView>(R.id.image).drawable).createdFromResId)
    }
}
