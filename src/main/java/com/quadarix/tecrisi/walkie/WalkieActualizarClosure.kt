/*
 * Suspending callback that starts Walkie.escuchar with the application context derived from the
 * given context.
 */
package com.quadarix.tecrisi.walkie

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class WalkieActualizarClosure(private val c: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The application context outlives any Activity or Service context passed in as c.
        val app = c.applicationContext
        Walkie.escuchar(app)
    }
}
