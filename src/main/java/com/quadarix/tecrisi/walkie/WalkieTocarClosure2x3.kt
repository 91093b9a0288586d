package com.quadarix.tecrisi.walkie

import android.media.MediaPlayer

/**
 * Releases the player when the waiting coroutine is cancelled.
 */
internal class WalkieTocarClosure2x3(
    private val mp: MediaPlayer,
) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        // runCatching keeps a failing release from throwing out of the cancellation handler.
        runCatching { mp.release() }
    }
}
