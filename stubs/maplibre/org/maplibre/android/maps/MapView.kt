// Suplente de MapLibre (org.maplibre.android.maps): el MapView es una View simple, sin mapa ni mosaicos.
// El SDK de verdad necesita su biblioteca nativa de Android, que Robolectric no carga. Tiene solo los
// miembros que llama la app: el ciclo de vida, getMapAsync, el estilo, los marcadores y la cámara.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.view.View
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdate

/** Avisa cuando el mapa de la vista está listo. */
fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    private val mapa = MapLibreMap()
    private var destruida = false

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destruida = true }

    /** Entrega el mapa; una vista ya destruida no lo entrega. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (!destruida) callback.onMapReady(mapa)
    }
}

/** El mapa: guarda su estilo, sus marcadores y a dónde se movió la cámara. */
class MapLibreMap internal constructor() {
    private var estilo: Style.Builder? = null
    private val marcadores = mutableListOf<Marker>()
    private var camara: CameraUpdate? = null

    fun setStyle(builder: Style.Builder) { estilo = builder }

    fun addMarker(markerOptions: MarkerOptions): Marker = Marker(markerOptions).also { marcadores += it }

    fun clear() { marcadores.clear() }

    /**
     * This stub only records the update, unlike MapLibre, where the camera animates to it over
     * time.
     */
    fun animateCamera(update: CameraUpdate) { camara = update }
}

/** Estilo del mapa. */
class Style private constructor() {
    class Builder {
        private var json: String? = null

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }
}
