/*
 * Suspending callback that plays Tonos.chirrido with the given context, throwing
 * NullPointerException when it is null.
 */
package com.quadarix.tecrisi.walkie

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class WalkieApretarClosure2(private val app: Context?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Tonos.chirrido(app!!)
    }
}
