package com.quadarix.tecrisi.rastreo

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Detecta eventos de conducta a partir del acelerómetro:
 *  - Colisión: impacto ≥4g sostenido a velocidad ≥25 km/h, seguido de una
 *    caída de la velocidad a la mitad o menos dentro de 5 s.
 *  - Bache: aceleración vertical mayor a 0.9g a más de 15 km/h.
 *  - Frenado/aceleración/giro brusco: aceleración horizontal mayor a 0.45g
 *    durante 15 muestras a más de 10 km/h, clasificada por el cambio de velocidad.
 * Evitamos avisos duplicados con esperas por tipo.
 */
class Movimiento(
    private val velocidadKmh: () -> Double,
    private val cambioVelocidadKmh: () -> Double,
    private val alDetectar: (tipo: String, valor: Double) -> Unit,
) : SensorEventListener {
    /**
     * Low-pass estimate of gravity, seeded from the first sample and then updated 90/10 per
     * sample.
     */
    private val gravedad = FloatArray(3)
    private var iniciado = false
    private var muestrasHorizontal = 0
    private var picoHorizontal = 0.0
    private var muestrasGolpe = 0
    private var golpeG = 0.0
    private var golpeEn = 0L
    private var velocidadAntes = 0.0
    private val ultimo = mutableMapOf<String, Long>()

    fun iniciar(sm: SensorManager) {
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun detener(sm: SensorManager) = sm.unregisterListener(this)

    /** Velocidad mínima del impacto inicial para considerarlo golpe. */
    private val velocidadMinimaGolpe = 25.0
    /** Aceleración mínima, en g, para considerarlo golpe. */
    private val golpeLeve = 4.0
    private val muestrasEsperaGolpe = 3

    override fun onSensorChanged(e: SensorEvent) {
        val (x, y, z) = e.values.take(3).toFloatArray()
        if (!iniciado) {
            gravedad[0] = x; gravedad[1] = y; gravedad[2] = z
            iniciado = true
            return
        }
        val a = 0.9f
        gravedad[0] = a * gravedad[0] + 0.1f * x
        gravedad[1] = a * gravedad[1] + 0.1f * y
        gravedad[2] = a * gravedad[2] + 0.1f * z
        val lx = x - gravedad[0]; val ly = y - gravedad[1]; val lz = z - gravedad[2]
        // Floor of 0.1 keeps the projection from dividing by zero while the gravity estimate is
        // near zero.
        val gn = max(0.1, sqrt((gravedad.sumOf { (it * it).toDouble() })))
        val vertical = (lx * gravedad[0] + ly * gravedad[1] + lz * gravedad[2]) / gn
        val total = sqrt((lx * lx).toDouble() + (ly * ly).toDouble() + (lz * lz).toDouble())
        val horizontal = sqrt((total * total - vertical * vertical).coerceAtLeast(0.0))
        val ahora = System.currentTimeMillis()
        val v = velocidadKmh()

        val picoG = total / SensorManager.GRAVITY_EARTH
        // Once a hit has started, later samples count even if speed has dropped below 25 km/h.
        if (picoG >= golpeLeve && (v >= velocidadMinimaGolpe || muestrasGolpe > 0)) {
            // Empieza el golpe: se recuerda la velocidad PREVIA al impacto.
            if (muestrasGolpe == 0 && golpeEn == 0L) velocidadAntes = v
            muestrasGolpe++
            golpeG = max(golpeG, picoG)
            // golpeEn is set only on the third sample, so a one or two sample spike never starts
            // the collision check.
            if (muestrasGolpe == muestrasEsperaGolpe && golpeEn == 0L) golpeEn = ahora
            return
        }
        // Any sample under 4g ends the hit run; a later run still checks against the same golpeEn.
        muestrasGolpe = 0
        // Un pico muy corto para iniciar la revisión no deja su magnitud al golpe siguiente.
        if (golpeEn == 0L) golpeG = 0.0

        if (golpeEn > 0) {
            // Example: 60 km/h before the hit, 30 km/h or less afterwards reports a collision.
            if (v <= velocidadAntes * 0.5) {
                // cayó al menos a la mitad: se avisa como colisión
                avisar("posible_colision", golpeG, ahora, 60_000L)
                golpeEn = 0L; golpeG = 0.0
            } else if (ahora - golpeEn > 5_000L) {
                // sin caída de velocidad en 5 s: se descarta el golpe
                golpeEn = 0L; golpeG = 0.0
            }
        }

        if (v > 15 && abs(vertical) / SensorManager.GRAVITY_EARTH > 0.9) {
            avisar("bache", abs(vertical) / SensorManager.GRAVITY_EARTH, ahora, 3_000L)
        }

        if (!(v > 10 && horizontal / SensorManager.GRAVITY_EARTH > 0.45)) {
            muestrasHorizontal = 0
            picoHorizontal = 0.0
            return
        }
        muestrasHorizontal++
        picoHorizontal = max(picoHorizontal, horizontal / SensorManager.GRAVITY_EARTH)
        // Reports only when the run reaches exactly 15 samples; a longer run reports once.
        if (muestrasHorizontal == 15) {
            val delta = cambioVelocidadKmh()
            val tipo = when {
                // A change of -5 km/h or less is braking, +5 or more is acceleration, anything
                // between is a turn.
                delta <= -5 -> "frenado_brusco"
                delta >= 5 -> "aceleracion_brusca"
                else -> "giro_brusco"
            }
            avisar(tipo, picoHorizontal, ahora, 5_000L)
        }
    }

    private fun avisar(tipo: String, magnitud: Double, ahora: Long, espera: Long) {
        // A type not yet reported counts from 0, so its first event always passes the wait.
        if (ahora - (ultimo[tipo] ?: 0L) < espera) return
        ultimo[tipo] = ahora
        // Truncates to two decimals: 4.379 becomes 4.37.
        alDetectar(tipo, ((magnitud * 100).toInt() / 100.0))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
