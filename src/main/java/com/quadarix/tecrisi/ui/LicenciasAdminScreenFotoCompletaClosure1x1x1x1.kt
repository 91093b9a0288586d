/*
 * Handles pinch and drag on the full photo: each gesture multiplies the shared scale, clamped to
 * 1–6, and moves the shared offset, which resets to zero at 1x.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Foto completa: zoom con pellizco (de 1x a 6x) y desplazamiento; a 1x vuelve al centro. */
internal class LicenciasAdminScreenFotoCompletaClosure1x1x1x1(
    private val escala: MutableFloatState,
    private val desplazamiento: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each event gives the pan since the last event and a relative zoom factor.
        detectTransformGestures { _, pan, zoom, _ ->
            escala.floatValue = (escala.floatValue * zoom).coerceIn(1f, 6f)
            // coerceIn returns exactly 1f when clamped, so 1.2 × 0.5 = 0.6 becomes 1f and the
            // offset snaps back to the centre.
            desplazamiento.value = if (escala.floatValue == 1f) Offset.Zero else desplazamiento.value + pan
        }
    }
}
