package com.quadarix.tecrisi.net

/**
 * Declared fields only, with no parsing or defaults in this type.
 */
data class Parada(val id: Int, val orden: Int, val cliente: String,
                  val direccion: String, val estado: String)
