package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Bloquea el contenido de Administración con la huella digital, el rostro o el PIN del
 * teléfono. NO guarda ninguna clave: BiometricPrompt delega en el bloqueo de pantalla
 * del propio dispositivo (PIN/patrón/biometría). Sin bloqueo de pantalla configurado,
 * aquí no hay acceso.
 */
@Composable
fun CandadoAdministracion(salir: () -> Unit, contenido: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Si la app sigue "abierta" (acceso reciente por biometría/PIN), entra directo.
    val abierto = remember { mutableStateOf(System.currentTimeMillis() < EstadoCandado.abiertoHasta) }
    val intentos = remember { mutableIntStateOf(0) }

    // Al volver a primer plano, cerrar el acceso si ya pasaron más de 5 min desde onStop.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_STOP ->
                    EstadoCandado.fueraDesde = System.currentTimeMillis()
                Lifecycle.Event.ON_START -> {
                    if (!abierto.value) {
                        // Bumping intentos changes the key of the remember that computes
                        // disponible. This re-queries canAuthenticate when the user comes back,
                        // for example from Security settings after setting a screen lock. The
                        // LaunchedEffect only prompts again if disponible actually changes value.
                        intentos.intValue++           // vuelve a comprobar si hay bloqueo de pantalla
                    } else if (EstadoCandado.fueraDesde > 0 &&
                        System.currentTimeMillis() - EstadoCandado.fueraDesde > 300_000L
                    ) {
                        // The check happens at ON_START, not on a timer. For example, stopping at
                        // t=0 and starting at t=300_001 ms re-locks. Starting at t=300_000 does
                        // not, because the comparison is strictly greater.
                        abierto.value = false         // pasó el tiempo de gracia → recerrar
                        EstadoCandado.abiertoHasta = 0L
                    }
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(obs)
        CandadoCandadoAdministracionLambdaInlinedOnDisposeClosure6x0x1(lifecycle, obs)
    }

    // Once open, nothing below is composed: no availability check, no prompt, no lock screen.
    if (abierto.value) { contenido(); return }

    // The same authenticator set is passed to both canAuthenticate and setAllowedAuthenticators.
    // This keeps the availability check consistent with what the prompt will accept.
    val candados = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Without a screen lock, canAuthenticate does not return BIOMETRIC_SUCCESS. The screen then
    // offers only the settings button, and there is no way in.
    val disponible = remember(intentos.intValue) {
        BiometricManager.from(context).canAuthenticate(candados) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }
    val mensaje = remember { mutableStateOf<String?>(null) }

    // Pide el acceso en cuanto está disponible.
    LaunchedEffect(disponible) { if (disponible) pedir(context, candados, abierto, mensaje) }

    TemaSinister {
        Surface(Modifier.fillMaxSize(), color = Paleta.fondo) {
            Column(
                Modifier
                    .fillMaxSize()
                    .fondoSinister()
                    .systemBarsPadding()
                    .padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconoInsignia(Icons.Default.Lock, Paleta.naranja, tamano = 84.dp)
                Spacer(Modifier.height(20.dp))
                Text("Administración protegida", color = Paleta.texto,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (disponible) "Usa tu huella, rostro o el PIN del teléfono para entrar."
                    else "Para usar Administración, el teléfono necesita un bloqueo de pantalla (PIN, patrón, huella o rostro).",
                    color = Paleta.tenue, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
                mensaje.value?.let {
                    Text(it, color = Paleta.rojo, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 12.dp))
                }
                Spacer(Modifier.height(28.dp))
                if (disponible) {
                    Button(onClick = CandadoCandadoAdministracionClosure4x1x1x2x1(context, candados, abierto, mensaje),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp)) { etiquetaDesbloquear() }
                } else {
                    // runCatching keeps the app from crashing if no activity handles the security
                    // settings intent.
                    Button(onClick = {
                        runCatching { context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                    },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp)) { etiquetaAjustes() }
                }
                TextButton(onClick = salir, modifier = Modifier.padding(top = 8.dp)) {
                    etiquetaVolver()
                }
            }
        }
    }
}

/** Pide la huella, el rostro o el PIN; al acertar abre el candado, si falla deja el mensaje. */
internal fun pedir(
    context: Context,
    candados: Int,
    abierto: MutableState<Boolean>,
    mensaje: MutableState<String?>,
) {
    // BiometricPrompt needs a FragmentActivity. With any other context, pedir silently does
    // nothing and the button has no effect.
    val activity = context as? FragmentActivity ?: return
    val ep = BiometricPrompt(activity, ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                // Long.MAX_VALUE keeps the lock open with no time limit. Only the ON_START
                // check below resets it to 0, after more than 5 minutes in the background.
                // CandadoAdministracion reads it, so re-entering the screen skips the prompt while it is
                // open.
                EstadoCandado.abiertoHasta = Long.MAX_VALUE   // desbloqueado hasta que se vuelva a cerrar
                // Clearing fueraDesde means a stop recorded before this unlock cannot trigger
                // a re-lock. The ON_START check ignores 0.
                EstadoCandado.fueraDesde = 0L
                abierto.value = true
            }
            override fun onAuthenticationError(codigo: Int, texto: CharSequence) {
                // User or system cancellations leave no message, so dismissing the dialog
                // shows no error. Other errors show the system-provided text until this screen
                // is recomposed from scratch.
                if (codigo != BiometricPrompt.ERROR_USER_CANCELED &&
                    codigo != BiometricPrompt.ERROR_CANCELED) mensaje.value = texto.toString()
            }
        })
    ep.authenticate(BiometricPrompt.PromptInfo.Builder()
        .setTitle("Administración de SinisterAPP")
        .setSubtitle("Confirma que eres tú")
        .setAllowedAuthenticators(candados)
        .build())
}
