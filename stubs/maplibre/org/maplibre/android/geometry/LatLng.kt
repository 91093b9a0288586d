// Suplente de MapLibre (org.maplibre.android.geometry): un punto en el mapa. El SDK de verdad necesita su
// biblioteca nativa de Android, que Robolectric no carga.
package org.maplibre.android.geometry

/**
 * No readable latitude/longitude, unlike MapLibre.
 */
class LatLng(private val latitude: Double, private val longitude: Double)
