package com.quadarix.tecrisi.walkie

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.NotaWalkie
import com.quadarix.tecrisi.net.PresenteWalkie
import com.quadarix.tecrisi.rastreo.Rastreo
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Walkie-talkie de voz. Mientras la app está a la vista y hay sesión escucha el canal (long poll)
 * y toca una tras otra las notas que llegan; mantener el botón graba y al soltar se envía.
 */
object Walkie {
    // Lo que la pantalla muestra; todo es estado de Compose.
    /** A quién se habla; null = a todos. */
    var destino by mutableStateOf<PresenteWalkie?>(null)
    var presentes by mutableStateOf(emptyList<PresenteWalkie>())
        private set
    var hablandoOtros by mutableStateOf(emptyList<PresenteWalkie>())
        private set
    var sonando by mutableStateOf<NotaWalkie?>(null)
        internal set
    var aviso by mutableStateOf<String?>(null)
    var transmitiendo by mutableStateOf(false)
        private set
    /** Últimos mensajes, en el orden en que llegaron. */
    var historial by mutableStateOf(emptyList<NotaWalkie>())
        private set

    /** Notas por tocar, en el orden en que llegaron. */
    val cola = Channel<NotaWalkie>(Channel.UNLIMITED)

    /**
     * Main dispatcher, so every Compose state write happens on the main thread. SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: Context? = null
    private var escucha: Job? = null
    private var reproduccion: Job? = null

    // Posición en el canal: último mensaje visto y marca de cambio de los presentes.
    private var ultimoId: Int? = null
    private var cambio = 0.0

    private var grabadora: MediaRecorder? = null
    private var inicio = 0L

    /** La app entra o sale de la vista: con sesión escucha el canal; fuera de la vista deja de escuchar. */
    fun aLaVista(c: Context, visible: Boolean) {
        // Leaving the view cancels only the listening loop. The playback job and the queued notes
        // are kept.
        if (!visible) { escucha?.cancel(); return }
        // Without a session nothing starts, and app is not updated.
        if (!Api.conSesion) return
        app = c.applicationContext
        actualizar(c)
        reproducir(c)
    }

    private fun actualizar(c: Context) {
        // `!= true` covers both a null job and a finished one, so at most one listening loop runs
        // at a time.
        if (escucha?.isActive != true) escucha = scope.launch(block = WalkieActualizarClosure(c))
    }

    private fun reproducir(c: Context) {
        if (reproduccion?.isActive != true) {
            reproduccion = scope.launch(block = WalkieReproducirClosure(c.applicationContext))
        }
    }

    /** Long poll del canal mientras haya sesión, hasta que se cancela. */
    suspend fun escuchar(app: Context) {
        while (Api.conSesion) {
            val e = try {
                // esperar queda debajo de los 30 s de lectura de Api.
                Api.walkieEstado(ultimoId, 25, cambio, Rastreo.dispositivo(app))
            } catch (x: CancellationException) {
                // Cancellation is rethrown so cancelling the job ends the loop instead of counting
                // as a network error.
                throw x
            } catch (x: Exception) {
                // Any other failure waits 5 s and retries with the same ultimoId and cambio.
                delay(5000)
                continue
            }
            presentes = e.presentes
            // The user's own entry never counts as someone else talking.
            hablandoOtros = e.presentes.filter { it.hablando && it.usuarioId != Api.usuarioId }
            cambio = e.cambio
            // La primera respuesta solo llena el historial; lo que llega después se toca.
            if (ultimoId != null) {
                for (n in e.mensajes.filter { it.usuarioId != Api.usuarioId }) {
                    // Alerts sound right away and skip the queue. Other notes wait their turn.
                    if (n.esAlerta) Tonos.alerta(app) else cola.send(n)
                }
            }
            // Own messages and the first response go into the history too. Only the newest 50 are
            // kept.
            historial = (historial + e.mensajes).takeLast(50)
            // Updated last, so the first pass still sees null and only fills the history.
            ultimoId = e.ultimoId
        }
    }

    /** Descarga la nota y la toca; vuelve cuando termina. */
    suspend fun tocar(c: Context, nota: NotaWalkie) {
        sonando = nota
        val audio = Api.walkieAudio(nota.id)
        val f = File(c.cacheDir, "walkie-${nota.id}.m4a")
        // The write runs on IO so the main thread is not blocked by disk access.
        withContext(Dispatchers.IO) { f.writeBytes(audio) }
        try {
            val mp = MediaPlayer()
            // A failed prepare never reaches the suspend block, so the player is released here
            // before rethrowing.
            try { mp.setDataSource(f.path); mp.prepare() } catch (e: Exception) { mp.release(); throw e }
            suspendCancellableCoroutine<Unit> { cont ->
                mp.setOnCompletionListener(WalkieTocarClosure2x1x1(cont))
                mp.setOnErrorListener(WalkieTocarClosure2x1x2(cont))
                // Listeners and the cancellation handler are set before start, so a fast
                // completion or error is not missed.
                cont.invokeOnCancellation(WalkieTocarClosure2x3(mp))
                mp.start()
            }
        } finally {
            // The temporary file is removed after completion, an error or cancellation.
            f.delete()
        }
    }

    /** Empieza a grabar; false solo si falta el permiso del micrófono. */
    fun apretar(c: Context): Boolean {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) return false
        // A second press while recording returns true without creating another recorder.
        if (grabadora != null) return true
        val ctx = c.applicationContext
        app = ctx
        // From API 31 the recorder takes a context; older versions use the deprecated no-argument
        // constructor.
        val g = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            g.setAudioSource(MediaRecorder.AudioSource.MIC)
            g.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            g.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // The same cache file is reused and overwritten on every recording.
            g.setOutputFile(archivo(ctx).path)
            // Una nota dura a lo más un minuto: entonces se suelta sola.
            g.setMaxDuration(60_000)
            g.setOnInfoListener { _, que, _ ->
                if (que == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    scope.launch(block = WalkieApretarClosure1x1(app))
                }
            }
            // MediaRecorder requires this order: source, format, encoder and file, then prepare,
            // then start.
            g.prepare()
            g.start()
        } catch (e: Exception) {
            // Con permiso pero sin micrófono no hay nada que pedir: soltar no hará nada.
            g.release()
            aviso = "No se pudo usar el micrófono"
            return true
        }
        grabadora = g
        // elapsedRealtime is used so a change of wall clock does not alter the measured duration.
        inicio = SystemClock.elapsedRealtime()
        transmitiendo = true
        scope.launch(block = WalkieApretarClosure2(app))
        scope.launch(block = WalkieApretarClosure3(app))
        return true
    }

    /** Deja de grabar y manda la nota; una segunda llamada no hace nada. */
    fun soltar(c: Context) {
        val g = grabadora ?: return
        // Cleared before stopping, so a second call returns at once.
        grabadora = null
        transmitiendo = false
        val duracion = SystemClock.elapsedRealtime() - inicio
        // Menos de medio segundo, o una grabación que falló, no es nota.
        val audio = runCatching { g.stop(); archivo(c).readBytes() }.getOrNull()
        g.release()
        // The pair is the audio bytes and the duration in ms. A 400 ms press, or empty bytes,
        // gives null.
        val nota = audio?.takeIf { it.isNotEmpty() && duracion >= 500 }?.let { it to duracion }
        // destino is read at release time, not when recording started.
        scope.launch(block = WalkieSoltarClosure(nota, destino, Rastreo.dispositivo(c)))
    }

    private fun archivo(c: Context) = File(c.applicationContext.cacheDir, "walkie.m4a")

    /** Manda la alerta de peligro. */
    fun alertar(c: Context) {
        app = c.applicationContext
        scope.launch(block = WalkieAlertarClosure(app))
    }

    /** Al cerrar la sesión: deja de escuchar y de tocar, suelta el micrófono y olvida el canal. */
    fun apagar() {
        escucha?.cancel(); reproduccion?.cancel()
        grabadora?.let { runCatching { it.stop() }; it.release() }
        grabadora = null
        // This drains queued notes without suspending.
        while (cola.tryReceive().isSuccess) Unit
        destino = null; presentes = emptyList(); hablandoOtros = emptyList(); sonando = null
        aviso = null; transmitiendo = false; historial = emptyList()
        // With ultimoId null again, the first response after the next session fills the history
        // without being played.
        ultimoId = null; cambio = 0.0
    }
}
