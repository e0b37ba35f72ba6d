package cl.lanvivo.alerta

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Cola offline de alertas pendientes, persistida como un JSON array en
 * filesDir.
 *
 * Cada elemento es un JSONObject; se identifica por su campo id_local.
 */
object Cola {

    private fun archivo(cx: Context) = File(cx.filesDir, "pendientes.json")

    /**
     * 32 hex digits without dashes, cut to 20, prefixed "a-": 22 characters.
     */
    fun nuevoId(): String =
        "a-" + UUID.randomUUID().toString().replace("-", "").take(20)

    fun ahoraIso(): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; UTC plus the
        // literal Z gives e.g. 2024-01-05T13:07:09.120Z.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Read, append and write run under the object's lock, so concurrent callers in this process
     * cannot drop each other's alerts.
     */
    @Synchronized
    @Throws(IOException::class)
    fun encolar(cx: Context, alerta: JSONObject) {
        val lista = leer(cx)
        lista.put(alerta)
        escribir(cx, lista)
    }

    @Synchronized
    fun quitar(cx: Context, idLocal: String) {
        val lista = leer(cx)
        val nueva = JSONArray()
        // Rebuilds the array without every entry whose id_local matches; duplicates all go, and an
        // unknown id leaves the list unchanged but still rewrites the file.
        for (i in 0 until lista.length()) {
            val alerta = lista.getJSONObject(i)
            if (alerta.optString("id_local") != idLocal) nueva.put(alerta)
        }
        escribir(cx, nueva)
    }

    @Synchronized
    fun pendientes(cx: Context): List<JSONObject> {
        val lista = leer(cx)
        return (0 until lista.length()).map { lista.getJSONObject(it) }
    }

    // Un archivo ilegible o corrupto se trata como cola vacia.
    private fun leer(cx: Context): JSONArray {
        val f = archivo(cx)
        if (!f.exists()) return JSONArray()
        // Any parse failure yields an empty array, so the next encolar or quitar overwrites the
        // damaged file and its contents are lost.
        return runCatching { JSONArray(f.readText()) }.getOrElse { JSONArray() }
    }

    @Throws(IOException::class)
    private fun escribir(cx: Context, lista: JSONArray) {
        // fsync para forzar que la escritura llegue al disco antes de cerrar.
        FileOutputStream(archivo(cx)).use { fos ->
            fos.write(lista.toString().toByteArray())
            fos.flush()
            fos.fd.sync()
        }
    }
}
