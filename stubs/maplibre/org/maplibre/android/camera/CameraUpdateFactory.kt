// Suplente de MapLibre (org.maplibre.android.camera): un movimiento de cámara que el mapa suplente solo
// guarda. El SDK de verdad necesita su biblioteca nativa de Android, que Robolectric no carga.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Un movimiento de la cámara. */
interface CameraUpdate

object CameraUpdateFactory {
    private class Hacia(val destino: LatLng, val zoom: Double) : CameraUpdate

    /** Centra la cámara en [latLng] con el acercamiento [zoom]. */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = Hacia(latLng, zoom)
}
