/*
 * Runs the one-button alert screen: a tap builds an alert with the last known position and the
 * battery level, queues it and sends it. On success it starts the capture service, a ten-second
 * cancel window and a follow-up with a fresh location. All screen state lives in Compose state
 * fields that coroutines on lifecycleScope update, so setContent redraws whenever disparar,
 * cancelar, the polling loops or the update checks change them. Each recomposition picks one
 * screen: an unskipped mandatory update first, then setup while the phone is not set up, then the
 * main button screen. Stopping capture always passes through a confirmation dialog, whether asked
 * from the screen or from an intent carrying PEDIR_CORTAR.
 */
package cl.lanvivo.alerta

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Un solo botón. Al tocarlo manda la alerta (con la última ubicación
 * conocida, sin esperar el GPS) y enseguida levanta la captura
 * automática.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Boolean intent extra; when true, onCreate or onNewIntent opens the stop-capture
         * confirmation instead of stopping right away.
         */
        const val PEDIR_CORTAR = "cl.lanvivo.alerta.PEDIR_CORTAR"
    }

    /**
     * Drives the main screen: disparar only acts from Listo, while the polling loop, the
     * countdown, cancelar and detenerRespaldo move it through Enviando, Recibida, Pendiente,
     * Grabando and Cancelada and back to Listo.
     */
    private var estado by mutableStateOf<Estado>(Estado.Listo)
    /**
     * Seconds left to cancel after a received alert; the countdown sets it to 10 and lowers it
     * once per second.
     */
    private var restanParaCancelar by mutableIntStateOf(0)
    /**
     * Null until the first check in vigilarLaCentral returns, then refreshed every 20 seconds.
     */
    private var hayCentral by mutableStateOf<Boolean?>(null)
    /**
     * Short-lived status line shared by probar and buscarAhora; each clears it after a delay.
     */
    private var ultimaPrueba by mutableStateOf<String?>(null)
    /**
     * Non-null with obligatoria set, this makes the mandatory update screen cover everything
     * unless saltarseElAviso is true.
     */
    private var novedad by mutableStateOf<Actualizador.Novedad?>(null)
    /**
     * Keeps buscarAhora from starting a second check while one is running.
     */
    private var buscandoVersion by mutableStateOf(false)
    private var bajandoActualizacion by mutableStateOf(false)

    /**
     * While true, the dialog is drawn over the main screen; only its two buttons reset it.
     */
    private var confirmandoDetener by mutableStateOf(false)

    /**
     * The result callback is empty: nothing here reacts to the user's answer.
     */
    private val pedirPermisos =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Si quedó alguna alerta pendiente en la cola, reintentarla.
        if (Cola.pendientes(this).isNotEmpty()) ReintentoWorker.programar(this)

        // Si se pidió cortar la captura, primero se pregunta: nunca
        // se corta sin confirmar.
        if (intent?.getBooleanExtra(PEDIR_CORTAR, false) == true) {
            confirmandoDetener = true
        }

        // Location, camera and microphone are checked on every launch; the notification permission
        // exists only from API 33, so it is added only there.
        val permisos = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only the missing permissions are requested; if all are granted, no dialog opens.
        val faltan = permisos.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (faltan.isNotEmpty()) pedirPermisos.launch(faltan.toTypedArray())

        // Both polling loops run on lifecycleScope, so they stop when the activity is destroyed.
        vigilarLaCentral()
        mirarSiHayAlgoEnCurso()
        // The stored offer is read now so the first frame can already show it, before the worker
        // calls below.
        novedad = Actualizador.guardada(this)
        ActualizacionWorker.programar(this)
        ActualizacionWorker.ahora(this)

        setContent {
            // Copied to a local val so the smart cast to a non-null value holds inside the when
            // branch; a delegated property can't be smart-cast.
            val anunciado = novedad
            when {
                // Una actualización obligatoria tapa la pantalla del
                // botón, salvo que el usuario elija seguir igual.
                anunciado != null && anunciado.obligatoria && !saltarseElAviso &&
                    Ajustes.estaPuestoEnMarcha(this) ->
                    ActualizacionObligatoria(
                        novedad = anunciado,
                        bajando = bajandoActualizacion,
                        onActualizar = ::actualizar,
                        onSeguirIgual = { saltarseElAviso = true },
                    )

                // Sin puesta en marcha no hay con qué dar la alerta.
                !Ajustes.estaPuestoEnMarcha(this) -> PuestaEnMarcha(
                    onActivar = ::activarConCodigo,
                    error = errorPuestaEnMarcha,
                    probando = probandoConexion,
                )

                else -> {
                    Pantalla(
                        estado = estado,
                        restanParaCancelar = restanParaCancelar,
                        hayCentral = hayCentral,
                        novedad = novedad,
                        bajandoActualizacion = bajandoActualizacion,
                        buscandoVersion = buscandoVersion,
                        onActualizar = ::actualizar,
                        onBuscarVersion = ::buscarAhora,
                        ultimaPrueba = ultimaPrueba,
                        onBoton = ::disparar,
                        onCancelar = ::cancelar,
                        onPararGrabacion = { confirmandoDetener = true },
                        onPrueba = ::probar,
                        onPonerCuadrito = ::ponerCuadrito,
                        onDejarConstancia = { informar(null) },
                        grabandoVoz = grabandoVoz,
                        alMensajeDeVoz = ::mensajeDeVoz,
                    )
                    // Drawn after Pantalla in the same branch, so the dialog sits on top of the
                    // button screen. During setup or a mandatory update the flag stays set, and
                    // the dialog appears once this branch is reached.
                    if (confirmandoDetener) {
                        ConfirmarDetener(
                            onConfirmar = {
                                confirmandoDetener = false
                                detenerRespaldo()
                            },
                            onSeguir = { confirmandoDetener = false },
                        )
                    }
                }
            }
        }
    }

    // Le pide al lanzador fijar el cuadrito; el sistema muestra su
    // propia confirmación. Si no lo admite, no hace nada.
    private fun ponerCuadrito() {
        val manager = AppWidgetManager.getInstance(this)
        val cuadrito = ComponentName(this, AlertaWidget::class.java)
        if (manager.isRequestPinAppWidgetSupported) {
            manager.requestPinAppWidget(cuadrito, null, null)
        }
    }

    /**
     * True while activarConCodigo redeems the code and sends the test alert; the setup screen
     * shows it as progress.
     */
    private var probandoConexion by mutableStateOf(false)
    private var puestoEnMarcha by mutableStateOf(false)
    private var errorPuestaEnMarcha by mutableStateOf<String?>(null)

    /**
     * Set only by the continue-anyway choice on the mandatory update screen. It is a plain field,
     * not saved, so a new activity instance shows that screen again.
     */
    private var saltarseElAviso by mutableStateOf(false)

    // Canjea el código por un token, lo guarda y manda una alerta de
    // prueba para confirmar que el teléfono quedó conectado.
    private fun activarConCodigo(codigo: String) {
        probandoConexion = true
        errorPuestaEnMarcha = null
        lifecycleScope.launch {
            // The code is trimmed, so leading or trailing spaces are not sent.
            val autorizado = Enviador.canjear(this@MainActivity, codigo.trim())
            // A null answer is treated as a rejected code; the progress flag is cleared before
            // returning.
            if (autorizado == null) {
                probandoConexion = false
                errorPuestaEnMarcha =
                    "Ese código no sirve. Puede estar mal escrito, o ya lo usó otro teléfono. Pídele uno nuevo a tu empresa."
                return@launch
            }
            // The current server value is read back and passed unchanged, together with the token
            // from the answer.
            Ajustes.guardar(this@MainActivity, Ajustes.servidor(this@MainActivity), autorizado.optString("token"))
            // The test alert carries only id, time, origin and battery, with no location. It is
            // not queued, so a failure is reported on the spot.
            val r = Enviador.enviarAlerta(
                this@MainActivity,
                JSONObject().apply {
                    put("id_local", Cola.nuevoId())
                    put("disparada", Cola.ahoraIso())
                    put("origen", "prueba")
                    put("bateria", bateria())
                },
            )
            probandoConexion = false
            if (r.ok) {
                puestoEnMarcha = true
                // Finishing and restarting runs onCreate again, so the when picks its screen
                // afresh with the new settings.
                recrear()
            } else {
                // Sin prueba no queda activo: el token se borra y la pantalla sigue siendo esta.
                Ajustes.guardar(this@MainActivity, Ajustes.servidor(this@MainActivity), "")
                errorPuestaEnMarcha = "El código sirvió, pero la prueba no llegó. Revisa tu conexión."
            }
        }
    }

    private fun recrear() {
        // Relaunches with the current intent, which may still carry PEDIR_CORTAR.
        finish(); startActivity(intent)
    }

    // Si la pantalla ya estaba arriba y vuelve a entrar un toque del
    // cuadrito (onNewIntent, no onCreate), tampoco aquí se corta sin
    // preguntar -- mismo resguardo que en la apertura.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so recrear relaunches with the latest intent and not
        // the first one.
        setIntent(intent)
        if (intent.getBooleanExtra(PEDIR_CORTAR, false)) confirmandoDetener = true
    }

    override fun onResume() {
        super.onResume()
        // Before setup, no update check runs on return.
        if (!Ajustes.estaPuestoEnMarcha(this)) return
        // Cada vez que se vuelve a la app, se revisa si hay versión nueva.
        novedad = Actualizador.guardada(this)
        ActualizacionWorker.ahora(this)
    }

    private fun buscarAhora() {
        if (buscandoVersion) return
        buscandoVersion = true
        lifecycleScope.launch {
            novedad = Actualizador.prepararEnSegundoPlano(this@MainActivity)
            // Si no había nada nuevo, decirlo por un rato.
            if (novedad == null) ultimaPrueba = "✓ tienes la última versión"
            buscandoVersion = false
            // After 6 seconds the line is cleared only if it still holds this message, so a test
            // result written meanwhile by probar stays.
            delay(6000)
            if (ultimaPrueba?.startsWith("✓ tienes") == true) ultimaPrueba = null
        }
    }

    private fun actualizar() {
        // Does nothing when there is no offer.
        val n = novedad ?: return
        // Without install permission it only asks for it; after granting, the user must tap again.
        if (!Actualizador.puedeInstalar(this)) {
            Actualizador.pedirPermisoDeInstalar(this); return
        }
        // Si el instalador ya está bajado, se instala directo.
        val listo = Actualizador.apkListo(this, n)
        // A finished download is installed directly, with no progress flag and no coroutine.
        if (listo != null) {
            Actualizador.instalar(this, listo)
            return
        }
        // Shown on screen while downloading; reset once instalarYa returns.
        bajandoActualizacion = true
        lifecycleScope.launch {
            Actualizador.instalarYa(this@MainActivity, n)
            bajandoActualizacion = false
        }
    }

    private fun vigilarLaCentral() {
        lifecycleScope.launch {
            // An endless loop that ends only when lifecycleScope is cancelled along with the
            // activity.
            while (true) {
                hayCentral = Enviador.hayCentral(this@MainActivity)
                delay(20_000)
            }
        }
    }

    // Manda una alerta marcada como prueba y muestra el resultado unos segundos.
    private fun probar() {
        vibrar(25)
        ultimaPrueba = "probando…"
        lifecycleScope.launch {
            val r = Enviador.enviarAlerta(
                this@MainActivity,
                JSONObject().apply {
                    put("id_local", Cola.nuevoId())
                    put("disparada", Cola.ahoraIso())
                    put("origen", "prueba")
                    put("bateria", bateria())
                },
            )
            ultimaPrueba = if (r.ok) "✓ probado a las ${horaLocal(r.recibida)} · llegó bien"
            else "✗ la prueba no llegó — revisa la conexión"
            // Clears the line after 8 seconds, whatever it holds by then.
            delay(8000)
            ultimaPrueba = null
        }
    }

    /** Mientras es true, el micrófono graba un mensaje de voz; el segundo toque lo manda. */
    private var grabandoVoz by mutableStateOf(false)
    private var grabadorDeVoz: MediaRecorder? = null
    private var archivoDeVoz: File? = null

    private fun mensajeDeVoz() {
        val grabador = grabadorDeVoz
        if (grabador == null) {
            val archivo = File(cacheDir, "voz-${Cola.nuevoId()}.m4a")
            grabadorDeVoz = runCatching { CapturaService.grabadorDeAudio(this, archivo).apply { start() } }
                .getOrNull() ?: return
            archivoDeVoz = archivo
            grabandoVoz = true
            return
        }
        runCatching { grabador.stop() }
        grabador.release()
        grabadorDeVoz = null
        grabandoVoz = false
        informar(archivoDeVoz)
    }

    // Deja constancia ("yo informo"): un reporte con su hora y lugar, y la voz si la hay.
    private fun informar(voz: File?) {
        vibrar(25)
        ultimaPrueba = "enviando la constancia…"
        lifecycleScope.launch {
            val idLocal = Cola.nuevoId()
            val loc = Ubicacion.ultimaConocida(this@MainActivity)
            val r = Enviador.enviarReporte(
                this@MainActivity,
                JSONObject().apply {
                    put("id_local", idLocal)
                    put("hora", Cola.ahoraIso())
                    if (voz != null) put("tipo", "voz")
                    if (loc != null) {
                        put("lat", loc.latitude)
                        put("lon", loc.longitude)
                        put("exactitud", loc.accuracy.toDouble())
                    }
                },
            )
            if (voz != null) Enviador.subirEvidencia(this@MainActivity, idLocal, voz, "voz", 1)
            ultimaPrueba = if (r.ok) "✓ constancia recibida a las ${horaLocal(r.recibida)}"
            else "✗ la constancia no llegó — revisa la conexión"
            delay(8000)
            ultimaPrueba = null
        }
    }

    private fun disparar() {
        // A second tap while sending, received, pending, recording or cancelled is ignored, so one
        // tap makes one alert.
        if (estado !is Estado.Listo) return
        vibrar(60)
        estado = Estado.Enviando

        lifecycleScope.launch {
            // This single id ties together the queue entry, the later location update, the capture
            // service, the widget state and any cancel.
            val idLocal = Cola.nuevoId()

            // Ubicación: lo último que haya, al toque, sin esperar GPS.
            val loc = Ubicacion.ultimaConocida(this@MainActivity)
            val alerta = JSONObject().apply {
                put("id_local", idLocal)
                put("disparada", Cola.ahoraIso())
                put("origen", "app")
                put("bateria", bateria())
                // With no last known position, the alert goes out without lat, lon and accuracy
                // instead of waiting.
                if (loc != null) {
                    put("lat", loc.latitude)
                    put("lon", loc.longitude)
                    put("exactitud", loc.accuracy.toDouble())
                }
            }

            // Queued before sending, so a failed send leaves the alert stored; it is removed from
            // the queue only after the server confirms.
            Cola.encolar(this@MainActivity, alerta)
            val r = Enviador.enviarAlerta(this@MainActivity, alerta)

            if (r.ok) {
                Cola.quitar(this@MainActivity, idLocal)
                estado = Estado.Recibida(horaLocal(r.recibida), idLocal)
                // The countdown, the location follow-up, capture and the widget update all start
                // only after the server has confirmed the alert.
                cuentaRegresivaParaCancelar()
                perseguirLaUbicacion(idLocal)
                CapturaService.empezar(this@MainActivity, idLocal)
                // El cuadrito también se entera de que la alerta llegó.
                EstadoWidget.poner(this@MainActivity, "recibida",
                    30000L, horaLocal(r.recibida), idLocal)
                EstadoWidget.avisarAlCuadrito(this@MainActivity)
            } else {
                // Servidor inalcanzable: queda en cola y el worker la
                // reintenta.
                estado = Estado.Pendiente(idLocal)
                ReintentoWorker.programar(this@MainActivity)
            }
        }
    }

    /**
     * Tras el disparo, busca una ubicación fresca (hasta 20 s) y, si
     * la consigue, la manda asociada a la alerta.
     */
    private fun perseguirLaUbicacion(idLocal: String) {
        lifecycleScope.launch {
            // withTimeoutOrNull gives null after 20000 ms and cancels the wait; then nothing more
            // is sent, and the alert keeps whatever position it went out with.
            val primera = withTimeoutOrNull(20_000) {
                Ubicacion.fresca(this@MainActivity)
            } ?: return@launch
            Enviador.enviarUbicacion(this@MainActivity, idLocal,
                primera.latitude, primera.longitude, primera.accuracy)
        }
    }

    private fun cuentaRegresivaParaCancelar() {
        lifecycleScope.launch {
            // Starting at 10, each pass waits one second and subtracts one, so the window lasts 10
            // seconds. It ends early when estado leaves Recibida, for example when cancelar sets
            // Cancelada.
            restanParaCancelar = VENTANA_CANCELAR
            while (restanParaCancelar > 0 && estado is Estado.Recibida) {
                delay(1000)
                restanParaCancelar--
            }
            // Only a state still at Recibida is replaced; after a cancel, cancelar keeps control
            // of estado.
            if (estado is Estado.Recibida) {
                // Pasó la ventana de cancelar; si la captura sigue, se
                // muestra como grabando.
                val enCurso = EstadoWidget.capturaEnCurso(this@MainActivity)
                estado = if (enCurso != null) Estado.Grabando(enCurso) else Estado.Listo
            }
        }
    }

    /**
     * La app se puede cerrar mientras la captura sigue. Este sondeo,
     * cada 2 s, la refleja en la pantalla: mientras haya una captura
     * en curso se muestra como grabando; cuando termina, vuelve a listo.
     */
    private fun mirarSiHayAlgoEnCurso() {
        lifecycleScope.launch {
            while (true) {
                val idLocal = EstadoWidget.capturaEnCurso(this@MainActivity)
                // Se mira a la captura, no al cuadrito.
                if (idLocal != null && estado is Estado.Listo) {
                    estado = Estado.Grabando(idLocal)
                }
                // Only Grabando falls back to Listo, and only when no capture is reported.
                if (idLocal == null && estado is Estado.Grabando) {
                    estado = Estado.Listo
                }
                delay(2000)
            }
        }
    }

    // Detener la captura local, a pedido. No anula la alerta ya
    // enviada. Cuando ya no hay nada que parar, no se hace nada.
    private fun detenerRespaldo() {
        // The id comes from the screen state first, otherwise from EstadoWidget. With no id
        // anywhere it returns before vibrating or touching anything.
        val idLocal = when (val e = estado) {
            is Estado.Grabando -> e.idLocal
            is Estado.Recibida -> e.idLocal
            else -> EstadoWidget.capturaEnCurso(this) ?: return
        }
        vibrar(25)
        CapturaService.parar(this, idLocal)
        EstadoWidget.capturaTermino(this)
        // Set to Listo at once; the 2-second poll puts Grabando back only if a capture is still
        // reported.
        estado = Estado.Listo
    }

    // Cancela una alerta recibida o pendiente: para la captura, limpia
    // el cuadrito, la quita de la cola y avisa al servidor.
    private fun cancelar() {
        // Only Recibida and Pendiente carry an id to cancel; every other state returns here with
        // no effect.
        val idLocal = when (val e = estado) {
            is Estado.Recibida -> e.idLocal
            is Estado.Pendiente -> e.idLocal
            else -> return
        }
        vibrar(30)
        // The local steps run at once, before any network call, so capture and the widget are
        // reset even if the server can't be reached.
        CapturaService.parar(this, idLocal)
        EstadoWidget.poner(this, "normal", 0)
        EstadoWidget.capturaTermino(this)
        EstadoWidget.avisarAlCuadrito(this)
        // Cancelada at once, so the countdown stops and no new alert starts while the server is
        // told; it shows until 2.5 seconds after the server answers, then the screen returns to Listo.
        estado = Estado.Cancelada
        lifecycleScope.launch {
            // The queue entry is removed before the server is told, so a Pendiente alert no longer
            // sits among the queued ones.
            Cola.quitar(this@MainActivity, idLocal)
            Enviador.cancelarAlerta(this@MainActivity, idLocal)
            delay(2500)
            estado = Estado.Listo
        }
    }

    private fun bateria(): Int {
        // The charge level as a percentage, read from BatteryManager's capacity property; it goes
        // into every alert.
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun vibrar(ms: Long) {
        // From API 31 (S) the vibrator comes from VibratorManager; older versions use the
        // deprecated vibrator service.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator
        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Turns a server timestamp with milliseconds and an offset, such as one ending in
     * 18:30:05.123Z, into 24-hour HH:mm in the phone's time zone. Null, blank or unparsable input
     * falls back to the phone's current time.
     */
    private fun horaLocal(iso: String?): String {
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        return if (iso.isNullOrBlank()) fmt.format(Date()) else runCatching {
            val p = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            fmt.format(p.parse(iso)!!)
        }.getOrElse { fmt.format(Date()) }
    }
}

private const val VENTANA_CANCELAR = 10

val NAVY = Color(0xFF0B1B26)
val NAVY_ALTO = Color(0xFF12283A)
val TURQUESA = Color(0xFF00C2D1)
val TURQUESA_FUERTE = Color(0xFF048B99)
val ROJO = Color(0xFFFF4D4D)
val TENUE = Color(0xFFCDD6E0)

@Composable
fun Pantalla(
    estado: Estado,
    restanParaCancelar: Int,
    hayCentral: Boolean?,
    novedad: Actualizador.Novedad? = null,
    bajandoActualizacion: Boolean = false,
    buscandoVersion: Boolean = false,
    grabandoVoz: Boolean = false,
    onActualizar: () -> Unit = {},
    onBuscarVersion: () -> Unit = {},
    alMensajeDeVoz: () -> Unit = {},
    ultimaPrueba: String?,
    onBoton: () -> Unit,
    onCancelar: () -> Unit,
    onPararGrabacion: () -> Unit = {},
    onPrueba: () -> Unit,
    onPonerCuadrito: () -> Unit,
    onDejarConstancia: () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(NAVY)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_lanvivo),
            contentDescription = "LANVIVO",
            modifier = Modifier
                .padding(top = 18.dp)
                .height(56.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.height(12.dp))

        // Estado de la conexión con la central.
        EstadoDeLaCentral(hayCentral)

        // Invitación a actualizar, solo si hay una versión nueva.
        if (novedad != null) {
            Row(
                Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(NAVY_ALTO)
                    .padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Versión nueva lista",
                    color = TENUE,
                    fontSize = 12.5.sp,
                )
                TextButton(onClick = onActualizar) {
                    Text(
                        if (bajandoActualizacion) "Bajando…" else "Actualizar ahora",
                        color = TURQUESA,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // The two weighted spacers split the free height equally, which keeps the panic button and
        // its message centred between the header and the bottom controls.
        Spacer(Modifier.weight(1f))

        // ── BOTÓN DE PÁNICO ─────────────────────────────────────────────
        BotonDePanico(estado, onBoton)

        Spacer(Modifier.height(26.dp))

        Mensaje(estado, restanParaCancelar, onCancelar, onPararGrabacion)

        Spacer(Modifier.weight(1f))

        if (ultimaPrueba != null) {
            Text(
                ultimaPrueba,
                color = if (ultimaPrueba.startsWith("✗")) ROJO else TURQUESA,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        Row(horizontalArrangement = Arrangement.Center) {
            TextButton(onClick = onPrueba, content = etiquetaProbar)
            TextButton(onClick = onPonerCuadrito, content = etiquetaPonerCuadrito)
        }

        Spacer(Modifier.height(4.dp))

        Button(
            onClick = onDejarConstancia,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NAVY_ALTO,
                contentColor = TURQUESA,
            ),
            content = etiquetaDejarConstancia,
        )
        Text(
            "Algo que viste y conviene que quede probado. Con foto vale más.",
            color = TENUE,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            "Queda con hora y lugar. No es una emergencia: para eso está el botón rojo.",
            color = Color(0xFF7D8B95),
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 3.dp),
        )

        TextButton(onClick = alMensajeDeVoz) {
            Text(
                if (grabandoVoz) "Grabando mensaje de voz…" else "Mandar mensaje de voz",
                color = TENUE,
                fontSize = 12.sp,
            )
        }

        TextButton(onClick = onBuscarVersion) { VersionTexto(buscandoVersion) }
    }
}

// ── Confirmación para cortar la transmisión ──────────────────────────────
@Composable
fun ConfirmarDetener(onConfirmar: () -> Unit, onSeguir: () -> Unit) {
    // The box fills the whole screen, so it covers the main screen while it is shown. It sets no
    // pointer handler of its own.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xE60B1B26))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(NAVY_ALTO)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "¿Cortar la transmisión?",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Se deja de grabar audio, fotos y video. Lo que ya se envió " +
                "queda guardado en la central; lo que venga después, no.",
                color = TENUE,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
            Spacer(Modifier.height(22.dp))
            Button(
                onClick = onConfirmar,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TURQUESA_FUERTE, contentColor = Color.White,
                ),
                content = etiquetaConfirmarDetener,
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onSeguir,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2C3A46), contentColor = Color.White,
                ),
                content = etiquetaSeguirGrabando,
            )
        }
    }
}

// ── Actualización forzada ────────────────────────────────────────────────
@Composable
fun ActualizacionObligatoria(
    novedad: Actualizador.Novedad,
    bajando: Boolean,
    onActualizar: () -> Unit,
    onSeguirIgual: () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(NAVY)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.logo_lanvivo),
            contentDescription = "LANVIVO",
            modifier = Modifier.height(56.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(26.dp))
        Text(
            "Tu botón necesita actualizarse",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Esta versión tiene una falla y no podemos garantizar que tu alerta " +
            "llegue. Se arregla en un toque.",
            color = TENUE,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp),
        )
        // Blank notes are skipped entirely so no empty padded line is left.
        if (novedad.notas.isNotBlank()) {
            Text(
                novedad.notas,
                color = Color(0xFF7D8B95),
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Spacer(Modifier.height(26.dp))
        // The button is disabled during the download so the update is not requested twice.
        Button(
            onClick = onActualizar,
            enabled = !bajando,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TURQUESA_FUERTE,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF2C3A46),
                disabledContentColor = Color(0xFF6D7D8A),
            ),
        ) {
            Text(
                if (bajando) "Bajando la versión nueva…" else "Actualizar ahora",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Versión ${novedad.nombre}",
            color = Color(0xFF52616D),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 12.dp),
        )

        TextButton(onClick = onSeguirIgual, content = etiquetaSeguirIgual)
        // The lower spacer weighs 1.4 against 1 above, which places the content slightly above the
        // vertical centre.
        Spacer(Modifier.weight(1.4f))
    }
}

// ── Puesta en marcha ─────────────────────────────────────────────────────
@Composable
fun PuestaEnMarcha(onActivar: (String) -> Unit, error: String?, probando: Boolean) {
    // The typed code lives only in this composable's remembered state. It is lost if the screen
    // leaves composition.
    var texto by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .background(NAVY)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.logo_lanvivo),
            contentDescription = "LANVIVO",
            modifier = Modifier.height(62.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(26.dp))
        Text(
            "Escribe el código que te entregó tu empresa",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Sirve una sola vez y es solo tuyo. Después tu botón queda " +
            "activo para siempre.",
            color = TENUE,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )

        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it.uppercase() },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp),
            textStyle = LocalTextStyle.current.copy(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
                textAlign = TextAlign.Center,
            ),
            placeholder = ejemploDeCodigo,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = TURQUESA,
                focusedBorderColor = TURQUESA,
                unfocusedBorderColor = Color(0xFF2C3A46),
            ),
        )

        if (error != null) {
            Text(
                error,
                color = ROJO,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 14.dp),
            )
        }

        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { onActivar(texto) },
            enabled = texto.length >= 8 && !probando,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TURQUESA_FUERTE,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF2C3A46),
                disabledContentColor = Color(0xFF6D7D8A),
            ),
        ) {
            Text(
                if (probando) "Hablando con la central…" else "Activar mi botón",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Se manda una alerta de prueba para confirmar que llega. Si no llega, " +
            "el botón no queda activo.",
            color = Color(0xFF7D8B95),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
        // The same 1 to 1.4 spacer split as the forced update screen lifts the form above the
        // centre.
        Spacer(Modifier.weight(1.4f))
    }
}

// Señal visible del estado de la central: punto de color y texto.
@Composable
private fun EstadoDeLaCentral(conectada: Boolean?) {
    // Null means the check has not finished yet. It gets a neutral colour, distinct from the red
    // used for a confirmed loss of connection.
    val (color, texto) = when (conectada) {
        true -> TURQUESA to "Central LANVIVO conectada"
        false -> ROJO to "Sin conexión con la central"
        null -> TENUE to "Comprobando la central…"
    }
    // The very large corner radius clips the row into a pill shape whatever its height.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(NAVY_ALTO)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            texto,
            color = if (conectada == false) ROJO else TENUE,
            fontSize = 12.sp,
        )
    }
}

// El botón grande. Rojo, 226 dp, una etiqueta clara y fuente gruesa.
@Composable
private fun BotonDePanico(estado: Estado, alDisparar: () -> Unit) {
    // The animation value is remembered across recompositions. The arc keeps its progress while
    // state reads such as the label text trigger redraws.
    val progreso = remember { Animatable(0f) }
    val alcance = rememberCoroutineScope()
    val habilitado = estado is Estado.Listo

    // Any state other than Listo drops the arc to empty at once, so after a send the ring does not
    // stay full or half full. The effect runs again only when estado changes.
    LaunchedEffect(estado) {
        if (estado !is Estado.Listo) progreso.snapTo(0f)
    }

    // The ring box is 272 dp around a 226 dp button, which leaves 23 dp on each side for the 9 dp
    // arc plus a gap.
    Box(Modifier.size(272.dp), contentAlignment = Alignment.Center) {
        // Arco de carga mientras se mantiene apretado.
        Canvas(Modifier.fillMaxSize()) {
            val grosor = 9.dp.toPx()
            // Both arcs are inset by half the stroke width so the 9 dp stroke stays inside the 272
            // dp canvas. A stroke is centred on its path, so without the inset half of it would be
            // clipped at the edges.
            drawArc(
                color = Color(0x2200C2D1),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(grosor / 2, grosor / 2),
                size = Size(size.width - grosor, size.height - grosor),
                style = Stroke(grosor),
            )
            // Nothing is drawn at zero progress, leaving only the faint full ring as the track.
            if (progreso.value > 0f) {
                drawArc(
                    color = TURQUESA,
                    startAngle = -90f,
                    sweepAngle = progreso.value * 360f,
                    useCenter = false,
                    topLeft = Offset(grosor / 2, grosor / 2),
                    size = Size(size.width - grosor, size.height - grosor),
                    style = Stroke(grosor),
                )
            }
        }

        Box(
            Modifier
                .size(226.dp)
                .clip(CircleShape)
                .background(if (habilitado) ROJO else Color(0xFF7A1230))
                .pointerInput(habilitado) {
                    // While disabled, no gesture detector is installed, so presses do nothing and
                    // the arc never starts.
                    if (!habilitado) return@pointerInput
                    // Each press starts a fresh fill from the current arc value. A quick second
                    // press that lands during the 180 ms return animation resumes from partway and
                    // so needs less than two seconds.
                    detectTapGestures(onPress = alPresionar(alcance, progreso, alDisparar))
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (estado is Estado.Enviando) "ENVIANDO" else "AYUDA",
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
        }
    }
}

@Composable
private fun Mensaje(estado: Estado, restan: Int, alCancelar: () -> Unit, alDetener: () -> Unit) {
    // Every Estado subtype has its own branch here. A new subtype must be added to this when.
    when (estado) {
        is Estado.Listo -> Text(
            "Mantén apretado 2 segundos",
            color = TENUE,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        is Estado.Enviando -> Text(
            "Enviando…",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        is Estado.Recibida -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "LANVIVO recibió tu alerta · ${estado.hora}",
                color = TURQUESA,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Un operador fue notificado.",
                color = TENUE,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The cancel button shows only while restan is positive. Once the count reaches zero
            // the button disappears, and a received alert can no longer be cancelled from here.
            if (restan > 0) {
                Button(
                    onClick = alCancelar,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TURQUESA_FUERTE,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.padding(top = 16.dp),
                ) {
                    // The remaining count is shown inside the label, for example "(7)" with seven
                    // left. It updates on each recomposition as restan changes.
                    Text("Fue sin querer, cancelar  ($restan)", fontSize = 14.sp)
                }
            }
        }
        is Estado.Pendiente -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Sin señal — tu alerta está guardada",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Se envía sola apenas vuelva la conexión.",
                color = TENUE,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Mientras no llegue, también se puede cancelar.
            Button(
                onClick = alCancelar,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TURQUESA_FUERTE,
                    contentColor = Color.White,
                ),
                modifier = Modifier.padding(top = 16.dp),
                content = etiquetaCancelarPendiente,
            )
        }
        is Estado.Cancelada -> Text(
            "Alerta cancelada",
            color = TENUE,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        is Estado.Grabando -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Guardando respaldo",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "La central ya fue avisada. Se está grabando audio, fotos y video.",
                color = TENUE,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Botón para cortar la grabación.
            Button(
                onClick = alDetener,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TURQUESA_FUERTE,
                    contentColor = Color.White,
                ),
                modifier = Modifier.padding(top = 16.dp),
                content = etiquetaCortar,
            )
        }
    }
}
