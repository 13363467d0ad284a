/*
 * Holds one department and its communes, and finds a commune by INSEE code.
 */
package com.valsazo.force_t.forcet.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Departement(
		val nom: String,
		val numero: String,
		@SerializedName("villes")
		val communes: List<Commune>
): Serializable {
	/**
	 * Does a linear scan and returns the first match, or null if none matches.
	 */
	fun communeWithCode(code: Int): Commune? {
		for (commune in communes)
			if (code == commune.codeINSEE)
				return commune
		return null
	}
}
