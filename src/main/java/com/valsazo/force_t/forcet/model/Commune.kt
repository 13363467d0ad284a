/*
 * Holds one commune parsed from JSON and formats its postal code for display.
 */
package com.valsazo.force_t.forcet.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Commune(
		val nom: String,
		@SerializedName("code_postal")
		private val codePostal: Int,
		@SerializedName("code_insee")
		val codeINSEE: Int): Serializable {
	/**
	 * Adds one leading zero to codes below 10000, so 1000 becomes "01000" and 75001 stays "75001".
	 */
	fun getCodePostal(): String {
		return if (codePostal < 10000) "0$codePostal" else codePostal.toString()
	}
}
