/*
 * Initializes Api, then TemaApp, with the application context when the process starts.
 */
package com.quadarix.tecrisi

import android.app.Application

import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.ui.TemaApp

class TecrisiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Api.iniciar(this)
        TemaApp.iniciar(this)
    }
}
