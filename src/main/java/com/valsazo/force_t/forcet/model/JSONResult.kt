/*
 * Pairs a year number with an array of Animation records, with no logic.
 */
package com.valsazo.force_t.forcet.model

class JSONResult(
    val annee: Int,
    val animations: Array<Animation>)
