/*
 * Robolectric tests that drive the tracking service and the main activity against the replacement
 * server from ConServidor. Each test logs in a seed user, then either calls Rastreo directly or
 * opens MainActivity and answers its permission request with conceder. Robolectric only records
 * service starts, so arrancado takes the recorded intent and builds RastreoServicio from it by
 * hand. posicion feeds GPS fixes and runs the main looper. Results are then polled from the
 * server's collections or from Rastreo's shared fields. The built service and the activity
 * scenario are kept in fields so detener can tear them down after every test.
 */
package com.quadarix.tecrisi.rastreo

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.MainActivity
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.obd.Obd
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSensor
import servidor.objetos

/**
 * El servicio de rastreo contra el servidor de reemplazo: posiciones, eventos de manejo, pánico; y cómo
 * la app (MainActivity) pide los permisos, le da la ruta y el adaptador OBD y muestra la posible colisión.
 */
@RunWith(RobolectricTestRunner::class)
class RastreoTest {
    /**
     * Order 0 makes the server rule wrap the Compose rule: the server is up before any composition
     * starts and is stopped after it.
     */
    @get:Rule(order = 0) val servidor = ConServidor()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until arrancado builds a service; detener destroys it so the next test starts without
     * an instance.
     */
    private var servicio: ServiceController<RastreoServicio>? = null
    /**
     * Only set by abrir; tests that never open the activity leave it null.
     */
    private var escena: ActivityScenario<MainActivity>? = null

    /**
     * Both are optional because several tests start only the service or only the activity.
     */
    @After fun detener() { servicio?.destroy(); escena?.close() }

    /** Abre la app como desde el lanzador con la sesión de [login] y espera su inicio. */
    private fun abrir(login: String) {
        servidor.entrar(login)
        escena = ActivityScenario.launch(MainActivity::class.java)
        // The test waits for the home screen to show before it touches anything, so later lookups
        // do not race the first load.
        ver("Mis rutas")
    }

    /**
     * Matches by substring and polls the semantics tree; waitUntil throws if nothing matches
     * within 30 s.
     */
    private fun ver(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tocar(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()

    /** El usuario concede lo que la app pidió al teléfono (lo pide tras cargar el inicio); devuelve lo pedido. */
    private fun conceder(): List<String> {
        var pedido: ShadowActivity.PermissionsRequest? = null
        // The activity asks for permissions only after its home screen has loaded, so the shadow's
        // last request is polled until one exists.
        compose.waitUntil(30_000) { escena!!.onActivity { pedido = shadowOf(it).lastRequestedPermission }; pedido != null }
        val pedidos = pedido!!.requestedPermissions
        // The permissions must be granted in the shadow application first, so checkSelfPermission
        // in the app agrees with the result passed in the next step.
        shadowOf(app).grantPermissions(*pedidos)
        // IntArray(n) is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        escena!!.onActivity { it.onRequestPermissionsResult(pedido!!.requestCode, pedidos, IntArray(pedidos.size)) }
        return pedidos.toList()
    }

    /** El servicio que pidió la app, ya creado y con su orden. */
    private fun arrancado(): RastreoServicio {
        // nextStartedService removes the intent from the shadow's queue, so a later call only sees
        // services started after this point.
        val intento: Intent? = shadowOf(app).nextStartedService
        assertEquals(RastreoServicio::class.java.name, intento?.component?.className)
        // Robolectric does not run a started service by itself; the service is created with the
        // recorded intent and given startCommand(flags 0, startId 1).
        return Robolectric.buildService(RastreoServicio::class.java, intento).create().startCommand(0, 1)
            .also { servicio = it }.get()
    }

    /**
     * Counts the fixes sent so far in this test, so that each fix gets a later timestamp than the
     * one before.
     */
    private var fijos = 0L

    /** Una lectura del GPS; van 5 s después de la anterior, como las pide el servicio. */
    private fun posicion(lat: Double, lng: Double, kmh: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Location speed is in m/s: 40 km/h / 3.6 ≈ 11.11 m/s.
            latitude = lat; longitude = lng; speed = (kmh / 3.6).toFloat(); accuracy = 8f
            // Fix n gets n × 5 s of elapsed realtime: the first is 5,000,000,000 ns and the second
            // 10,000,000,000 ns.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = ++fijos * 5_000_000_000L
        })
        // Runs the listener callbacks that simulateLocation posted to the main looper before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls against the wall clock every 50 ms. After 10 s, check throws IllegalStateException
     * naming what never arrived.
     */
    private fun esperar(que: String, listo: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!listo()) { check(System.currentTimeMillis() < fin) { "no llegó: $que" }; Thread.sleep(50) }
    }

    private fun lista(nombre: String): List<JSONObject> = servidor.servidor.lista(nombre).objetos()

    @Test
    fun posicionesEnLotesQueEsperanAlServidor() {
        servidor.entrar("chofer")
        Rastreo.iniciar(app)
        // The user is logged in but location permission has not been granted, so iniciar must not
        // record any service start.
        assertNull("sin permiso de ubicación no arranca", shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Rastreo.guardarRuta(app, 1)
        Rastreo.iniciar(app)
        arrancado()
        assertTrue(Rastreo.activo)

        // servidor caído: la posición se queda en la cola
        val direccion = Api.servidor
        // ServerSocket(0) takes a free port and the use block closes it at once, so requests to
        // that address find nothing listening and the send fails.
        Api.servidor = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // Cleared so the wait below only passes on an error caused by this fix.
        Rastreo.error = null
        posicion(19.4326, -99.1332, 40.0)
        esperar("el error de envío") { Rastreo.error != null }
        // The failed fix stays queued: one pending item.
        assertEquals(1, Rastreo.pendientes)

        Api.servidor = direccion
        // With the real address back, this fix also makes the service send the queued one, so both
        // arrive.
        posicion(19.4426, -99.1332, 50.0)
        esperar("la cola vacía") { Rastreo.pendientes == 0 && Rastreo.error == null }
        assertEquals(2, lista("telemetria").count { it.optString("tipo") == "posicion" })
        val unidad = lista("vehiculos").first { it.optInt("id") == 1 }
        assertEquals(19.4426, unidad.getDouble("lat"), 1e-9)
        assertEquals(50.0, unidad.getDouble("velocidad_kmh"), 0.01)
        // 0.01° of latitude at about 111 km per degree gives 1.11 km.
        assertEquals(1.11, Rastreo.kmHoy!!, 0.01)  // 0.01° de latitud
        val recorrido = lista("rutas").first { it.optInt("id") == 1 }.getJSONArray("recorrido")
        assertEquals(5, recorrido.length())  // 3 de la semilla y las 2 nuevas
        // Index 4 is the newest point, and element 0 of each point is its latitude.
        assertEquals(19.4426, recorrido.getJSONArray(4).getDouble(0), 1e-9)
    }

    @Test
    fun eventoDelAcelerometroLlegaALaFlota() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor is added before the service starts, so the service can find an accelerometer
        // when it is created.
        val acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(acelerometro)
        servidor.entrar("chofer")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Rastreo.iniciar(app)
        arrancado()
        posicion(19.4326, -99.1332, 40.0)
        // A resting reading (z ≈ g) is followed by a 25 m/s² spike. The test expects this pair to
        // be reported as a Bache event for vehicle 1.
        for (z in listOf(9.81f, 25f)) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acelerometro, floatArrayOf(0f, 0f, z)).build())
        }
        esperar("el bache") { lista("eventos").any { it.optString("nombre") == "Bache" && it.optInt("vehiculo_id") == 1 } }
    }

    @Test
    fun panicoLevantaElServicioYLaRevisionVaPorElQueCorre() {
        servidor.entrar("chofer")
        // No location permission and no route are set up here, yet panico must still record a
        // service start.
        Rastreo.panico(app, "Asalto")
        arrancado()
        esperar("el pánico") { lista("eventos").any { it.optString("nombre") == "Botón de pánico: Asalto" && it.optBoolean("grave") } }

        assertTrue(Rastreo.revisionTransito(app))
        // The service built by arrancado is still running, so revisionTransito returns true and
        // starts nothing new.
        assertNull("ya corre: no se vuelve a arrancar", shadowOf(app).nextStartedService)
        esperar("la revisión") { lista("eventos").any { it.optString("nombre") == "Revisión de tránsito" } }
        assertNotNull(RastreoServicio.instancia)
    }

    @Test
    fun alEntrarElChoferConcedeLaUbicacionYSusPosicionesLlegan() {
        abrir("chofer")
        assertNull("sin permiso aún no arranca", shadowOf(app).nextStartedService)
        // Location permission is not granted before opening, so the chofer's first request must
        // include it.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in conceder())
        arrancado()
        posicion(19.4326, -99.1332, 40.0)
        esperar("la posición de su ruta") { lista("telemetria").any { it.optString("tipo") == "posicion" && it.optInt("ruta_id") == 1 } }
    }

    @Test
    fun laUnidadConAdaptadorObdPideBluetoothYArrancaElObd() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        abrir("chofer")
        // Location is already granted, so the only request is Bluetooth, with scan before connect;
        // assertEquals also checks that order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), conceder())
        assertEquals("OBDII-7A21", Rastreo.adaptadorObd(app))
        arrancado()
        // Any Obd state other than APAGADO counts as the adapter having been started by the
        // service.
        esperar("el OBD") { Obd.estado != Obd.Estado.APAGADO }
    }

    @Test
    fun laSupervisionDelGerenteArrancaYDetieneElRastreo() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        abrir("gerente")
        assertNull("sin ruta el gerente no se rastrea", shadowOf(app).nextStartedService)
        tocar("Supervisión de cualquier unidad activa")
        ver("Supervisión libre")
        // The free-supervision route is the last one created on the server; its id must become the
        // active route.
        val libre = lista("rutas").last().getInt("id")
        // peek leaves the intent in the queue, so the next line can still take it.
        compose.waitUntil(30_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(RastreoServicio::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(libre, Rastreo.rutaActiva(app))

        // Drains stop records left over from before supervision, so the wait at the end only sees
        // the stop caused by ending the route.
        while (shadowOf(app).nextStoppedService != null) Unit  // los de antes de supervisar
        tocar("Terminar ruta")
        // The fields are found by their label together with a set-text action, so labels that
        // appear elsewhere do not match.
        compose.onNode(hasSetTextAction() and hasText("Odómetro (km)")).performTextReplacement("30200")
        compose.onNode(hasSetTextAction() and hasText("Gasolina (%)")).performTextReplacement("85")
        compose.onNodeWithText("Terminar").performClick()
        ver("No tienes rutas asignadas")
        compose.waitUntil(30_000) { shadowOf(app).nextStoppedService?.component?.className == RastreoServicio::class.java.name }
        assertNull(Rastreo.rutaActiva(app))
    }

    @Test
    fun laPosibleColisionQuedaSobreElMapaHastaQueElChoferEstaBien() {
        abrir("chofer")
        tocar("Ver mapa")
        ver("Ruta en curso")
        // Runs on the UI thread once Compose is idle, so the overlay sees the new value in the
        // next recomposition.
        compose.runOnIdle { Rastreo.colision = System.currentTimeMillis() }
        ver("Posible colisión")
        compose.onNodeWithText("Estoy bien").performClick()
        compose.waitForIdle()
        // Tapping Estoy bien clears the shared colision field, which also removes the overlay.
        assertNull(Rastreo.colision)
        compose.onNodeWithText("Posible colisión").assertDoesNotExist()
        ver("Ruta en curso")
    }
}
