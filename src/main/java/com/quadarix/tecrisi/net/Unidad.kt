package com.quadarix.tecrisi.net

/**
 * Only id, placas, marca and modelo are required; every other field may be null.
 */
data class Unidad(
    val id: Int, val placas: String, val marca: String, val modelo: String,
    val anio: String?, val color: String?, val fotoUrl: String?,
    val odometroKm: Double?, val obdAdaptador: String?, val tipo: String?,
    val combustible: String?, val tanqueL: Double?, val rendimientoKmL: Double?,
    val gasolinaPct: Double?
)
