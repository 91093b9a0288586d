/*
 * Cola holds at most maximo entries, each with an "_id". Four adds with maximo 3 drop n=0. The
 * batch [1, 2] is read, and confirming lote[1]'s id removes n=2 only. A new Cola with the same
 * name reads the file and finds 1 and 3.
 */
package com.quadarix.tecrisi.rastreo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColaTest {
    @Test
    fun confirmarQuitaPorIdYLoDemasSigueEnElArchivo() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        val cola = Cola(c, "prueba", maximo = 3)
        repeat(4) { cola.agregar(JSONObject().put("n", it)) }  // el 0 sale por el máximo
        val lote = cola.primeras(2)
        cola.confirmar(JSONArray().put(JSONObject().put("_id", lote[1].getString("_id"))))
        assertEquals(listOf(1, 3), Cola(c, "prueba").primeras(10).map { it.getInt("n") })
    }
}
