package com.quadarix.tecrisi

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.quadarix.tecrisi.net.Accesos
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.rastreo.Rastreo
import com.quadarix.tecrisi.ui.Actualizaciones
import com.quadarix.tecrisi.ui.AreasScreen
import com.quadarix.tecrisi.ui.CandadoAdministracion
import com.quadarix.tecrisi.ui.InicioScreen
import com.quadarix.tecrisi.ui.LoginScreen
import com.quadarix.tecrisi.ui.Paleta
import com.quadarix.tecrisi.ui.TemaApp
import com.quadarix.tecrisi.ui.TemaSinister
import com.quadarix.tecrisi.ui.TemaTecrisi
import com.quadarix.tecrisi.ui.WalkieScreen
import com.quadarix.tecrisi.ui.fondoSinister
import com.quadarix.tecrisi.ui.limpiarFotosSesion
import com.quadarix.tecrisi.walkie.Walkie

class MainActivity : FragmentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Barras del sistema en estilo oscuro
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(0xFF0B1020.toInt()),
      navigationBarStyle = SystemBarStyle.dark(0xFF141B2D.toInt()),
    )
    // Mantener la pantalla encendida con la app al frente
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setContent {
      // Se relanza cada vez que cambia el tema oscuro
      LaunchedEffect(TemaApp.oscuro, BarrasSegunTema(this@MainActivity))
      TemaTecrisi {
        Actualizaciones()
        val logueado = remember { mutableStateOf(Api.conSesion) }
        // auto: pantalla por decidir; si no, la pantalla elegida
        // ("areas", "admin", "chofer" o "walkie").
        val rol = remember { mutableStateOf("auto") }
        val accesos = remember { mutableStateOf<Accesos?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        // Contador que relanza la consulta de la sesión.
        val vigia = remember { mutableStateOf(0) }

        // Keyed on the activity so the same lambda is reused across recompositions, which keeps
        // the effect key built from it stable.
        val salir: () -> Unit = remember(this@MainActivity) {
          {
            // Se apagan el rastreo y el walkie antes de cerrar la sesión
            Rastreo.detener(this)
            Walkie.apagar()
            Api.cerrarSesion()
            // Borra las fotos guardadas de la sesión
            limpiarFotosSesion()
            // Setting this to false shows the login screen and relaunches the session effect. Only
            // accesses and role are reset here, not error.
            logueado.value = false
            accesos.value = null
            rol.value = "auto"
          }
        }

        // Se relanza al cambiar la sesión o el contador de consultas.
        LaunchedEffect(
          logueado.value,
          vigia.value,
          CargarAccesos(salir, logueado, error, accesos, rol),
        )

        // Con ambos accesos se puede alternar entre administración y chofer.
        val candadoPrivacidad = accesos.value?.administracion == true && accesos.value?.chofer == true
        // Back returns to "areas" only for a user holding both accesses and sitting in "admin" or
        // "chofer". Otherwise the handler is disabled and back keeps its default behaviour.
        val puedeToggleRol = logueado.value && candadoPrivacidad && setOf("admin", "chofer").contains(rol.value)
        BackHandler(enabled = puedeToggleRol) { rol.value = "areas" }

        when {
          !logueado.value ->
            TemaSinister {
              Surface(Modifier.fillMaxSize(), color = fondoSinister) {
                LoginScreen {
                  logueado.value = true
                  // Con la sesión ya abierta, el walkie escucha el canal como en onStart.
                  Walkie.aLaVista(this@MainActivity, true)
                }
              }
            }

          // While the role is still "auto" and no error has come from the accesses query, a
          // splash is shown instead of the areas list.
          rol.value == "auto" && error.value == null -> TemaSinister { SplashRol() }

          rol.value == "auto" || rol.value == "areas" ->
            AreasScreen(
              accesos = accesos.value,
              error = error.value,
              recargar = { vigia.value += 1 },
              elegir = { rol.value = it },
              salir = salir,
            )

          // This branch needs loaded accesses. "admin" with null accesses falls through to the
          // else branch and shows InicioScreen.
          rol.value == "admin" && accesos.value != null ->
            CandadoAdministracion(salir) {
              com.quadarix.tecrisi.ui.AdminScreen(
                accesos = accesos.value!!,
                alManejar = if (accesos.value!!.chofer) ({ rol.value = "chofer" }) else null,
                salir = salir,
              )
            }
          // "chofer" has no branch of its own and lands in the else branch, so back from the
          // walkie shows InicioScreen.
          rol.value == "walkie" -> WalkieScreen(alVolver = { rol.value = "chofer" })
          else -> InicioScreen(
            onSalir = salir,
            onWalkie = { rol.value = "walkie" },
            onAreas = if (candadoPrivacidad) ({ rol.value = "areas" }) else null,
          )
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Avisa al walkie que la app está a la vista y arranca el rastreo.
    com.quadarix.tecrisi.walkie.Walkie.aLaVista(this, true)
    Rastreo.iniciar(this)
  }

  override fun onStop() {
    // The walkie is told the app left the foreground before the activity finishes stopping.
    com.quadarix.tecrisi.walkie.Walkie.aLaVista(this, false)
    super.onStop()
  }
}

/** Pantalla de espera mientras se consultan los accesos de la cuenta. */
@Composable
fun SplashRol() {
  Surface(Modifier.fillMaxSize(), color = Paleta.fondo) {
    Box(Modifier.fillMaxSize().fondoSinister(), contentAlignment = Alignment.Center) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("SinisterAPP", color = Paleta.texto, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        CircularProgressIndicator(Modifier.padding(top = 16.dp))
      }
    }
  }
}
