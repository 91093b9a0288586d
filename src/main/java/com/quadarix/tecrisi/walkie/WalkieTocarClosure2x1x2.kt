package com.quadarix.tecrisi.walkie

import android.media.MediaPlayer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Releases the player on a playback error and resumes the waiting
 * coroutine normally, so the caller does not stay suspended.
 */
internal class WalkieTocarClosure2x1x2(
    private val cont: CancellableContinuation<Unit>,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        player.release()
        // Resumes with Unit rather than an exception, so a failed playback ends the wait like a
        // finished one.
        if (cont.isActive) cont.resume(Unit)
        return true // true = error handled, no completion callback follows
    }
}
