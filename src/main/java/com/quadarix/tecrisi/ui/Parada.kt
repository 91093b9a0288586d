package com.quadarix.tecrisi.ui

/**
 * Every field has a default, so a stop can exist without coordinates.
 */
private data class Parada(val cliente: String = "",
                          val direccion: String = "",
                          val lat: Double? = null,
                          val lng: Double? = null,
                          val notas: String = "")
