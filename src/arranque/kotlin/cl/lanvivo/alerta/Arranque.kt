/*
 * The start (README): opens the app as its user does, under Robolectric, the Android host here. It
 * starts the stand-in central on this machine, points the server setting at it, launches
 * MainActivity, prints the texts on its screen and saves a screenshot to target/pantalla.png.
 */
package cl.lanvivo.alerta

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import cl.lanvivo.central.Central
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

object Arranque {
    @JvmStatic
    fun main(args: Array<String>) {
        val resultado = JUnitCore.runClasses(Pantalla::class.java)
        resultado.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (resultado.wasSuccessful()) 0 else 1)
    }

    /** Robolectric hosts the app through a JUnit runner; this is its one run. */
    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Pantalla {
        @Test
        fun abrir() {
            val central = Central(listOf("LANVIVO1"))
            println("Central de prueba en ${central.direccion} (código de un uso: LANVIVO1)")
            val cx: Application = ApplicationProvider.getApplicationContext()
            Ajustes.guardar(cx, central.direccion, Ajustes.token(cx))
            // The platform creates the app's providers when its process starts; Robolectric waits
            // for a first use, so WorkManager's start-up is created here as Android would.
            Robolectric.buildContentProvider(InitializationProvider::class.java)
                .create("${cx.packageName}.androidx-startup")
            val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

            val raiz = actividad.window.decorView
            println("— Textos en pantalla —")
            textos(buscarCompose(raiz)!!.semanticsOwner.unmergedRootSemanticsNode).forEach { println(it) }
            val foto = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(foto))
            val archivo = File("target/pantalla.png")
            archivo.outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura de pantalla: ${archivo.absolutePath}")
            central.cerrar()
        }

        private fun buscarCompose(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g ->
                (0 until g.childCount).firstNotNullOfOrNull { buscarCompose(g.getChildAt(it)) }
            }

        private fun textos(n: SemanticsNode): List<String> =
            listOfNotNull(
                n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
            ) + n.children.flatMap { textos(it) }
    }
}
