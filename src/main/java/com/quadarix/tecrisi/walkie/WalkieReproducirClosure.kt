/*
 * Plays each note of Walkie.cola in turn and clears Walkie.sonando once the queue reports empty.
 */
package com.quadarix.tecrisi.walkie

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class WalkieReproducirClosure(private val c: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (nota in Walkie.cola) {
            // A failing note is skipped, so the remaining notes still play.
            runCatching { Walkie.tocar(c, nota) }
            // Checked after every note, not once after the loop.
            if (Walkie.cola.isEmpty) Walkie.sonando = null
        }
    }
}
