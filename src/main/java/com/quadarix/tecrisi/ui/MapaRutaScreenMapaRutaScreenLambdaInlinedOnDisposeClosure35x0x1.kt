package com.quadarix.tecrisi.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

/** Al salir, detiene y destruye el WebView del mapa. */
class MapaRutaScreenMapaRutaScreenLambdaInlinedOnDisposeClosure35x0x1(
    private val vista: WebView
) : DisposableEffectResult {
    override fun dispose() {
        // Loading is stopped before destroy, and the view must not be used after this.
        vista.stopLoading(); vista.destroy()
    }
}
