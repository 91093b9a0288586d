package com.quadarix.tecrisi.net

/**
 * bloquea is carried with the level and text.
 */
data class Alerta(
    val nivel: String,
    val texto: String,
    val bloquea: Boolean,
)
