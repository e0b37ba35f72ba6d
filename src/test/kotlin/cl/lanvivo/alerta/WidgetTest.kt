/*
 * Exercises the home-screen widget under Robolectric: setup runs the base class's enMarcha,
 * creates one AlertaWidget instance on the wid_alerta layout through the shadow AppWidgetManager,
 * and every check reads the rendered views of that instance. Taps click the rendered view and then
 * drain the main looper so the tap's broadcast is handled before anything is read. Work that
 * finishes off the looper is awaited with hasta, after which AlertaWidget().pintar redraws so the
 * views show the state kept in EstadoWidget.
 */
package cl.lanvivo.alerta

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 15 to 17: the home-screen widget, tapped as a launcher delivers its taps. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest : ConCentral() {
    private val gestor get() = AppWidgetManager.getInstance(cx)
    /**
     * Set in ponerCuadrito; every helper below reads the views of this widget, so setup must run
     * before any of them.
     */
    private var id = 0

    @Before fun ponerCuadrito() {
        enMarcha()
        id = shadowOf(gestor).createWidget(AlertaWidget::class.java, R.layout.wid_alerta)
    }

    /**
     * Reads the widget's current views again on each call, so an earlier result never shows stale
     * text; the !! makes a missing view id fail the test at once.
     */
    private fun vista(v: Int): View = shadowOf(gestor).getViewFor(id).findViewById<View>(v)!!
    private fun texto(v: Int) = (vista(v) as TextView).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Without the idle the click's broadcast stays queued, and the next read would still show the
     * previous face.
     */
    private fun tocar(v: Int) { vista(v).performClick(); idle() }

    /**
     * Fires the next alarm scheduled through AlarmManager by sending its PendingIntent directly,
     * then idles so its receiver runs; the !! fails the test if no alarm was scheduled.
     */
    private fun vencerAlarma() {
        val alarmas = shadowOf(cx.getSystemService(AlarmManager::class.java))
        alarmas.nextScheduledAlarm!!.operation!!.send()
        idle()
    }

    @Test fun dosToquesAvisanALaCentral() {
        assertEquals("AYUDA", texto(R.id.wid_rotulo))
        tocar(R.id.wid_boton)
        assertEquals("TOCA\nDE NUEVO", texto(R.id.wid_rotulo))
        tocar(R.id.wid_boton)
        // Both conditions are needed: the face must reach RECIBIDA and a service start must have
        // been recorded before the next assertions can read them.
        hasta { EstadoWidget.cara(cx) == EstadoWidget.RECIBIDA && shadowOf(cx).peekNextStartedService() != null }
        // The state changed away from the tap, so the widget is redrawn explicitly before its text
        // is checked.
        AlertaWidget().pintar(cx)
        assertEquals("AVISADO", texto(R.id.wid_rotulo))
        assertTrue(texto(R.id.wid_pie).endsWith(EstadoWidget.hora(cx)))
        assertEquals("widget", central.alertas.getValue(EstadoWidget.idLocal(cx)).getString("origen"))
        // The queue is empty because the central answered the alert.
        assertTrue(Cola.pendientes(cx).isEmpty())
        assertEquals(CapturaService::class.java.name, shadowOf(cx).nextStartedService.component?.className)

        // Otra cara: el botón abre la app.
        tocar(R.id.wid_boton)
        // In the AVISADO face the same button starts MainActivity instead of sending again.
        assertEquals(MainActivity::class.java.name, shadowOf(cx).nextStartedActivity.component?.className)

        // Cancelar retira la alerta en la central.
        assertEquals("Cancelar", texto(R.id.wid_cancelar))
        tocar(R.id.wid_cancelar)
        hasta { central.cancelaciones.isNotEmpty() }
        // single() also fails if more than one cancellation reached the central.
        assertEquals(EstadoWidget.idLocal(cx), central.cancelaciones.single())
        assertEquals("AYUDA", texto(R.id.wid_rotulo))
    }

    @Test fun sinCentralQuedaGuardada() {
        // With the central closed the send fails, so the test waits for the unique work
        // "reintento-alertas" and expects the GUARDADA face with one pending alert.
        central.cerrar()
        tocar(R.id.wid_boton)
        tocar(R.id.wid_boton)
        hasta { WorkManager.getInstance(cx).getWorkInfosForUniqueWork("reintento-alertas").get().isNotEmpty() }
        AlertaWidget().pintar(cx)
        assertEquals("GUARDADA", texto(R.id.wid_rotulo))
        assertEquals(1, Cola.pendientes(cx).size)
    }

    @Test fun cortarLaCapturaPideSeguridad() {
        EstadoWidget.capturaEmpezo(cx, "a-captura", 60_000)
        // The capture is started directly, with no tap, and only a redraw is requested.
        EstadoWidget.avisarAlCuadrito(cx)
        idle()
        assertEquals("Grabando respaldo…", texto(R.id.wid_pie))
        assertEquals("Cortar", texto(R.id.wid_cancelar))
        tocar(R.id.wid_cancelar)
        assertEquals("¿Seguro?", texto(R.id.wid_cancelar))
        // Cortar needs two taps: the first only turns the label into ¿Seguro?, the second stops
        // CapturaService and hides the button.
        tocar(R.id.wid_cancelar)
        assertNull(EstadoWidget.capturaEnCurso(cx))
        assertEquals(CapturaService::class.java.name, shadowOf(cx).nextStoppedService.component?.className)
        assertEquals(View.GONE, vista(R.id.wid_cancelar).visibility)
    }

    @Test fun lasCarasVencenYElCuadritoSeAjusta() {
        tocar(R.id.wid_boton)
        assertEquals("TOCA\nDE NUEVO", texto(R.id.wid_rotulo))
        Thread.sleep(5_500) // the faces' deadlines are wall-clock times
        // The alarm is fired only after the sleep, so the face is already past its deadline when
        // it is redrawn.
        vencerAlarma()
        assertEquals("AYUDA", texto(R.id.wid_rotulo))

        assertEquals(View.VISIBLE, vista(R.id.wid_pie).visibility)
        // Sets the widget's minimum size to 110 by 110 dp to test its compact layout.
        gestor.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        })
        EstadoWidget.avisarAlCuadrito(cx)
        idle()
        assertEquals(View.GONE, vista(R.id.wid_pie).visibility)
        assertEquals(View.GONE, vista(R.id.wid_marca).visibility)
        // The width is given in dp and compared in pixels; at density 2.0, for example, (92 *
        // 2.0).toInt() gives 184.
        assertEquals((92 * cx.resources.displayMetrics.density).toInt(), vista(R.id.wid_boton).layoutParams.width)
    }
}
