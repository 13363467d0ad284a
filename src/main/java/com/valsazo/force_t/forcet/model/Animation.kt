/*
 * Holds one animation as parsed from the API, and is Serializable so it can travel in an Intent
 * extra.
 */
package com.valsazo.force_t.forcet.model

import java.io.Serializable

class Animation(
		val id: Int,
		val type: AnimationType,
		val nom: String,
		val description: String,
		val orgaNom: String?,
		val orgaTel: String?,
		val orgaEmail: String?,
		val photo: String?,
		val url: String?,
		val commune: String,
		val codePostal: String,
		val partenaire: Partenaire?,
		val horaires: Array<Horaire>
): Serializable {
	/**
	 * Computed on each read by appending id to a fixed web address, so id 42 gives an address
	 * ending in /42.
	 */
	val link: String
		get() = "https://animations.telethon.fr/$id"
}
