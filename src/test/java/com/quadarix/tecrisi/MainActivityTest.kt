/*
 * Drives MainActivity against the local test server from ConServidor. Each test opens the activity
 * through ActivityScenario, types and taps through the empty Compose rule, then checks the screen,
 * the shared singletons (Api, TemaApp, EstadoCandado, Walkie) or the fake server's own records.
 * Those singletons outlive a test, so cerrar() closes the scenario, turns off Walkie and closes
 * the lock again. Tests that change the theme flip it back before they end. Server replies arrive
 * on background threads, so every tap is followed by esperar() or ver(), which let them reach the
 * screen.
 */
package com.quadarix.tecrisi

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.security.keystore.KeyGenParameterSpec
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.rastreo.RastreoServicio
import com.quadarix.tecrisi.ui.EstadoCandado
import com.quadarix.tecrisi.ui.TemaApp
import com.quadarix.tecrisi.walkie.Walkie
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes the server the outer rule: it is already up when the Compose rule starts and
     * stays up until that rule has finished.
     */
    @get:Rule(order = 0) val servidor = ConServidor()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Nullable because elProcesoRecuperaSesionYTema never launches the activity, so cerrar() has
     * to tolerate no scenario.
     */
    private var escena: ActivityScenario<MainActivity>? = null

    /**
     * abiertoHasta goes back to 0 so that the Long.MAX_VALUE set in laFichaDeLaUnidad… does not
     * leave administration unlocked for the next test.
     */
    @After fun cerrar() { escena?.close(); Walkie.apagar(); EstadoCandado.abiertoHasta = 0L }

    /** Abre la app como desde el lanzador, con la sesión de [login] si se da. */
    private fun abrir(login: String? = null) {
        // The session is created on the server before launch, so MainActivity starts already
        // logged in instead of on the login screen.
        login?.let { servidor.entrar(it) }
        escena = ActivityScenario.launch(MainActivity::class.java)
        esperar()
    }

    /** Deja correr las consultas al servidor (hilos de fondo) y lo que publican en la pantalla. */
    private fun esperar() = repeat(8) { Thread.sleep(100); compose.waitForIdle() }

    /** Espera a que [texto] esté en la pantalla (las respuestas del servidor llegan en otro hilo). */
    private fun ver(texto: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Every tap waits afterwards, because a click can start a server call whose result is
     * published later.
     */
    private fun tocar(texto: String) { compose.onNodeWithText(texto).performClick(); esperar() }

    /** El teléfono tiene bloqueo de pantalla (huella o PIN) según [conBloqueo]. */
    private fun bloqueo(conBloqueo: Boolean) = escena!!.onActivity {
        // bloqueo() reads escena, so it can only be called after abrir(); it changes the shadow of
        // the activity's BiometricManager.
        val bm = Shadow.extract<ShadowBiometricManager>(it.getSystemService(BiometricManager::class.java))
        bm.setCanAuthenticate(conBloqueo)
        // La sombra da por buena la credencial del equipo siempre que el tipo la incluya.
        bm.setAuthenticatorType(if (conBloqueo) BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 0)
    }

    /**
     * Simulates a process restart: the session and the dark theme written before the restart must
     * be read back by TecrisiApp.onCreate.
     */
    @Test
    fun elProcesoRecuperaSesionYTema() {
        // Robolectric no trae el almacén de llaves del teléfono que usa el almacenamiento cifrado.
        AlmacenLlaves.instalar()
        // The first start-up runs before entrar(), so the session that the login saves lands in
        // the encrypted storage backed by AlmacenLlaves.
        nuevoProceso()
        servidor.entrar("chofer")
        // commit() writes synchronously, so the preference is stored before the next onCreate
        // reads it.
        app.getSharedPreferences("sinister_apariencia", Context.MODE_PRIVATE).edit().putBoolean("oscuro", true).commit()
        // Un proceso nuevo: la memoria se pierde y TecrisiApp vuelve a leer lo guardado.
        Api::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
        // The in-memory token was cleared just before, so a true conSesion here can only come from
        // what was saved.
        nuevoProceso()
        assertTrue(Api.conSesion)
        assertEquals("Juan Pérez", Api.nombre)
        assertTrue(TemaApp.oscuro)
        // The test left the theme dark; switching it back keeps TemaApp from staying dark in later
        // tests.
        TemaApp.cambiar()
    }

    /**
     * Clears Api's private iniciada flag by reflection before calling onCreate directly, so the
     * start-up runs again as it would in a fresh process.
     */
    private fun nuevoProceso() {
        Api::class.java.getDeclaredField("iniciada").apply { isAccessible = true }.setBoolean(null, false)
        (app as TecrisiApp).onCreate()
    }

    /**
     * Only the password is typed; the server's 422 detail is shown as it is, and no session is
     * opened.
     */
    @Test
    fun entrarSinUsuario() {
        abrir()
        compose.onNodeWithText("Contraseña *").performTextInput("chofer123")
        tocar("Entrar")
        ver("Campo obligatorio: username")
        assertFalse(Api.conSesion)
    }

    /**
     * An administration-only user lands on the lock screen, while a user with both accesses gets
     * the area chooser.
     */
    @Test
    fun inicioSegunLosAccesos() {
        abrir("admin")
        bloqueo(true)
        ver("Administración protegida")  // solo administración: el candado
        // The scenario is closed and the session ended before reopening, so the second launch
        // starts from the "ambos" login alone.
        escena!!.close(); Api.cerrarSesion()
        abrir("ambos")
        ver("¿Cómo trabajas hoy?")       // los dos accesos: las áreas
    }

    /**
     * Covers a failed access query with retry, the theme toggle, the administration lock and
     * logging out, in one flow.
     */
    @Test
    fun areasElegirReintentarTemaYSalir() {
        servidor.entrar("ambos")
        val bueno = Api.servidor
        // With the base URL pointing at an unknown path the access query fails, so the chooser
        // shows "Reintentar"; restoring the URL makes the retry succeed.
        Api.servidor = "$bueno/nada"     // la consulta de accesos falla
        abrir()
        ver("¿Cómo trabajas hoy?")
        ver("Reintentar")
        Api.servidor = bueno
        tocar("Reintentar")
        ver("Tablero, flota en vivo")   // la tarjeta de administración ya se puede abrir
        // The toggle's description depends on the current theme, so the test reads it first: if
        // the theme is dark it taps "Cambiar a claro", then expects the opposite value. cambiar()
        // at 276 restores it.
        val oscuro = TemaApp.oscuro
        compose.onNodeWithContentDescription(if (oscuro) "Cambiar a claro" else "Cambiar a oscuro").performClick()
        assertEquals(!oscuro, TemaApp.oscuro)
        TemaApp.cambiar()
        tocar("Administración")
        ver("Administración protegida")
        tocar("Cerrar sesión")
        ver("Entrar")
        assertFalse(Api.conSesion)
    }

    /**
     * Covers unlocking with biometrics, the grace period while the app is in the background, and
     * going back from both areas.
     */
    @Test
    fun candadoConHuellaGraciaYAtras() {
        abrir("ambos")
        bloqueo(true)
        tocar("Administración")
        ver("Administración protegida")
        // Makes the pending biometric prompt succeed, which should remove the lock screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        esperar()
        compose.onNodeWithText("Administración protegida").assertDoesNotExist()
        // Un rato fuera de la app: sigue abierto.
        escena!!.moveToState(Lifecycle.State.CREATED)
        escena!!.moveToState(Lifecycle.State.RESUMED)
        esperar()
        compose.onNodeWithText("Administración protegida").assertDoesNotExist()
        // Más de cinco minutos fuera: el candado se cierra al volver.
        escena!!.moveToState(Lifecycle.State.CREATED)
        // 300 001 ms is one millisecond past five minutes (300 000 ms), so this resume counts as a
        // long absence and the lock closes again.
        EstadoCandado.fueraDesde = System.currentTimeMillis() - 300_001L
        escena!!.moveToState(Lifecycle.State.RESUMED)
        esperar()
        ver("Administración protegida")
        // Atrás vuelve a las áreas, desde administración y desde manejar.
        atras()
        ver("¿Cómo trabajas hoy?")
        tocar("Manejar")
        // The "Áreas" button only exists on the driver's home, so it proves that "Manejar" opened
        // it.
        compose.onNodeWithContentDescription("Áreas").assertExists()  // el inicio del chofer
        atras()
        ver("¿Cómo trabajas hoy?")
    }

    /**
     * Without a screen lock there is nothing to unlock with: only the button to the system's
     * security settings appears.
     */
    @Test
    fun candadoSinBloqueoDePantallaSoloAjustes() {
        abrir("ambos")
        bloqueo(false)
        tocar("Administración")
        ver("Configurar bloqueo de pantalla")
        compose.onNodeWithText("Desbloquear").assertDoesNotExist()
        tocar("Configurar bloqueo de pantalla")
        // The tap must start an activity with the security-settings action; Robolectric records it
        // instead of opening it.
        assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * Shows the vehicle sheet, authorizes a vehicle whose inspection has expired to go out on a
     * route, then withdraws that authorization, checking both the screen and the server's record.
     */
    @Test
    fun laFichaDeLaUnidadAutorizaYRetiraLaSalidaConVerificacionVencida() {
        // Keeps the administration lock open for the whole test, as a successful fingerprint
        // would; cerrar() closes it again.
        EstadoCandado.abiertoHasta = Long.MAX_VALUE  // lo que deja la huella al acertar
        abrir("admin")
        ver("Flota")
        tocar("Flota")
        tocar("Unidades")
        // Una unidad al corriente muestra su verificación sin el botón de autorizar.
        ver("TEC-2047")
        tocar("TEC-2047")
        ver("Verificación vehicular")
        compose.onNodeWithText("Autorizar que salga a ruta").assertDoesNotExist()
        compose.onNodeWithContentDescription("Regresar").performClick()
        ver("TEC-2047")
        // TEC-3013 may be below the visible part of the list, so the list is scrolled to it before
        // tapping.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("TEC-3013"))
        tocar("TEC-3013")
        ver("Vencida")
        compose.onNodeWithText("No puede iniciar ruta", substring = true).assertExists()
        // El botón queda bajo el calendario, fuera de la pantalla de prueba: se toca por su acción.
        compose.onNodeWithText("Autorizar que salga a ruta").performSemanticsAction(SemanticsActions.OnClick)
        ver("Motivo")
        compose.onNodeWithText("Motivo").performTextInput("Va al verificentro")
        tocar("Autorizar")
        ver("Autorizada por Laura Gómez")
        compose.onNodeWithText("No puede iniciar ruta", substring = true).assertDoesNotExist()
        // Reads vehicle 3 straight from the fake server: the saved authorization ends three days
        // after today and carries the typed reason.
        val aut = autorizacion(3) as org.json.JSONObject
        assertEquals(java.time.LocalDate.now().plusDays(3).toString(), aut.getString("hasta"))
        assertEquals("Va al verificentro", aut.getString("nota"))

        compose.onNodeWithText("Cambiar autorización").performSemanticsAction(SemanticsActions.OnClick)
        tocar("Retirar autorización")
        ver("No puede iniciar ruta")
        compose.onNodeWithText("Autorizada por", substring = true).assertDoesNotExist()
        // Withdrawing leaves the authorization field present with a JSON null, not deleted.
        assertEquals(org.json.JSONObject.NULL, autorizacion(3))
    }

    /**
     * Looks the record up in the fake server's store by collection and id; opt returns whatever
     * the verification holds under "autorizacion".
     */
    private fun autorizacion(id: Int) =
        servidor.servidor.buscar("vehiculos", id)!!.getJSONObject("verificacion").opt("autorizacion")

    /**
     * Back goes through the activity's OnBackPressedDispatcher, the same path a system back
     * gesture takes.
     */
    private fun atras() { escena!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; esperar() }

    /**
     * Location permission is granted first, so opening as a driver starts RastreoServicio; logging
     * out must stop it and empty Walkie's list of people present.
     */
    @Test
    fun salirApagaRastreoYWalkie() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        abrir("chofer")
        assertEquals(RastreoServicio::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        ver("Juan Pérez")
        compose.onNodeWithContentDescription("Salir").performClick()
        esperar()
        assertFalse(Api.conSesion)
        assertEquals(RastreoServicio::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(Walkie.presentes.isEmpty())
        ver("Entrar")
    }
}

/**
 * Almacén de llaves del teléfono para las pruebas ("AndroidKeyStore", que Robolectric no trae): guarda
 * en memoria las llaves AES que pide el almacenamiento cifrado de la sesión.
 */
object AlmacenLlaves {
    /**
     * Shared by Almacen and Generador: the generator stores each key under its alias, and the
     * store returns it from here. Because the holder is an object, keys last for the whole test
     * JVM, which lets a simulated process restart find the same key again.
     */
    private val llaves = HashMap<String, Key>()

    /**
     * Holds key entries only. Certificates are never stored (reads return null and writes throw),
     * and load and store do nothing, since everything stays in memory.
     */
    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(a: String, p: CharArray?): Key? = llaves[a]
        override fun engineGetCertificateChain(a: String): Array<Certificate>? = null
        override fun engineGetCertificate(a: String): Certificate? = null
        override fun engineGetCreationDate(a: String) = Date()
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) { llaves[a] = k }
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(a: String, c: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(a: String) { llaves.remove(a) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(llaves.keys)
        override fun engineContainsAlias(a: String) = a in llaves
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(a: String) = a in llaves
        override fun engineIsCertificateEntry(a: String) = false
        override fun engineGetCertificateAlias(c: Certificate): String? = null
        override fun engineStore(s: OutputStream?, p: CharArray?) = Unit
        override fun engineLoad(s: InputStream?, p: CharArray?) = Unit
    }

    /**
     * Takes the alias from the KeyGenParameterSpec in engineInit, then creates a 256-bit AES key
     * and saves it under that alias.
     */
    class Generador : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(r: SecureRandom?) = Unit
        override fun engineInit(n: Int, r: SecureRandom?) = Unit
        override fun engineInit(spec: AlgorithmParameterSpec, r: SecureRandom?) { alias = (spec as KeyGenParameterSpec).keystoreAlias }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { llaves[alias] = it }
    }

    /**
     * Returns early when a provider with this name is already registered, so calling it from
     * several tests does not add it twice. The provider maps the algorithm names to class names,
     * which the JCA instantiates by reflection.
     */
    fun instalar() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "llaves de prueba") {
            init {
                put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
                put("KeyGenerator.AES", Generador::class.java.name)
            }
        })
    }
}
