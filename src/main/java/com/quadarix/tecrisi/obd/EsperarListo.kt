package com.quadarix.tecrisi.obd

import kotlinx.coroutines.channels.Channel

/** Espera a que la suscripción a notificaciones quede lista (true) o falle (false). */
internal suspend fun esperarListo(listo: Channel<Boolean>): Boolean =
    listo.receive()
