/*
 * Loads the departments and their communes from a bundled JSON asset with Gson, and finds a
 * department by its number. One instance is shared for the whole process. The asset is parsed only
 * once, on the first read of departements, and later reads reuse that list.
 */
package com.valsazo.force_t.forcet.model

import android.content.res.AssetManager
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class Departements(private val assets: AssetManager) {
	val departements: List<Departement> by lazy {
		val gson = Gson()
		// If the asset cannot be opened, the error is printed and null is used, and the !! below
		// then throws.
		val inputStream: InputStream? = try {
			assets.open("dpt-communes.json")
		} catch (e: IOException) {
			e.printStackTrace()
			null
		}
		// use closes the reader, and with it the asset stream, once parsing finishes.
		val departements = BufferedReader(InputStreamReader(inputStream!!)).use {
			gson.fromJson(it, Array<Departement>::class.java).asList()
		}
		return@lazy departements
	}

	fun departementWithNumero(numero: String): Departement? {
		for (departement in departements)
			if (numero == departement.numero)
				return departement
		return null
	}

	companion object {
		@Volatile
		private var INSTANCE: Departements? = null

		/**
		 * Uses double-checked locking, so the AssetManager passed on the first call is the one
		 * kept.
		 */
		fun getInstance(assets: AssetManager): Departements =
				INSTANCE ?: synchronized(this) {
					INSTANCE ?: Departements(assets).also { INSTANCE = it }
				}
	}
}
