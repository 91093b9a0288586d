package com.quadarix.tecrisi

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Toast de las pruebas (sombra de Robolectric, puesta para todas en robolectric.properties): la regla de
 * Compose corre las corrutinas de las pantallas en su despachador de prueba, que tras una llamada al servidor
 * las retoma en el hilo de E/S; ahí un Toast real no se puede crear (en el teléfono vuelven al hilo
 * principal). Este se crea desde cualquier hilo y queda anotado como los de Robolectric (ShadowToast).
 */
@Implements(Toast::class)
class AvisoDePrueba : ShadowToast() {
    /**
     * The empty constructor replaces the real one, which needs a Looper on the calling thread, so
     * a Toast can be built from the I/O thread.
     */
    @Implementation protected fun __constructor__(context: Context, looper: Looper?) {}
}
