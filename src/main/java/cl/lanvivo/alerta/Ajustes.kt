package cl.lanvivo.alerta

import android.content.Context
import android.content.SharedPreferences

/**
 * Dónde vive el servidor y la llave del voluntario. Se guardan con
 * SharedPreferences; el token no va cifrado.
 */
object Ajustes {

    private const val ARCHIVO = "lanvivo-alerta"

    private const val SERVIDOR_POR_DEFECTO = "https://servidor-alertas.example"

    // Dirección antigua: si está guardada, se reemplaza por la de por defecto.
    const val SERVIDOR_DE_RESPALDO = "http://servidor-local.example:8130"

    private fun prefs(cx: Context) =
        cx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    fun servidor(cx: Context): String {
        // With nothing stored, the default is returned but not written.
        val guardado = prefs(cx).getString("servidor", SERVIDOR_POR_DEFECTO) ?: SERVIDOR_POR_DEFECTO
        // Un guardado a la vieja usanza (la dirección antigua o una IP
        // "http://10.") se reescribe solo al servidor por defecto.
        if (guardado == SERVIDOR_DE_RESPALDO || guardado.startsWith("http://10.")) {
            // Persisting the default means the old address is replaced once; later reads return
            // the stored default without matching again.
            prefs(cx).edit().putString("servidor", SERVIDOR_POR_DEFECTO).apply()
            return SERVIDOR_POR_DEFECTO
        }
        return guardado
    }

    /**
     * Returns an empty string when no token is stored, so estaPuestoEnMarcha reads false.
     */
    fun token(cx: Context): String =
        prefs(cx).getString("token", "") ?: ""

    /** Encendido = hay token. */
    fun estaPuestoEnMarcha(cx: Context): Boolean = token(cx).isNotBlank()

    /**
     * Both values go in one edit, so they are written together; apply() writes asynchronously.
     */
    fun guardar(cx: Context, servidor: String, token: String) {
        prefs(cx).edit()
            .putString("servidor", servidor)
            .putString("token", token)
            .apply()
    }
}
