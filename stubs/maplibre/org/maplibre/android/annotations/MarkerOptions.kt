// Suplente de MapLibre (org.maplibre.android.annotations): un marcador que el mapa suplente guarda sin
// dibujarlo. El SDK de verdad necesita su biblioteca nativa de Android, que Robolectric no carga.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

/**
 * Stored values are unreadable, unlike MapLibre.
 */
class MarkerOptions {
    private var posicion: LatLng? = null
    private var titulo: String? = null

    fun position(position: LatLng): MarkerOptions = apply { posicion = position }

    fun title(title: String): MarkerOptions = apply { titulo = title }
}

/** Un marcador puesto en el mapa. */
class Marker internal constructor(private val opciones: MarkerOptions)
