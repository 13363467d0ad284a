/*
 * Lists the animation categories and maps each API label to a constant through Gson. Each constant
 * also has a display label, a one-letter code and a drawable. getEnum finds a constant by its
 * position, so the declaration order is part of how it works and reordering changes its results.
 */
package com.valsazo.force_t.forcet.model

import com.valsazo.force_t.forcet.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class AnimationType: Serializable {
	@SerializedName("Musique/Concert") MUSIQUE,
	@SerializedName("Théâtre") THEATRE,
	@SerializedName("Danse") DANSE,
	@SerializedName("Repas") REPAS,
	@SerializedName("Défi sportif") SPORT,
	@SerializedName("Jeux") JEUX,
	@SerializedName("Loto") LOTO,
	@SerializedName("Vente divers") VENTES,
	@SerializedName("Divers") AUTRE;

	/**
	 * The display labels are not the serialized names, so SPORT shows as Sport here while the API
	 * sends "Défi sportif".
	 */
	override fun toString(): String {
		return when (this) {
			MUSIQUE -> "Musique / Concert"
			THEATRE -> "Théâtre"
			DANSE -> "Danse"
			REPAS -> "Repas"
			SPORT -> "Sport"
			JEUX -> "Jeux"
			LOTO -> "Loto"
			VENTES -> "Ventes"
			AUTRE -> "Autre"
		}
	}

	val short: String
		get() = when (this) {
			MUSIQUE -> "M"
			THEATRE -> "T"
			DANSE -> "D"
			REPAS -> "R"
			SPORT -> "S"
			JEUX -> "J"
			LOTO -> "L"
			VENTES -> "V"
			AUTRE -> "A"
		}

	val image: Int
		get() = when (this) {
			MUSIQUE -> R.drawable.ic_music_note
			THEATRE -> R.drawable.ic_theatre
			DANSE -> R.drawable.ic_danse
			REPAS -> R.drawable.ic_repas
			SPORT -> R.drawable.ic_sport
			JEUX -> R.drawable.ic_jeux
			LOTO -> R.drawable.ic_loto
			VENTES -> R.drawable.ic_ventes
			AUTRE -> R.drawable.bonbon
		}

	companion object {
		/**
		 * Scans the constants for a matching ordinal, so 0 gives MUSIQUE, 2 gives DANSE and any
		 * value outside 0..8 gives null.
		 */
		fun getEnum(value: Int): AnimationType? {
			for (v in values())
				if (value == v.ordinal)
					return v
			return null
		}
	}
}
