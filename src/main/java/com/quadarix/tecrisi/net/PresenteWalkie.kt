package com.quadarix.tecrisi.net

/** Una persona presente en el walkie, con su dispositivo y si está hablando. */
data class PresenteWalkie(
    val usuarioId: Int,
    val nombre: String,
    val dispositivo: String,
    val hablando: Boolean,
)
