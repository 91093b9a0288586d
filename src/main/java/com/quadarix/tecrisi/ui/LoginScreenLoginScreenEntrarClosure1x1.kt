/*
 * Runs after a successful login: clears focus, hides the keyboard if one exists, empties the
 * password state, then calls alEntrar.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

/** Login OK → quitar foco, limpiar la clave y entrar. */
internal class LoginScreenLoginScreenEntrarClosure1x1(
    private val foco: FocusManager,
    private val teclado: SoftwareKeyboardController?,
    private val alEntrar: () -> Unit,
    private val clave: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The password is emptied before alEntrar, so it is not left in state.
        foco.clearFocus(); teclado?.hide(); clave.value = ""; alEntrar()
    }
}
