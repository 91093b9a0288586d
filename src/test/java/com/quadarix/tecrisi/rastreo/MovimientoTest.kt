/*
 * Feeds accelerometer samples to Movimiento while the lambdas supply the current speed and speed
 * change, and records the types of events it reports. The three tests check the speed thresholds
 * for a collision, a pothole, and horizontal events classified by speed change.
 */
package com.quadarix.tecrisi.rastreo

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Umbrales de Movimiento: golpe con caída de velocidad, bache y eventos horizontales. */
@RunWith(RobolectricTestRunner::class)
class MovimientoTest {
    private var v = 0.0
    private var cambio = 0.0
    private val eventos = mutableListOf<String>()

    private val acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    /**
     * The lambdas read v and cambio at each sample, so a test can change speed between samples;
     * events are recorded by type only.
     */
    private fun movimiento() = Movimiento({ v }, { cambio }, { tipo, _ -> eventos += tipo })
    /**
     * A sample has only x, plus z, which defaults to about 1 g (9.81) to stand for gravity.
     */
    private fun Movimiento.muestra(x: Float, z: Float = 9.81f) =
        onSensorChanged(SensorEventBuilder.newBuilder(acelerometro, floatArrayOf(x, 0f, z)).build())

    @Test
    fun colisionSoloConGolpeAVelocidadYCaidaALaMitad() {
        // At 20 km/h, three 60 m/s² hits followed by a drop to 5 km/h must not count, because the
        // speed before the hits is under 25 km/h.
        val lento = movimiento(); v = 20.0
        lento.muestra(0f); repeat(3) { lento.muestra(60f) }; v = 5.0; lento.muestra(0f)
        assertFalse("a menos de 25 km/h no es golpe", "posible_colision" in eventos)

        val m = movimiento(); v = 60.0
        m.muestra(0f); repeat(3) { m.muestra(60f) }; m.muestra(0f)
        assertFalse("sin caída de velocidad no hay colisión", "posible_colision" in eventos)
        // 60 falling to 30 km/h is half the speed from before the hits, and that produces the
        // collision.
        v = 30.0; m.muestra(0f)
        assertTrue(eventos.toString(), "posible_colision" in eventos)

        // Un segundo golpe ya frenando no cambia la velocidad de antes del primero (60 km/h).
        val frenando = movimiento(); eventos.clear(); v = 60.0
        frenando.muestra(0f); repeat(3) { frenando.muestra(60f) }; frenando.muestra(0f)
        v = 40.0; frenando.muestra(80f); frenando.muestra(0f)
        v = 25.0; frenando.muestra(0f)
        assertTrue(eventos.toString(), "posible_colision" in eventos)
    }

    @Test
    fun bacheArribaDe15KmH() {
        // z = 25 is a strong vertical jolt: it is ignored at 10 km/h and reported as "bache" at
        // 20, above 15 km/h.
        val m = movimiento(); v = 10.0
        m.muestra(0f); m.muestra(0f, 25f)
        assertEquals(emptyList<String>(), eventos)
        v = 20.0; m.muestra(0f, 25f)
        assertEquals(listOf("bache"), eventos)
    }

    @Test
    fun horizontalSeClasificaPorElCambioDeVelocidadTras15Muestras() {
        // After one still sample, 14 alternating ±6 samples give no event. The 15th horizontal
        // sample triggers the classification, and a change of -8 gives "frenado_brusco".
        val m = movimiento(); v = 30.0; cambio = -8.0
        m.muestra(0f)
        // vaivén de 0.6 g, que la gravedad estimada no absorbe
        repeat(14) { m.muestra(if (it % 2 == 0) 6f else -6f) }
        assertEquals(emptyList<String>(), eventos)
        m.muestra(6f)
        assertEquals(listOf("frenado_brusco"), eventos)
    }
}
