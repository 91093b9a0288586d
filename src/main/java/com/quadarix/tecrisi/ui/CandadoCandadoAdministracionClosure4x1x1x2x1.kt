/*
 * Wraps a call to pedir as a no-argument function, holding the context, the autenticadores value
 * and the two state holders passed to it.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** Petición de autenticación del candado de administración. */
internal class CandadoCandadoAdministracionClosure4x1x1x2x1(
    private val context: Context,
    private val autenticadores: Int,
    private val abierto: MutableState<Boolean>,
    private val mensaje: MutableState<String?>,
) : () -> Unit {
    /**
     * Each invocation passes the same captured abierto and mensaje holders to pedir.
     */
    override fun invoke() = pedir(context, autenticadores, abierto, mensaje)
}
