/*
 * Checks how fijarEmpresa normalizes a company code: it trims, lowercases, drops spaces,
 * underscores and non-ASCII letters, keeps hyphens and cuts the result to 30 characters. The last
 * value must survive a later iniciar.
 */
package com.quadarix.tecrisi.net

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiReglasTest {
    @Test
    fun fijarEmpresaNormalizaYSeConserva() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        Api.iniciar(c)
        Api.fijarEmpresa("  Mi Empresa_1-Norte ")
        assertEquals("miempresa1-norte", Api.empresa)
        // En un encabezado solo va ASCII: las letras acentuadas y la ñ se quitan.
        Api.fijarEmpresa("Compañía-Sur")
        assertEquals("compaa-sur", Api.empresa)
        Api.fijarEmpresa("x".repeat(40))
        assertEquals(30, Api.empresa.length)
        Api.fijarEmpresa("Tecrisi")
        // Calling iniciar again must reload "tecrisi" from storage rather than reset it.
        Api.iniciar(c)
        assertEquals("tecrisi", Api.empresa)
    }
}
