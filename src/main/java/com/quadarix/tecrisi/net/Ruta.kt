package com.quadarix.tecrisi.net

data class Ruta(
    val id: Int,
    val nombre: String,
    val estado: String,
    val distanciaKm: Double,
    val paradas: List<Parada>,
    /** Modo de la ruta; por defecto "operativa". */
    val modo: String = "operativa",
) {
    /** Cuenta como "en curso" si su estado lo indica o si se usa en un modo distinto del operativo. */
    val enCurso get() = estado == "in_progress" || modo != "operativa"
    val terminada get() = estado == "completed"
}
