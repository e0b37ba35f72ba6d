package cl.lanvivo.alerta

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * El botón de alerta en la pantalla de inicio.
 *
 * Se repinta con un `RemoteViews` cada vez que cambia el estado.
 *
 * Máquina de estados (la cara del widget):
 * - "normal": "AYUDA"; si hay una captura en curso, el pie lo indica y
 *   aparece "Cortar".
 * - "confirmar": primera mitad de la doble confirmación.
 * - "enviando": la alerta se está entregando a la central.
 * - "recibida": la central confirmó la recepción; se muestra la hora.
 * - "pendiente": la alerta no se pudo entregar ahora y quedó en la cola local.
 *
 * Cada ventana de tiempo ("confirmar" 5 s, "enviando" tope 25 s, "recibida"
 * 30 s, "pendiente" 2 min) la vigila una alarma (AlarmManager vía
 * [despertarPara] + `VENCER`) que repinta el widget al vencer.
 */
class AlertaWidget : AppWidgetProvider() {

    override fun onUpdate(cx: Context, gestor: AppWidgetManager, ids: IntArray) {
        pintar(cx)
    }

    override fun onAppWidgetOptionsChanged(cx: Context, gestor: AppWidgetManager, appWidgetId: Int, opciones: Bundle) {
        pintar(cx)
    }

    override fun onReceive(cx: Context, intent: Intent) {
        super.onReceive(cx, intent)
        when (intent.action) {
            VENCER -> pintar(cx)
            TOCAR -> tocar(cx)
            CANCELAR -> cancelar(cx)
        }
    }

    // --- Acciones del botón, según la cara actual ---

    private fun tocar(cx: Context) {
        // Each tap acts on the face stored at that moment; a "confirmar" that has expired has
        // already been repainted as "normal" by the VENCER alarm.
        when (EstadoWidget.cara(cx)) {

            // Normal → pide confirmación. Nada se envía todavía.
            "normal" -> {
                vibrar(cx, 18)
                EstadoWidget.poner(cx, "confirmar", VENTANA_CONFIRMAR)
                despertarPara(cx, VENTANA_CONFIRMAR)
                pintar(cx)
            }

            // Segundo toque a tiempo → se envía la alerta.
            "confirmar" -> {
                vibrar(cx, 70)
                enviar(cx)
            }

            // En las demás caras el botón no dispara nada nuevo: abre la app.
            else -> {
                // A broadcast receiver has no task of its own, so starting an activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                cx.startActivity(Intent(cx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /**
     * Arranca el envío de verdad. La alerta se encola antes que nada, para
     * que no se pierda si la entrega falla.
     *
     * El try/finally con goAsync() garantiza avisarle al sistema que
     * terminamos, pase lo que pase — incluso si `Enviador.enviarAlerta`
     * llegara a tirar alguna excepción inesperada.
     */
    private fun enviar(cx: Context) {
        val idLocal = Cola.nuevoId()
        val alerta = JSONObject().apply {
            put("id_local", idLocal)
            put("disparada", Cola.ahoraIso())
            put("origen", "widget")
        }
        // The alert is queued before any state change or network call, so a process death or
        // failed delivery still leaves it for ReintentoWorker to send later.
        Cola.encolar(cx, alerta)

        // TOPE_ENVIANDO caps how long "enviando" can show; the alarm repaints when it runs out
        // even if no result arrives.
        EstadoWidget.poner(cx, "enviando", TOPE_ENVIANDO, idLocal = idLocal)
        // Si el envío no termina a tiempo, la alarma vuelve a pintar el
        // botón al vencer el tope, aunque el proceso haya muerto.
        despertarPara(cx, TOPE_ENVIANDO)
        pintar(cx)

        // goAsync keeps the broadcast alive past onReceive so the coroutine can finish its network
        // call; finish() must run exactly once, which the finally guarantees even if sending
        // throws.
        val resultado = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ent = Enviador.enviarAlerta(cx, alerta)
                if (ent.ok) {
                    // The alert leaves the queue only after the central confirms it; on failure it
                    // stays queued and the retry worker takes over.
                    Cola.quitar(cx, idLocal)
                    EstadoWidget.poner(
                        cx,
                        "recibida",
                        VENTANA_CANCELAR,
                        horaLocal(ent.recibida),
                        idLocal
                    )
                    despertarPara(cx, VENTANA_CANCELAR)
                    // La ubicación viaja bajo el mismo id_local de la alerta.
                    perseguirLaUbicacion(cx, idLocal)
                    CapturaService.empezar(cx, idLocal)
                } else {
                    // "pendiente" is shown for 2 min while ReintentoWorker keeps trying in the
                    // background.
                    EstadoWidget.poner(cx, "pendiente", 120_000L, idLocal = idLocal)
                    ReintentoWorker.programar(cx)
                    despertarPara(cx, 120_000L)
                }
                pintar(cx)
            } finally {
                resultado.finish()
            }
        }
    }

    /**
     * Cancela desde el botón. En reposo, el primer toque solo pide
     * confirmación; el siguiente detiene la captura en curso y vuelve a la
     * cara normal. Con una alerta recibida o pendiente, además la quita de
     * la cola y avisa la cancelación a la central.
     */
    private fun cancelar(cx: Context) {
        // Read before the state is reset to "normal" below, since that call may drop the stored
        // id.
        val idLocal = EstadoWidget.idLocal(cx)
        val enReposo = (EstadoWidget.cara(cx) == "normal")
        // A cut from rest needs two taps: the first only marks the doubt and arms an alarm that
        // clears the prompt when the doubt window ends.
        if (enReposo && !EstadoWidget.corteEnDuda(cx)) {
            vibrar(cx, 18)
            EstadoWidget.pedirConfirmacionDeCorte(cx)
            despertarPara(cx, EstadoWidget.ventanaDeDuda())
            pintar(cx)
            return
        }
        vibrar(cx, 30)

        // Acción local síncrona: el botón vuelve a normal ya.
        val cap = EstadoWidget.capturaEnCurso(cx)
        // If no capture is recorded, the alert's id is used instead, so stopping still targets the
        // last alert.
        CapturaService.parar(cx, cap ?: idLocal)
        EstadoWidget.capturaTermino(cx)
        EstadoWidget.poner(cx, "normal", 0)
        pintar(cx)
        // From rest nothing was sent or queued for this tap, so there is nothing to withdraw or
        // cancel at the central.
        if (enReposo) return

        // Red: la alerta ya salió o quedó en cola — se retira y se cancela.
        val resultado = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The queue entry is removed before the cancel is sent, so a retry cannot deliver
                // an alert that was already cancelled.
                Cola.quitar(cx, idLocal)
                Enviador.cancelarAlerta(cx, idLocal)
            } finally {
                resultado.finish()
            }
        }
    }

    // --- Seguimiento del GPS ---

    /**
     * Envía la última ubicación conocida bajo el id_local de la alerta.
     * Silencioso si no hay ubicación disponible.
     */
    internal fun perseguirLaUbicacion(cx: Context, idLocal: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // With no last known location nothing is sent and no error is raised.
            val loc = Ubicacion.ultimaConocida(cx) ?: return@launch
            Enviador.enviarUbicacion(cx, idLocal, loc.latitude, loc.longitude, loc.accuracy)
        }
    }

    // --- Pintado de la cara ---

    /**
     * Se repinta en cada instancia del widget. Le pide a `AppWidgetManager`
     * el tamaño actual del widget para adaptar el botón y los textos.
     */
    internal fun pintar(cx: Context) {
        val gestor = AppWidgetManager.getInstance(cx)
        val ids = gestor.getAppWidgetIds(ComponentName(cx, AlertaWidget::class.java))
        for (id in ids) {
            val opciones = gestor.getAppWidgetOptions(id)
            // 150 dp is the fallback when the host reports no size, which keeps every optional
            // text visible.
            val ancho = opciones.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)
            val alto = opciones.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150)
            gestor.updateAppWidget(id, construir(cx, ancho, alto))
        }
    }

    private fun construir(cx: Context, anchoDp: Int, altoDp: Int): RemoteViews {
        val vistas = RemoteViews(cx.packageName, R.layout.wid_alerta)
        val cara = EstadoWidget.cara(cx)

        // Lado del botón = el menor entre el ancho y el alto disponibles,
        // descontando el espacio de los textos (más en las caras con
        // "Cancelar"), acotado entre 92 y 190 dp.
        val reservaAlto = if (cara == "recibida" ||
            cara == "pendiente") 112 else 78
        // Example: a 180×200 dp widget in "recibida" gives min(162, 88) = 88, raised to the floor
        // of 92; a 300×400 dp widget gives min(282, 322) = 282, capped at 190.
        val lado = minOf(anchoDp - 18, altoDp - reservaAlto).coerceIn(92, 190)

        // The footer hides below 140 dp of height and the brand below 120 dp, so a short widget
        // keeps only the button and its label.
        vistas.setViewVisibility(R.id.wid_pie, if (altoDp < 140) View.GONE else View.VISIBLE)
        vistas.setViewVisibility(R.id.wid_marca, if (altoDp < 120) View.GONE else View.VISIBLE)

        // Rótulo, factor de tamaño del rótulo y pie, según la cara.
        val (rotulo, factorTexto, pie) = when (cara) {
            "enviando" -> {
                Triple("ENVIANDO", 0.135f, "Avisando a la central…")
            }

            "recibida" -> {
                val hora = EstadoWidget.hora(cx)
                Triple("AVISADO", 0.140f, "VIGILIA recibió tu alerta · $hora")
            }

            "confirmar" ->
                Triple("TOCA\nDE NUEVO", 0.135f, "Confirma para avisar a la central")

            "pendiente" ->
                Triple("GUARDADA", 0.125f, "Sin señal. Se envía sola al volver.")

            else -> {
                // En reposo el pie refleja si hay una captura en curso.
                when {
                    EstadoWidget.capturaEnCurso(cx) == null ->
                        Triple("AYUDA", 0.155f, "Toca dos veces para pedir ayuda")
                    EstadoWidget.corteEnDuda(cx) ->
                        Triple("AYUDA", 0.155f, "¿Cortar? Toca otra vez para confirmar")
                    else ->
                        Triple("AYUDA", 0.155f, "Grabando respaldo…")
                }
            }
        }

        val grabaViva = EstadoWidget.capturaEnCurso(cx) != null

        // setViewLayoutWidth/Height exist only from Android 12; on older versions the button keeps
        // the size from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vistas.setViewLayoutWidth(R.id.wid_boton, lado.toFloat(), android.util.TypedValue.COMPLEX_UNIT_DIP)
            vistas.setViewLayoutHeight(R.id.wid_boton, lado.toFloat(), android.util.TypedValue.COMPLEX_UNIT_DIP)
            // El escudo ocupa un tercio del lado del botón.
            val escudo = lado * 0.34f
            vistas.setViewLayoutWidth(R.id.wid_escudo, escudo, android.util.TypedValue.COMPLEX_UNIT_DIP)
            vistas.setViewLayoutHeight(R.id.wid_escudo, escudo, android.util.TypedValue.COMPLEX_UNIT_DIP)
        }

        // El escudo solo se muestra en reposo y con la alerta recibida.
        vistas.setViewVisibility(
            R.id.wid_escudo,
            if (cara == "normal" || cara == "recibida")
                View.VISIBLE else View.GONE
        )
        vistas.setInt(
            R.id.wid_boton,
            "setBackgroundResource",
            if (cara == "confirmar") R.drawable.wid_boton_confirmar
            else R.drawable.wid_boton_rojo
        )
        vistas.setTextViewText(R.id.wid_rotulo, rotulo)
        // Un solo factor por cara — calculado arriba.
        vistas.setTextViewTextSize(
            R.id.wid_rotulo, android.util.TypedValue.COMPLEX_UNIT_SP, lado * factorTexto
        )
        vistas.setTextViewText(R.id.wid_pie, pie)

        // El cancelar se muestra con la alerta recibida o pendiente, y
        // también en reposo mientras haya una captura en curso.
        if (cara == "recibida" || cara == "pendiente" || grabaViva) {
            vistas.setViewVisibility(R.id.wid_cancelar, View.VISIBLE)
            // In reposo the button says "Cortar", and "¿Seguro?" once the first tap has asked for
            // confirmation.
            val rotuloCancelar = if (cara != "normal") "Cancelar"
                else if (EstadoWidget.corteEnDuda(cx)) "¿Seguro?" else "Cortar"
            vistas.setTextViewText(R.id.wid_cancelar, rotuloCancelar)
        } else {
            vistas.setViewVisibility(R.id.wid_cancelar, View.GONE)
        }

        // Request codes 101 and 102 keep the two click intents apart, since their intents differ
        // only by action.
        vistas.setOnClickPendingIntent(R.id.wid_boton, difundir(cx, TOCAR, 101))
        vistas.setOnClickPendingIntent(R.id.wid_cancelar, difundir(cx, CANCELAR, 102))
        return vistas
    }

    /**
     * Construye el PendingIntent que vuelve a llegar a [onReceive] con la
     * acción indicada. Android 12 exige indicar `FLAG_IMMUTABLE` o
     * `FLAG_MUTABLE` de forma explícita.
     */
    private fun difundir(cx: Context, accion: String, codigo: Int): PendingIntent =
        PendingIntent.getBroadcast(
            cx, codigo,
            Intent(cx, AlertaWidget::class.java).setAction(accion),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Alarma única que repinta el widget cuando vence un plazo. */
    internal fun despertarPara(cx: Context, enMs: Long) {
        val am = cx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Every alarm reuses request code 103 with the same intent, so a new call replaces the
        // pending alarm instead of adding one: only the latest deadline repaints. The extra 400 ms
        // lets the stored window expire before the repaint reads the state.
        am.set(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + enMs + 400,
            difundir(cx, VENCER, 103)
        )
    }

    private fun vibrar(cx: Context, ms: Long) {
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (cx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else
            @Suppress("DEPRECATION") (cx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    companion object {
        const val TOCAR = "cl.lanvivo.alerta.TOCAR"
        const val CANCELAR = "cl.lanvivo.alerta.CANCELAR"
        const val VENCER = "cl.lanvivo.alerta.VENCER"

        private const val VENTANA_CONFIRMAR = 5_000L
        private const val TOPE_ENVIANDO = 25_000L
        private const val VENTANA_CANCELAR = 30_000L
    }

    /**
     * Interpreta un timestamp ISO del servidor convirtiéndolo a hora local
     * del celular (para mostrar "HH:MM" en el pie del widget cuando la
     * central confirma la recepción).
     */
    internal fun horaLocal(iso: String?): String {
        // If the time is blank or cannot be parsed, the phone's current time is shown, so the
        // footer always has an hour.
        val salida = SimpleDateFormat("HH:mm", Locale.US)
        if (iso.isNullOrBlank()) return salida.format(Date())
        return runCatching {
            // Accepts only milliseconds with an offset, such as "2024-05-01T12:30:00.000Z"; any
            // other shape falls back to the local time.
            val entrada = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            salida.format(entrada.parse(iso)!!)
        }.getOrDefault(salida.format(Date()))
    }
}
