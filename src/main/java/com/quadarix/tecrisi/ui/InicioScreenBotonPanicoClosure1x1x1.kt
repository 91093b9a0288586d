package com.quadarix.tecrisi.ui

import android.content.Context
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.quadarix.tecrisi.rastreo.Rastreo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Press gesture for the panic button: runs the countdown while pressed;
 *  releasing before it completes cancels it and resets the bar. */
internal class InicioScreenBotonPanicoClosure1x1x1(
    private val scope: CoroutineScope,
    private val c: Context,
    private val progreso: MutableState<Float>,
    private val enviado: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(gesto: PressGestureScope, offset: Offset) {
        // Countdown of the panic button: 3 s lighting up the bar, then alert.
        val job = scope.launch {
            for (i in 1..30) {
                delay(100)
                // Step i of 30 gives i/30, e.g. step 15 shows 0.5 after 1.5 s.
                progreso.value = i / 30f
            }
            Rastreo.panico(c, "Botón de pánico")
            enviado.value = true
        }
        // Suspends until the finger lifts or the gesture is cancelled; the countdown job keeps
        // running meanwhile.
        gesto.tryAwaitRelease()
        // Cancelling after the alert already fired has no effect, so a full 3 s hold always sends
        // it.
        job.cancel()
        progreso.value = 0f
    }
}
