/*
 * Logs a user into a company account. The company code is set on the Api before the credentials
 * are sent, and on success the post-login steps and alEntrar run. A notice left by a closed
 * session shows above the fields until a login succeeds. A flag disables the button and shows a
 * spinner while a request is running, so a second request cannot start.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.launch

/** Acceso con código de empresa, usuario y contraseña; muestra el aviso de una sesión cerrada. */
@Composable
fun LoginScreen(alEntrar: () -> Unit) {
    val foco = LocalFocusManager.current
    val teclado = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Pre-filled with the company code the Api already holds, so returning users only type their
    // user name and password.
    val empresa = remember { mutableStateOf(Api.empresa) }
    val usuario = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val entrando = remember { mutableStateOf(false) }

    fun entrar() {
        error.value = null
        // Setting this before launching disables the button right away, which blocks a second tap.
        entrando.value = true
        scope.launch {
            try {
                // The company must be set before the login request, which is sent for that
                // company.
                Api.fijarEmpresa(empresa.value)
                // Only the user name is trimmed. The password is sent exactly as typed.
                Api.entrar(usuario.value.trim(), clave.value)
                // Clears the closed-session notice once a login succeeds.
                Api.aviso = null
                LoginScreenLoginScreenEntrarClosure1x1(foco, teclado, alEntrar, clave)(this)
            } catch (e: Exception) {
                // Any failure, including a failure to set the company, shows the exception's
                // message. A null message shows nothing.
                error.value = e.message
            } finally {
                // Runs on success and on failure alike, so the button is always enabled again.
                entrando.value = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconoInsignia(Icons.Filled.LocalShipping, Paleta.naranja, tamano = 72.dp)
        Text("SinisterAPP", color = Paleta.texto, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Api.aviso?.let { Text(it, color = Paleta.ambar) }
        CampoTexto("Código de empresa", empresa.value, { empresa.value = it }, max = 30)
        CampoTexto("Usuario", usuario.value, { usuario.value = it }, obligatorio = true)
        CampoTexto("Contraseña", clave.value, { clave.value = it }, obligatorio = true, password = true)
        error.value?.let { Text(it, color = Paleta.rojo) }
        Button(
            onClick = ::entrar,
            enabled = !entrando.value,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            if (entrando.value) CircularProgressIndicator(Modifier.height(22.dp))
            else Text("Entrar", fontWeight = FontWeight.Bold)
        }
    }
}
