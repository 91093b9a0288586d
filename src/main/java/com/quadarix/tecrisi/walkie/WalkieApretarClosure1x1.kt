/*
 * Suspending callback that passes the context to Walkie.soltar; a null app throws
 * NullPointerException.
 */
package com.quadarix.tecrisi.walkie

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class WalkieApretarClosure1x1(private val app: Context?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Walkie.soltar(app!!)
    }
}
