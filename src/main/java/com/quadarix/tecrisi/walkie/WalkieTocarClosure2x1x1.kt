package com.quadarix.tecrisi.walkie

import android.media.MediaPlayer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Releases the player when playback finishes and resumes the waiting
 * coroutine if it is still active.
 */
internal class WalkieTocarClosure2x1x1(
    private val cont: CancellableContinuation<Unit>,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        player.release()
        // isActive is false once the continuation was cancelled or already resumed, so a late
        // callback never resumes it twice.
        if (cont.isActive) cont.resume(Unit)
    }
}
