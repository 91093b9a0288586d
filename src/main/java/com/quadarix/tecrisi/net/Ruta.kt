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
    /**
     * Only exact matches count; any other estado is neither in progress nor completed.
     */
    val enCurso get() = estado == "in_progress"
    val terminada get() = estado == "completed"
}
