/*
 * A serializable record with an id, a name and an image string that may be null.
 */
package com.valsazo.force_t.forcet.model

import java.io.Serializable

class Partenaire(
    val id: Int,
    val nom: String,
    val image: String?
) : Serializable
