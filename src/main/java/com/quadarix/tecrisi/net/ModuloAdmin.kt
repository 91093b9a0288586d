package com.quadarix.tecrisi.net

/** Un módulo de administración, con su grupo, título y ruta. */
data class ModuloAdmin(val grupo: String, val titulo: String, val ruta: String)
