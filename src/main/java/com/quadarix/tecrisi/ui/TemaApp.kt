/*
 * Keeps the dark-mode flag as Compose state so that readers recompose when it changes. iniciar
 * loads the flag from private preferences, and cambiar flips it and saves it.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Tema activo reactivo: si está en modo oscuro. Persistido en SharedPreferences.
object TemaApp {
    private const val PREFS = "sinister_apariencia"
    var oscuro by mutableStateOf(false); private set
    /**
     * Stays null until iniciar runs, so cambiar called before then flips the flag without saving
     * it.
     */
    private var prefs: SharedPreferences? = null
    fun iniciar(c: Context) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as false, which is light mode.
        oscuro = prefs?.getBoolean("oscuro", false) ?: false
    }
    fun cambiar() {
        oscuro = !oscuro
        prefs?.edit()?.putBoolean("oscuro", oscuro)?.apply()
    }
}
