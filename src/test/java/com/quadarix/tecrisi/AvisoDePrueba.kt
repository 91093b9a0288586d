package com.quadarix.tecrisi

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Toast de la prueba: la regla de Compose corre las corrutinas de la pantalla en su despachador de prueba,
 * que las retoma en el hilo de E/S tras `Api.pedir`; ahí un Toast real no se puede crear (en el teléfono
 * vuelven al hilo principal). Este se crea desde cualquier hilo y no muestra nada.
 * Se usa con `@Config(shadows = [AvisoDePrueba::class])`.
 */
@Implements(Toast::class)
class AvisoDePrueba {
    @Implementation fun __constructor__(context: Context, looper: Looper?) {}
    @Implementation fun show() {}
}
