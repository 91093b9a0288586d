/*
 * Plain value holding the chofer and administracion access flags and a ModuloAdmin list.
 */
package com.quadarix.tecrisi.net

data class Accesos(
    val chofer: Boolean,
    val administracion: Boolean,
    val modulos: List<ModuloAdmin>,
)
