package com.quadarix.tecrisi.walkie

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/** Tonos cortos del walkie. Un tono o una vibración que fallan no detienen al walkie. */
object Tonos {
    /**
     * Created on the first tone, inside runCatching, so a constructor failure is swallowed too.
     * Volume is 80 on the 0–100 scale, on the music stream.
     */
    private val generador by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }

    private fun tono(tipo: Int, ms: Int) { runCatching { generador.startTone(tipo, ms) } }

    private fun vibrar(c: Context, ms: Long) {
        runCatching {
            // Without a vibrator service the call is skipped.
            c.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /** Al empezar a hablar. */
    fun chirrido(c: Context) {
        tono(ToneGenerator.TONE_PROP_BEEP, 120)
        vibrar(c, 40)
    }

    /** Al soltar: "cambio". */
    fun roger() = tono(ToneGenerator.TONE_PROP_ACK, 150)

    /** Alerta de peligro, enviada o recibida. */
    fun alerta(c: Context) {
        tono(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1500)
        vibrar(c, 1000)
    }
}
