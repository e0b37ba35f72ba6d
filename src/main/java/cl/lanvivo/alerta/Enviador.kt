package cl.lanvivo.alerta

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Habla con la central. La respuesta trae:
 *   "ok"        → la central confirma.
 *   "recibida"  → lo que la central dice haber recibido (o "recibido").
 *   "repetida"  → ya estaba registrada (el envío llegó dos veces).
 * Si el servidor no responde o no confirma, se devuelve ok=false.
 *
 * Prueba el servidor que el botón tiene guardado y, si no confirma,
 * cae al punto de acceso (modo refugio).
 */
object Enviador {

    data class Respuesta(val ok: Boolean, val recibida: String?, val repetida: Boolean)

    /** Manda una alerta preparada. */
    suspend fun enviarAlerta(cx: Context, alerta: JSONObject): Respuesta =
        postear(cx, "/api/v1/alerta", alerta)

    /** Manda la orden de CANCELAR una alerta (el falso positivo). */
    suspend fun cancelarAlerta(cx: Context, idLocal: String): Respuesta =
        postear(cx, "/api/v1/alerta/$idLocal/cancelar", null)

    /**
     * Actualiza la ubicación de una alerta YA enviada (seguimiento en vivo). Llega por
     * el mismo canal (servidor primario → punto de acceso).
     */
    suspend fun enviarUbicacion(cx: Context, idLocal: String, lat: Double, lon: Double, exactitud: Float): Respuesta =
        postear(cx, "/api/v1/alerta/$idLocal/ubicacion",
            JSONObject().put("lat", lat).put("lon", lon).put("exactitud", exactitud))

    /** Manda un reporte de vecino (el "yo informo"). */
    suspend fun enviarReporte(cx: Context, reporte: JSONObject): Respuesta =
        postear(cx, "/api/v1/reporte", reporte)

    /**
     * Canjea un código por el token propio de ESTE botón. Requiere red a la central.
     * Devuelve el cuerpo de la respuesta, o null si no pudo (sin red, código inválido).
     * NO usa el token guardado.
     */
    suspend fun canjear(cx: Context, codigo: String): JSONObject? = withContext(Dispatchers.IO) {
        var c: HttpURLConnection? = null
        try {
            c = (URL(Ajustes.servidor(cx) + "/api/v1/canjear").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            c.outputStream.use { it.write(JSONObject().put("codigo", codigo).toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            if (code !in 200..299) return@withContext null
            JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText())
        } catch (e: Exception) { null }
        finally { c?.disconnect() }
    }

    /**
     * Sube una foto o fragmento de grabación al dossier del incidente. Multipart a mano
     * (HttpURLConnection); copia el archivo por partes, sin cargarlo entero en memoria.
     * Devuelve true si la central contestó con un código 2xx.
     */
    suspend fun subirEvidencia(
        cx: Context, idLocal: String, archivo: java.io.File, tipo: String, secuencia: Int
    ): Boolean = withContext(Dispatchers.IO) {
        if (!archivo.exists() || archivo.length() == 0L) return@withContext false
        val token = Ajustes.token(cx)
        if (token.isBlank()) return@withContext false
        val limite = "----limite${System.nanoTime()}"
        var c: HttpURLConnection? = null
        try {
            c = (URL(Ajustes.servidor(cx) + "/api/v1/alerta/$idLocal/evidencia").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 30000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
                doOutput = true
            }
            c.outputStream.buffered().use { out ->
                fun campo(nombre: String, valor: String) {
                    out.write("--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n".toByteArray())
                }
                campo("tipo", tipo)
                campo("secuencia", secuencia.toString())
                out.write("--$limite\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"${archivo.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                archivo.inputStream().use { it.copyTo(out) }
                out.write("\r\n--$limite--\r\n".toByteArray())
            }
            c.responseCode in 200..299
        } catch (e: Exception) { false }
        finally { c?.disconnect() }
    }

    /**
     * ¿Hay una central con la que enlazar? Prueba el servidor guardado y, si no, el
     * punto de acceso del modo refugio. No necesita token. Devuelve true si alguna
     * contestó con 200.
     */
    suspend fun hayCentral(cx: Context): Boolean = withContext(Dispatchers.IO) {
        val destinos = listOf(Ajustes.servidor(cx), "http://refugio.example:8130")
        for (base in destinos) {
            var c: HttpURLConnection? = null
            try {
                c = (URL("$base/api/v1/salud").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000
                }
                if (c.responseCode == 200) return@withContext true
            } catch (_: Exception) { /* este destino no respondió, pruebo el siguiente */ }
            finally { c?.disconnect() }
        }
        false
    }

    /** Esperas cortas de red (ms) para los envíos a la central. */
    private const val ESPERA_CONEXION = 3000
    private const val ESPERA_LECTURA = 4000

    /**
     * Manda un cuerpo JSON a una ruta del servidor guardado y, si no confirma,
     * prueba el modo refugio (punto de acceso).
     */
    private suspend fun postear(cx: Context, ruta: String, cuerpo: JSONObject?): Respuesta {
        val primario = Ajustes.servidor(cx)
        val r1 = porUnCamino(cx, primario, ruta, cuerpo)
        if (r1.ok || Ajustes.servidor(cx) == "http://refugio.example:8130") return r1
        return porUnCamino(cx, "http://refugio.example:8130", ruta, cuerpo)
    }

    private suspend fun porUnCamino(cx: Context, servidor: String, ruta: String, cuerpo: JSONObject?): Respuesta =
        withContext(Dispatchers.IO) {
            val token = Ajustes.token(cx)
            if (token.isBlank()) return@withContext Respuesta(false, null, false)
            var c: HttpURLConnection? = null
            try {
                c = (URL(servidor + ruta).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = ESPERA_CONEXION
                    readTimeout = ESPERA_LECTURA
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                c.outputStream.use { it.write((cuerpo?.toString() ?: "{}").toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                if (code !in 200..299) return@withContext Respuesta(false, null, false)
                // Confirmación: "ok", lo recibido ("recibida", o si no "recibido") y
                // "repetida" = ya estaba registrada (el envío llegó dos veces).
                val resp = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText())
                val ok = resp.optBoolean("ok", false)
                val rec = resp.optString("recibida").ifBlank { resp.optString("recibido") }
                val rep = resp.optBoolean("repetida", false)
                Respuesta(ok, rec, rep)
            } catch (e: Exception) {
                Respuesta(false, null, false)
            } finally {
                c?.disconnect()
            }
        }
}
