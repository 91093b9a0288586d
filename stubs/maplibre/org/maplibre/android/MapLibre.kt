// Suplente de MapLibre (org.maplibre.android), el mapa de la flota en vivo. El SDK de verdad necesita su
// biblioteca nativa de Android (libmaplibre.so), que Robolectric no carga; este suplente no dibuja nada:
// solo tiene los miembros que llama la app y guarda lo que se le pide, para que la pantalla corra.
package org.maplibre.android

import android.content.Context

/** Arranque del SDK: la app lo pide antes de crear un MapView. */
class MapLibre private constructor(private val contexto: Context) {
    companion object {
        private var instancia: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instancia ?: MapLibre(context.applicationContext).also { instancia = it }
    }
}
