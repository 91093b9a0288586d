/*
 * Push-to-talk press handler. Each press calls Walkie.apretar, and talking runs while the finger
 * stays down. If apretar returns false, a microphone permission request is launched instead.
 */
package com.quadarix.tecrisi.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quadarix.tecrisi.walkie.Walkie

// Botón PTT: mantener pulsado para hablar.
internal class WalkieScreenWalkieScreenClosure2x1x2x1(
    private val c: Context,
    private val pedirMicro: ManagedActivityResultLauncher<String, Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onPress = {
            if (Walkie.apretar(c)) {
                // tryAwaitRelease suspends until the finger lifts or the gesture is cancelled. In
                // both cases soltar runs next.
                tryAwaitRelease()
                Walkie.soltar(c)
            } else {
                // After a grant nothing starts on its own, so the user must press again.
                pedirMicro.launch(Manifest.permission.RECORD_AUDIO)
            }
        })
    }
}
