package com.quadarix.tecrisi.ui

// Estado compartido del candado de la app.
internal object EstadoCandado {
    var fueraDesde = 0L          // momento en que salió de la app (0 = dentro)
    var abiertoHasta = 0L        // gracia activa hasta este instante
    /**
     * 5 × 60 000 = 300 000 ms, five minutes of grace.
     */
    const val GRACIA_MS = 5L * 60_000
}
