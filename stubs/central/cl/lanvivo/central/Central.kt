/*
 * Stand-in for "la central", the server that the app talks to and that can't be had here: a small
 * HTTP server on 127.0.0.1 that does the real work of the API the app uses. One-time codes redeem to
 * tokens; every other POST needs one of those tokens; alerts, cancels, positions, reports and
 * evidence are recorded and can be read back by the start command and the tests.
 */
package cl.lanvivo.central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import org.json.JSONObject

class Central(
    codigos: Collection<String>,
    private val version: Version? = null,
    puerto: Int = 0,
) {
    /** What GET /api/v1/version announces, and the APK that it serves at url. */
    class Version(
        val codigo: Int, val nombre: String, val notas: String, val obligatoria: Boolean,
        val url: String, val apk: ByteArray,
    )

    class Evidencia(val tipo: String, val secuencia: Int, val bytes: ByteArray)

    private val codigosLibres = Collections.synchronizedSet(codigos.toMutableSet())
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())

    /** id_local → the alert as it first arrived. */
    val alertas: MutableMap<String, JSONObject> = Collections.synchronizedMap(LinkedHashMap())
    val cancelaciones: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** id_local → the positions sent after it. */
    val ubicaciones: MutableMap<String, MutableList<JSONObject>> = Collections.synchronizedMap(LinkedHashMap())
    val reportes: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val evidencias: MutableMap<String, MutableList<Evidencia>> = Collections.synchronizedMap(LinkedHashMap())

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
        createContext("/") { ex -> try { responder(ex) } finally { ex.close() } }
        start()
    }

    /** The base address to store as the app's server, http://127.0.0.1:port. */
    val direccion = "http://127.0.0.1:${servidor.address.port}"

    fun cerrar() = servidor.stop(0)

    private fun responder(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val cuerpo = ex.requestBody.readBytes()
        if (ex.requestMethod == "GET") {
            when {
                ruta == "/api/v1/salud" -> enviar(ex, 200, JSONObject().put("ok", true))
                ruta == "/api/v1/version" -> enviar(ex, 200, anuncio())
                version != null && ruta == version.url -> enviar(ex, 200, version.apk, "application/vnd.android.package-archive")
                else -> enviar(ex, 404, JSONObject().put("error", "no existe"))
            }
            return
        }
        if (ex.requestMethod != "POST") return enviar(ex, 405, JSONObject().put("error", "método"))
        if (ruta == "/api/v1/canjear") return canjear(ex, cuerpo)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return enviar(ex, 401, JSONObject().put("error", "token"))

        val partes = ruta.removePrefix("/api/v1/").split("/")
        when {
            partes == listOf("alerta") -> {
                val alerta = JSONObject(String(cuerpo, Charsets.UTF_8))
                val idLocal = alerta.getString("id_local")
                val repetida = alertas.putIfAbsent(idLocal, alerta) != null
                confirmar(ex, repetida)
            }
            partes == listOf("reporte") -> {
                reportes += JSONObject(String(cuerpo, Charsets.UTF_8))
                confirmar(ex, false)
            }
            partes.size == 3 && partes[0] == "alerta" -> {
                val idLocal = partes[1]
                when (partes[2]) {
                    "cancelar" -> cancelaciones += idLocal
                    "ubicacion" -> ubicaciones.getOrPut(idLocal) { Collections.synchronizedList(mutableListOf()) }
                        .add(JSONObject(String(cuerpo, Charsets.UTF_8)))
                    "evidencia" -> evidencias.getOrPut(idLocal) { Collections.synchronizedList(mutableListOf()) }
                        .add(evidencia(ex.requestHeaders.getFirst("Content-Type"), cuerpo)
                            ?: return enviar(ex, 400, JSONObject().put("error", "multipart")))
                    else -> return enviar(ex, 404, JSONObject().put("error", "no existe"))
                }
                confirmar(ex, false)
            }
            else -> enviar(ex, 404, JSONObject().put("error", "no existe"))
        }
    }

    private fun canjear(ex: HttpExchange, cuerpo: ByteArray) {
        val codigo = runCatching { JSONObject(String(cuerpo, Charsets.UTF_8)).getString("codigo") }.getOrNull()
        if (codigo == null || !codigosLibres.remove(codigo)) {
            return enviar(ex, 403, JSONObject().put("error", "código usado o desconocido"))
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens += token
        enviar(ex, 200, JSONObject().put("token", token))
    }

    private fun anuncio(): JSONObject {
        val v = version ?: return JSONObject().put("hay", false)
        return JSONObject().put("hay", true).put("version_codigo", v.codigo).put("version_nombre", v.nombre)
            .put("notas", v.notas).put("obligatoria", v.obligatoria).put("url", v.url)
    }

    private fun confirmar(ex: HttpExchange, repetida: Boolean) =
        enviar(ex, 200, JSONObject().put("ok", true).put("recibida", ahora()).put("repetida", repetida))

    private fun ahora(): String =
        OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))

    /** The fields tipo and secuencia and the file's bytes of a multipart/form-data body. */
    private fun evidencia(tipoDeContenido: String?, cuerpo: ByteArray): Evidencia? {
        val limite = tipoDeContenido?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() } ?: return null
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes come through intact.
        val texto = String(cuerpo, Charsets.ISO_8859_1)
        val campos = HashMap<String, String>()
        for (parte in texto.split("--$limite")) {
            val corte = parte.indexOf("\r\n\r\n")
            if (corte < 0) continue
            val nombre = Regex("name=\"([^\"]*)\"").find(parte.substring(0, corte))?.groupValues?.get(1) ?: continue
            campos[nombre] = parte.substring(corte + 4).removeSuffix("\r\n")
        }
        val archivo = campos["archivo"] ?: return null
        return Evidencia(
            campos["tipo"] ?: return null,
            campos["secuencia"]?.toIntOrNull() ?: return null,
            archivo.toByteArray(Charsets.ISO_8859_1),
        )
    }

    private fun enviar(ex: HttpExchange, codigo: Int, json: JSONObject) =
        enviar(ex, codigo, json.toString().toByteArray(Charsets.UTF_8), "application/json")

    private fun enviar(ex: HttpExchange, codigo: Int, bytes: ByteArray, tipo: String) {
        ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
