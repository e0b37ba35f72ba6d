package cl.lanvivo.alerta

import android.content.Context
import android.content.Intent

/** El estado del cuadrito, guardado en preferencias y compartido con AlertaWidget.
    Una cara con duración vencida vuelve sola: "enviando" pasa a "pendiente" y las
    demás a la normal. */
object EstadoWidget {
    private const val ARCHIVO = "lanvivo-alerta-widget"

    const val NORMAL = "normal"
    const val ENVIANDO = "enviando"
    const val RECIBIDA = "recibida"
    const val CONFIRMAR = "confirmar"
    const val PENDIENTE = "pendiente"

    private const val DUDA_MS = 5000L

    fun ventanaDeDuda() = DUDA_MS

    private fun p(cx: Context) = cx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    /** La cara vigente; si su duración venció, "enviando" pasa a "pendiente" por 60 s
        y cualquier otra vuelve a la normal. */
    fun cara(cx: Context): String {
        val c = p(cx).getString("cara", NORMAL) ?: NORMAL
        val vence = p(cx).getLong("vence", 0)
        // Expiry runs only when a face is read, so a lapsed face stays stored until someone asks
        // for it; vence of zero means permanent and never expires.
        if (c != NORMAL && vence > 0 && System.currentTimeMillis() > vence) {
            val volver = if (c == ENVIANDO) PENDIENTE else NORMAL
            // The rewrite starts a fresh timer, so "pendiente" lasts 60 s from this read, then
            // falls back to normal on a later read.
            poner(cx, volver, if (volver == PENDIENTE) 60_000 else 0)
            return volver
        }
        return c
    }

    /** duraMs = 0 ⇒ permanente. */
    fun poner(cx: Context, cara: String, duraMs: Long, hora: String? = null, idLocal: String? = null) {
        p(cx).edit().apply {
            putString("cara", cara)
            // Stores an absolute deadline, for example now + 5000 for a 5 s face; a zero or
            // negative duration stores 0, meaning no expiry.
            putLong("vence", if (duraMs > 0) System.currentTimeMillis() + duraMs else 0L)
            // Null leaves the earlier hora and id_local in place, so they outlive the face that
            // wrote them.
            if (hora != null) putString("hora", hora)
            if (idLocal != null) putString("id_local", idLocal)
            apply()
        }
    }
    fun hora(cx: Context) = p(cx).getString("hora", "") ?: ""
    fun idLocal(cx: Context) = p(cx).getString("id_local", "") ?: ""

    /** Marca una captura en curso, con un tope de duración por si nunca se avisa su término. */
    fun capturaEmpezo(cx: Context, idLocal: String, duraMs: Long) {
        p(cx).edit().putString("captura_id", idLocal)
            .putLong("captura_vence", System.currentTimeMillis() + duraMs).apply()
    }
    /** El id de la captura en curso, o null si no hay una o ya venció. */
    fun capturaEnCurso(cx: Context): String? {
        val id = p(cx).getString("captura_id", "") ?: ""
        if (id.isBlank()) return null
        // A missing captura_vence reads as 0, so an id without a deadline counts as already
        // expired and is cleared here.
        if (System.currentTimeMillis() > p(cx).getLong("captura_vence", 0)) {
            capturaTermino(cx)
            return null
        }
        return id
    }
    fun capturaTermino(cx: Context) {
        p(cx).edit().remove("captura_id").remove("captura_vence").apply()
        // Ending a capture also drops any pending cut confirmation, so a doubt window never
        // carries over to the next capture.
        olvidarCorte(cx)
    }

    /** Abre una ventana de duda de DUDA_MS durante la cual el corte queda por confirmar. */
    fun pedirConfirmacionDeCorte(cx: Context) {
        p(cx).edit().putLong("corte_duda_vence", System.currentTimeMillis() + DUDA_MS).apply()
    }
    /**
     * A missing key reads as 0, which is always in the past, so there is no doubt until
     * pedirConfirmacionDeCorte runs.
     */
    fun corteEnDuda(cx: Context) = System.currentTimeMillis() < p(cx).getLong("corte_duda_vence", 0)
    fun olvidarCorte(cx: Context) {
        p(cx).edit().remove("corte_duda_vence").apply()
    }

    /** Despierta al cuadrito para que vuelva a pintarse. */
    fun avisarAlCuadrito(cx: Context) =
        cx.sendBroadcast(
            Intent(cx, AlertaWidget::class.java)
                .setAction("cl.lanvivo.alerta.VENCER"),
        )

    /** Los segundos que le quedan a la duración. */
    fun restan(cx: Context): Int {
        val vence = p(cx).getLong("vence", 0)
        if (vence == 0L) return 0
        // Integer division truncates, so 1999 ms left reports 1; a past deadline gives 0, never a
        // negative number.
        return (((vence - System.currentTimeMillis()) / 1000).toInt()).coerceAtLeast(0)
    }
}
