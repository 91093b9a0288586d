package com.quadarix.tecrisi.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta del tema claro/oscuro, evaluada en vivo desde [TemaApp].
 */
object Paleta {
    // Se evalúa en cada lectura según TemaApp.oscuro.
    private fun porTema(claro: Long, oscuro: Long): Color =
        if (TemaApp.oscuro) Color(oscuro) else Color(claro)

    // Fondos
    val fondo: Color get() = porTema(0xFFF3F5F9, 0xFF0B1020)
    /**
     * Each getter calls porTema on every read, so colors follow a change to TemaApp.oscuro without
     * rebuilding Paleta. Values are ARGB with full alpha: the light variant comes first, then the
     * dark one.
     */
    val superficie: Color get() = porTema(0xFFFFFFFF, 0xFF141B2D)
    val elevada: Color get() = porTema(0xFFEEF1F6, 0xFF1C2540)
    val borde: Color get() = porTema(0xFFE0E5EE, 0xFF27314F)
    // Tercer nivel de superficie: borde neutro de las tarjetas sin acento.
    val superficie3: Color get() = porTema(0xFFD5DBE6, 0xFF313C5E)

    // Texto
    val texto: Color get() = porTema(0xFF101828, 0xFFF2F4FA)
    val tenue: Color get() = porTema(0xFF667085, 0xFF8E98B3)

    // Acentos
    val naranja: Color get() = porTema(0xFFEA6C00, 0xFFFF8A1F)
    val cian: Color get() = porTema(0xFF0891B2, 0xFF22D3EE)
    val verde: Color get() = porTema(0xFF059669, 0xFF34D399)
    val rojo: Color get() = porTema(0xFFDC2626, 0xFFF87171)
    val ambar: Color get() = porTema(0xFFB45309, 0xFFFBBF24)
    val violeta: Color get() = porTema(0xFF7C3AED, 0xFFA78BFA)
}
