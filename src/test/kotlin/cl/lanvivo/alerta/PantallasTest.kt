package cl.lanvivo.alerta

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import cl.lanvivo.central.Central
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 11: MainActivity's screens against the stand-in central. */
@RunWith(RobolectricTestRunner::class)
class PantallasTest : ConCentral() {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun permisos() = shadowOf(cx).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    private fun texto(t: String) = compose.onNodeWithText(t, substring = true)

    private fun hastaVer(t: String) =
        hasta { compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun abrir(intent: Intent = Intent(cx, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    /** Holds the big button for ms on the compose clock. */
    private fun apretar(ms: Long) {
        compose.mainClock.autoAdvance = false
        texto("AYUDA").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
        compose.onRoot().performTouchInput { up() }
        compose.mainClock.advanceTimeBy(300)
        compose.mainClock.autoAdvance = true
    }

    private fun siguiente(clase: Class<*>): Intent {
        hasta { shadowOf(cx).peekNextStartedActivity()?.component?.className == clase.name }
        return shadowOf(cx).nextStartedActivity
    }

    @Test fun puestaEnMarchaConCodigo() {
        abrir().use {
            texto("Escribe el código que te entregó tu empresa").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("abcd123")
            texto("Activar mi botón").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("4")
            texto("Activar mi botón").assertIsEnabled().performClick()
            hasta { Ajustes.estaPuestoEnMarcha(cx) && shadowOf(cx).peekNextStartedActivity() != null }
        }
        val otra = siguiente(MainActivity::class.java)
        assertTrue(Ajustes.estaPuestoEnMarcha(cx))
        assertEquals("prueba", central.alertas.values.single().getString("origen"))
        abrir(otra).use { texto("Mantén apretado 2 segundos").assertExists() }
    }

    @Test fun unCodigoUsadoNoSirve() {
        enMarcha()
        Ajustes.guardar(cx, central.direccion, "")
        abrir().use {
            compose.onNode(hasSetTextAction()).performTextInput("EFGH5678")
            texto("Activar mi botón").performClick()
            hastaVer("Ese código no sirve")
            assertTrue(!Ajustes.estaPuestoEnMarcha(cx))
        }
    }

    @Test fun codigoQueCanjeaPeroCuyaPruebaNoLlega() {
        // A central that redeems codes but whose alerts don't arrive.
        val mitad = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val canje = ex.requestURI.path == "/api/v1/canjear"
                val cuerpo = (if (canje) """{"token":"t-1"}""" else "{}").toByteArray()
                ex.sendResponseHeaders(if (canje) 200 else 503, cuerpo.size.toLong())
                ex.responseBody.use { it.write(cuerpo) }
            }
            start()
        }
        Ajustes.guardar(cx, "http://127.0.0.1:${mitad.address.port}", "")
        abrir().use {
            compose.onNode(hasSetTextAction()).performTextInput("ABCD1234")
            texto("Activar mi botón").performClick()
            hastaVer("El código sirvió, pero la prueba no llegó")
            texto("Escribe el código que te entregó tu empresa").assertExists()
            assertTrue(!Ajustes.estaPuestoEnMarcha(cx))
        }
        mitad.stop(0)
    }

    @Test fun alertaRecibidaConUbicacionYCancelada() {
        enMarcha()
        val lm = cx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.45; longitude = -70.66; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        abrir().use {
            apretar(2100)
            hasta { central.ubicaciones.isNotEmpty() }
            val (idLocal, alerta) = central.alertas.entries.single().toPair()
            assertEquals("app", alerta.getString("origen"))
            assertEquals(-33.45, alerta.getDouble("lat"), 1e-9)
            assertEquals(-70.66, central.ubicaciones.getValue(idLocal).single().getDouble("lon"), 1e-9)
            texto("LANVIVO recibió tu alerta · ").assertExists()
            texto("Fue sin querer, cancelar  (10)").assertExists()
            assertEquals(CapturaService::class.java.name, shadowOf(cx).nextStartedService.component?.className)
            assertEquals(EstadoWidget.RECIBIDA, EstadoWidget.cara(cx))
            assertTrue(Cola.pendientes(cx).isEmpty())

            texto("Fue sin querer, cancelar").performClick()
            hastaVer("Alerta cancelada")
            assertEquals(idLocal, central.cancelaciones.single())
            assertEquals(EstadoWidget.NORMAL, EstadoWidget.cara(cx))
            assertNull(EstadoWidget.capturaEnCurso(cx))
        }
    }

    @Test fun sinCentralLaAlertaQuedaGuardada() {
        enMarcha()
        central.cerrar()
        abrir().use {
            apretar(2100)
            hasta { Cola.pendientes(cx).isNotEmpty() &&
                WorkManager.getInstance(cx).getWorkInfosForUniqueWork("reintento-alertas").get().isNotEmpty() }
            texto("Sin señal — tu alerta está guardada").assertExists()
            texto("Sin conexión con la central").assertExists()
        }
    }

    @Test fun unToqueCortoNoManda() {
        enMarcha()
        abrir().use {
            apretar(1000)
            compose.waitForIdle()
            texto("Mantén apretado 2 segundos").assertExists()
            assertTrue(central.alertas.isEmpty() && Cola.pendientes(cx).isEmpty())
        }
    }

    @Test fun cortarLaCapturaPideConfirmacion() {
        enMarcha()
        EstadoWidget.capturaEmpezo(cx, "a-captura", 60_000)
        abrir(Intent(cx, MainActivity::class.java).putExtra(MainActivity.PEDIR_CORTAR, true)).use {
            texto("¿Cortar la transmisión?").assertExists()
            texto("No, seguir grabando").performClick()
            texto("Guardando respaldo").assertExists()
            assertEquals("a-captura", EstadoWidget.capturaEnCurso(cx))
            texto("Cortar la transmisión").performClick()
            texto("Sí, la emergencia ya se atendió").performClick()
            assertEquals(CapturaService::class.java.name, shadowOf(cx).nextStoppedService.component?.className)
            assertNull(EstadoWidget.capturaEnCurso(cx))
            texto("Mantén apretado 2 segundos").assertExists()
        }
    }

    @Test fun capturaDeRespaldoConAvisoYMarca() {
        enMarcha()
        CapturaService.empezar(cx, "a-captura")
        val servicio = Robolectric.buildService(CapturaService::class.java, shadowOf(cx).nextStartedService)
            .create().startCommand(0, 1)
        val aviso = shadowOf(servicio.get()).lastForegroundNotification!!
        val cortar = shadowOf(aviso.actions.single().actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, cortar.component?.className)
        assertTrue(cortar.getBooleanExtra(MainActivity.PEDIR_CORTAR, false))
        assertEquals("a-captura", EstadoWidget.capturaEnCurso(cx))
        abrir().use {
            texto("Guardando respaldo").assertExists()
            CapturaService.parar(cx, "a-captura")
            assertEquals(CapturaService::class.java.name, shadowOf(cx).nextStoppedService.component?.className)
            servicio.destroy()
            assertNull(EstadoWidget.capturaEnCurso(cx))
            assertTrue(shadowOf(servicio.get()).isForegroundStopped)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            texto("Mantén apretado 2 segundos").assertExists()
        }
    }

    @Test fun probarElBotonYEstadoDeLaCentral() {
        enMarcha()
        abrir().use {
            hastaVer("Central LANVIVO conectada")
            texto("Probar el botón").performClick()
            hasta { central.alertas.isNotEmpty() }
            hastaVer("· llegó bien")
            assertEquals("prueba", central.alertas.values.single().getString("origen"))
            texto("buscar actualización").performClick()
            hastaVer("✓ tienes la última versión")
        }
    }

    @Test fun ponerElCuadritoEnElInicio() {
        enMarcha()
        shadowOf(AppWidgetManager.getInstance(cx)).setRequestPinAppWidgetSupported(true)
        abrir().use {
            texto("Ponerlo en el inicio").performClick()
            val ids = AppWidgetManager.getInstance(cx).getAppWidgetIds(ComponentName(cx, AlertaWidget::class.java))
            assertEquals(1, ids.size)
        }
    }

    @Test fun dejarConstanciaYMensajeDeVoz() {
        enMarcha()
        abrir().use {
            texto("Dejar un respaldo").performClick()
            hasta { central.reportes.size == 1 }
            assertTrue(central.reportes[0].getString("hora").isNotEmpty())
            hastaVer("✓ constancia recibida")

            texto("Mandar mensaje de voz").performClick()
            texto("Grabando mensaje de voz…").assertExists().performClick()
            hasta { central.reportes.size == 2 }
            assertEquals("voz", central.reportes[1].getString("tipo"))
            texto("Mandar mensaje de voz").assertExists()
        }
    }
}

/** Jobs 8 and 9: the update, offered and mandatory. */
@RunWith(RobolectricTestRunner::class)
class ActualizacionPantallaTest : ConCentral() {
    @get:Rule val compose = createEmptyComposeRule()
    override val version get() = Central.Version(12, "2.1", "Arreglos", obligatoria, "/descarga/nueva.apk", ByteArray(64) { it.toByte() })
    private var obligatoria = false

    private fun texto(t: String) = compose.onNodeWithText(t, substring = true)

    @Test fun buscarYActualizarAhora() {
        enMarcha()
        ActivityScenario.launch(MainActivity::class.java).use {
            texto("buscar actualización").performClick()
            hasta { Actualizador.guardada(cx)?.let { Actualizador.apkListo(cx, it) } != null }
            texto("Versión nueva lista").assertExists()
            texto("Actualizar ahora").performClick()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(cx).nextStartedActivity.action)
            shadowOf(cx.packageManager).setCanRequestPackageInstalls(true)
            texto("Actualizar ahora").performClick()
            val instalar = shadowOf(cx).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, instalar.action)
            assertEquals("cl.lanvivo.alerta.archivos", instalar.data?.authority)
        }
    }

    @Test fun actualizacionObligatoriaSePuedeSaltar() {
        obligatoria = true
        bajarCentral(); levantarCentral()
        enMarcha()
        kotlinx.coroutines.runBlocking { Actualizador.prepararEnSegundoPlano(cx) }
        ActivityScenario.launch(MainActivity::class.java).use {
            texto("Tu botón necesita actualizarse").assertExists()
            texto("Necesito el botón ahora").performClick()
            texto("Mantén apretado 2 segundos").assertExists()
        }
    }
}
