/*
 * Styles the main activity's system bars edge-to-edge when run as a suspend callback, choosing
 * dark or light bar colors from TemaApp.oscuro.
 */
package com.quadarix.tecrisi

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

import com.quadarix.tecrisi.ui.TemaApp

import kotlinx.coroutines.CoroutineScope

internal class BarrasSegunTema(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is read on every call, so running this again after a theme change restyles the
        // bars; the scope argument is not used.
        if (TemaApp.oscuro) {
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.dark(0xFF0B1020.toInt()),
                navigationBarStyle = SystemBarStyle.dark(0xFF141B2D.toInt()),
            )
        } else {
            activity.enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.light(0xFFF3F5F9.toInt(), 0xFF0B1020.toInt()),
                navigationBarStyle = SystemBarStyle.light(0xFFFFFFFF.toInt(), 0xFF0B1020.toInt()),
            )
        }
    }
}
