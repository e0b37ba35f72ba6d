package cl.lanvivo.alerta

import android.app.Application
import android.os.Looper
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cl.lanvivo.central.Central
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The stand-in central on this machine, the app's server setting pointed at it, WorkManager's test support. */
abstract class ConCentral {
    protected val cx: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var central: Central
    protected open val version: Central.Version? = null

    @Before fun levantarCentral() {
        central = Central(listOf("ABCD1234", "EFGH5678"), version)
        Ajustes.guardar(cx, central.direccion, "")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            cx, Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build())
    }

    @After fun bajarCentral() = central.cerrar()

    /** Runs the main looper until the condition holds: what the app's coroutines post to it runs here. */
    protected fun hasta(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "la condición no se cumplió en 15 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Redeems a code through the app, as setup does, and stores the token. */
    protected fun enMarcha() {
        val token = runBlocking { Enviador.canjear(cx, "EFGH5678") }!!.getString("token")
        Ajustes.guardar(cx, central.direccion, token)
    }
}
