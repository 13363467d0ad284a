/*
 * Builds request addresses for the animation API, adds them to one shared Volley queue, and
 * reports results through Volley listeners. The list request stores its parsed result in the
 * public animations and annee fields and then calls the listener with null, so callers read those
 * fields after their listener fires. The single-animation and counter requests pass their results
 * straight to the listener and leave those fields alone.
 */
package com.valsazo.force_t.forcet.model

import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Log
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Fetcher(context: Context) {
	/**
	 * A system property can replace the base address, and every endpoint path is appended to it.
	 */
	private val ENDPOINT = System.getProperty("forcet.api", "https://www.force-t.fr/api/")

	/**
	 * Created on first use with the application context, so the queue does not hold an activity.
	 */
	private val requestQueue: RequestQueue by lazy {
		Volley.newRequestQueue(context.applicationContext)
	}

	companion object {
		@Volatile
		private var INSTANCE: Fetcher? = null

		fun getInstance(context: Context): Fetcher =
				INSTANCE ?: synchronized(this) {
					INSTANCE ?: Fetcher(context).also { INSTANCE = it }
				}
	}

	/**
	 * Replaced on each successful loadWithFilters and kept between calls.
	 */
	var animations = emptyArray<Animation>()
	var annee: Int? = null

	/**
	 * Requests the full list with no query parameters.
	 */
	fun load(listener: Response.Listener<Void>, errorListener: Response.ErrorListener) {
		loadWithFilters(null, null, false, null,
				null, null, null, null,
				listener, errorListener
		)
	}

	fun loadWithFilters(date: Date?, dateFin: Date?, upcoming: Boolean, types: String?,
	                    departement: String?, ville: Int?, location: Location?, radius: Int?,
	                    listener: Response.Listener<Void>, errorListener: Response.ErrorListener) {
		val builder = Uri.parse(ENDPOINT + "animations.php").buildUpon()
		// With both dates, a day-only range is sent. A date alone is sent with its time, and
		// dateFin alone is ignored.
		if ((date != null) && (dateFin != null)) {
			val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE)
			builder.appendQueryParameter("date", dateFormatter.format(date))
			builder.appendQueryParameter("dateFin",
					dateFormatter.format(dateFin))
		} else if (date != null) {
			val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE)
			builder.appendQueryParameter("date", dateFormatter.format(date))
		}
		// The flag is sent with an empty value, since only its presence is passed.
		if (upcoming)
			builder.appendQueryParameter("upcoming", "")
		if (types != null)
			builder.appendQueryParameter("types", types)
		if (departement != null)
			builder.appendQueryParameter("departement", departement)
		if (ville != null)
			builder.appendQueryParameter("ville",
					ville.toString())
		// Coordinates are sent only with a location, and radius is dropped without one.
		if (location != null) {
			builder.appendQueryParameter("lat", location.latitude.toString())
			builder.appendQueryParameter("lng", location.longitude.toString())
			if (radius != null)
				builder.appendQueryParameter("rayon", radius.toString())
		}
		val url = builder.build().toString()
		Log.i("REQUEST", url)

		val gsonRequest = GsonRequest(
				url,
				JSONResult::class.java,
				null,
				{
					// The fields are set before the listener runs, so the callback already sees
					// the new data.
					annee = it.annee
					animations = it.animations
					listener.onResponse(null)
				},
				errorListener
		)

		requestQueue.add(gsonRequest)
	}

	fun loadAnimation(id: Int, listener: Response.Listener<Animation>,
	                  errorListener: Response.ErrorListener) {
		val builder = Uri.parse(ENDPOINT + "animation.php").buildUpon()
		builder.appendQueryParameter("id", id.toString())
		val url = builder.build().toString()
		Log.i("REQUEST", url)

		val gsonRequest = GsonRequest(
				url,
				Animation::class.java,
				null,
				listener,
				errorListener
		)

		requestQueue.add(gsonRequest)
	}

	fun getCompteur(listener: Response.Listener<String>, errorListener: Response.ErrorListener) {
		val url = System.getProperty("forcet.counter",
				"https://compteur.force-t.fr/php/Read_Compteur.php?device=ANDROID")
		Log.i("REQUEST", url)

		val request = object: StringRequest(Method.GET, url,
				{
					// The reply must start with the eight-character "chiffre=" prefix, which is
					// stripped.
					if (it.startsWith("chiffre=")) {
						val tmp = it.substring(8, it.length)
						// A J- or H- countdown such as "J-3" is returned as is. Otherwise the
						// value is parsed as an integer and formatted as French euros with no
						// decimals, so "chiffre=123456" gives about "123 456 €".
						val regex = Regex("[JH]-[0-9]+", RegexOption.IGNORE_CASE)
						val jours = regex.find(tmp)
						val formatter = NumberFormat.getCurrencyInstance(Locale.FRANCE)
						formatter.maximumFractionDigits = 0
						listener.onResponse(if ((jours == null) || (tmp == null)) formatter.format(tmp.toInt()) else tmp)
					} else {
						errorListener.onErrorResponse(VolleyError("Invalid data"))
					}
				},
				errorListener) { }

		requestQueue.add(request)
	}
}
