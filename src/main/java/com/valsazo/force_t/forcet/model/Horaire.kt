/*
 * A serializable record of one dated, geolocated entry: address, postal code, coordinates, and
 * start and end dates.
 */
package com.valsazo.force_t.forcet.model

import android.location.Location
import java.io.Serializable
import java.util.Date

class Horaire(
    val id: Int,
    val adresse: String,
    val commune: String,
    val codePostal: String,
    val latitude: Double,
    val longitude: Double,
    val dateDebut: Date,
    val dateFin: Date
) : Serializable {

    fun getLocation(): Location {
        // The provider name is only a label; the Location carries just this record's latitude and
        // longitude.
        val loc = Location("dummyprovider")
        loc.latitude = latitude
        loc.longitude = longitude
        return loc
    }
}
