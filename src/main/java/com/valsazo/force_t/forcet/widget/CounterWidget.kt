/*
 * Draws a counter value into a bitmap and pushes it to every home-screen widget instance being
 * updated. onUpdate hands each widget id to updateAppWidget, which asks the Fetcher singleton for
 * the counter through two callbacks. On success the returned string is rendered; on error "ERREUR"
 * is rendered. Both paths set the same text as the content description and then publish the
 * RemoteViews. getTextBitmap sizes the image from the provider's minimum dimensions and paints
 * centred text on a white, shadowed rounded card.
 */
package com.valsazo.force_t.forcet.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Fetcher

/**
 * Home-screen widget showing the counter as an image drawn by getTextBitmap.
 */
class CounterWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Each id gets its own RemoteViews and its own counter request.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}

fun updateAppWidget(context: Context,
                    appWidgetManager: AppWidgetManager,
                    appWidgetId: Int) {
    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.counter_widget)

    // The first lambda handles success and the second handles error. The widget is only published
    // from inside them, so its display stays as it was until one of them runs.
    Fetcher.getInstance(context).getCompteur(
            { compteur ->
                val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                views.setImageViewBitmap(
                        R.id.widgetImageView,
                        getTextBitmap(context, appWidgetInfo, compteur)
                )
                views.setContentDescription(
                        R.id.widgetImageView,
                        compteur
                )
                appWidgetManager.updateAppWidget(appWidgetId, views)
            },
            { _ ->
                val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                views.setImageViewBitmap(
                        R.id.widgetImageView,
                        getTextBitmap(context, appWidgetInfo, "ERREUR")
                )
                views.setContentDescription(
                        R.id.widgetImageView,
                        "ERREUR"
                )
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
    )
}

fun getTextBitmap(context: Context, appWidgetInfo: AppWidgetProviderInfo, text: String) : Bitmap {
    //Define bitmap size
    val bmWidth = appWidgetInfo.minWidth
    val bmHeight = appWidgetInfo.minHeight

    // ARGB_8888 keeps alpha, so the corners outside the rounded card stay transparent.
    val bm = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(bm)
    val p = Paint()
    p.apply {
        isAntiAlias = true
        isSubpixelText = true
        typeface = Typeface.createFromAsset(context.assets, "fonts/DS-DIGI.ttf")
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.violetTelethon)
        // 45 dp is converted to pixels with the display density; for example, density 2 gives 90
        // px.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                45f, context.resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }

    val bp = Paint()
    bp.apply {
        color = Color.WHITE
        setShadowLayer(10f, 0f, 0f, Color.argb(80, 0, 0, 0))
    }
    // The card is inset 5 px on the left and top and 10 px on the right and bottom, which leaves
    // room for the 10 px shadow blur.
    canvas.drawRoundRect(
            RectF(5f, 5f, bmWidth - 10f, bmHeight - 10f), 10f, 10f, bp)
    // The baseline sits 35 px below the vertical centre; for example, a height of 110 gives y =
    // 90. x is the horizontal centre because textAlign is CENTER.
    canvas.drawText(text, bmWidth / 2f, (bmHeight + 70f) / 2f, p)

    return bm
}
