package cl.lanvivo.alerta

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Buscador de versiones nuevas y su instalación, sin Google Play.
 *
 * Le pide al servidor configurado (`Ajustes.servidor`) `/api/v1/version`. Si hay algo nuevo se
 * recuerda y se baja el APK a la cache; la instalación se hace vía `FileProvider`.
 *
 * Sólo cuentan las versiones con número (_versionCode_) mayor que 11. */
object Actualizador {
    private const val ARCHIVO = "lanvivo-alerta-actualizacion"
    private fun p(cx: Context) = cx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    /** Versión nueva anunciada por el servidor. */
    data class Novedad(
        val codigo: Int,
        val nombre: String,
        val notas: String,
        val obligatoria: Boolean,
        val url: String)      // ruta del APK en el servidor (hay que unirla a `Ajustes.servidor`)

    /** La última novedad recordada, si es posterior a la versión 11. */
    fun guardada(cx: Context): Novedad? {
        val cod = p(cx).getInt("codigo", 0)
        if (cod <= BuildConfig.VERSION_CODE) return null
        return Novedad(cod, p(cx).getString("nombre", "") ?: "",
            p(cx).getString("notas", "") ?: "", p(cx).getBoolean("obligatoria", false),
            p(cx).getString("url", "/descarga/lanvivo-alerta.apk") ?: "/descarga/lanvivo-alerta.apk")
    }

    private fun recordar(cx: Context, n: Novedad) {
        p(cx).edit().putInt("codigo", n.codigo).putString("nombre", n.nombre)
            .putString("notas", n.notas).putBoolean("obligatoria", n.obligatoria).putString("url", n.url)
            .apply()
    }

    fun olvidar(cx: Context) {
        p(cx).edit().clear().apply()
        runCatching { carpeta(cx).deleteRecursively() }
    }

    /** El APK ya bajado para esta novedad (`apk_codigo == codigo`), si existe y no está vacío. */
    fun apkListo(cx: Context, n: Novedad): File? {
        if (p(cx).getInt("apk_codigo", 0) != n.codigo) return null
        val f = File(carpeta(cx), "lanvivo-alerta.apk")
        return f.takeIf { it.exists() && it.length() > 0 }
    }

    private fun carpeta(cx: Context): File = File(cx.cacheDir, "actualizacion").also { it.mkdirs() }

    /** Busca novedad, la recuerda y, si su APK no está bajado todavía, lo baja. */
    suspend fun prepararEnSegundoPlano(cx: Context): Novedad? {
        val n = hayNovedad(cx) ?: return null
        recordar(cx, n)
        if (apkListo(cx, n) == null) descargar(cx, n)
        return n
    }

    /** Pregunta al servidor si hay una versión nueva. */
    suspend fun hayNovedad(cx: Context): Novedad? = withContext(Dispatchers.IO) {
        var cn: HttpURLConnection? = null
        try {
            cn = (URL(Ajustes.servidor(cx) + "/api/v1/version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 5000
            }
            if (cn.responseCode != 200) return@withContext null
            val j = JSONObject(cn.inputStream.bufferedReader().readText())
            if (!j.optBoolean("hay")) return@withContext null
            val cod = j.optInt("version_codigo")
            if (cod <= BuildConfig.VERSION_CODE) return@withContext null
            Novedad(cod, j.optString("version_nombre"), j.optString("notas"),
                j.optBoolean("obligatoria", false), j.optString("url", "/descarga/lanvivo-alerta.apk"))
        } catch (_: Exception) { null } finally { cn?.disconnect() }
    }

    private val bajando = Mutex()

    /** Baja el APK a un archivo temporal de la cache y, si todo va bien, lo renombra al definitivo.
     * Una descarga a la vez; la que esperaba usa el APK que dejó la anterior. */
    suspend fun descargar(cx: Context, n: Novedad): File? = bajando.withLock { withContext(Dispatchers.IO) {
        apkListo(cx, n)?.let { return@withContext it }
        val tmp = File(carpeta(cx), "lanvivo-alerta.apk.bajando"); val apk = File(carpeta(cx), "lanvivo-alerta.apk")
        var cn: HttpURLConnection? = null
        try {
            cn = (URL(Ajustes.servidor(cx) + n.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 120_000 }
            if (cn.responseCode != 200) return@withContext null
            cn.inputStream.use { inp -> tmp.outputStream().use { o -> inp.copyTo(o) } }
            if (apk.exists()) apk.delete()
            if (!tmp.renameTo(apk)) return@withContext null
            p(cx).edit().putInt("apk_codigo", n.codigo).apply()
            apk
        } catch (_: Exception) { tmp.delete(); null } finally { cn?.disconnect() }
    } }

    /** ¿Tiene la app permiso para pedir instalaciones de paquetes? */
    fun puedeInstalar(cx: Context): Boolean = cx.packageManager.canRequestPackageInstalls()

    /** Abre la página de Ajustes del permiso "Instalar apps desconocidas" para esta app. */
    fun pedirPermisoDeInstalar(cx: Context) {
        cx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${cx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Entrega el APK ya bajado al instalador de Android. */
    fun instalar(cx: Context, apk: File): Boolean = try {
        val uri = FileProvider.getUriForFile(cx, "${cx.packageName}.archivos", apk)
        cx.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }); true
    } catch (_: Exception) { false }

    /** Si el APK ya está bajado se instala tal cual; si no, se baja primero y luego se instala. */
    suspend fun instalarYa(cx: Context, n: Novedad): Boolean {
        apkListo(cx, n)?.let { return instalar(cx, it) }
        return descargar(cx, n)?.let { instalar(cx, it) } ?: false
    }
}
