/*
 * Holds one walkie channel message; esAlerta is true only when tipo equals alerta exactly.
 */
package com.quadarix.tecrisi.net

/** Un mensaje del canal walkie. */
data class NotaWalkie(
    val id: Int,
    val tipo: String,
    val remitente: String,
    val usuarioId: Int?,
    val dispositivo: String?,
    val canalNombre: String,
    val duracionMs: Long,
) {
    val esAlerta: Boolean get() = tipo == "alerta"
}
