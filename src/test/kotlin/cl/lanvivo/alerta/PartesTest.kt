package cl.lanvivo.alerta

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cl.lanvivo.central.Central
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 12, 13 and 18, the evidence upload and the location rule. */
@RunWith(RobolectricTestRunner::class)
class PartesTest : ConCentral() {
    override val version get() = Central.Version(14, "2.3", "", false, "/descarga/nueva.apk", ByteArray(32) { 7 })

    /** Runs the unique work through WorkManager's test driver and waits for its run to end. */
    private fun correr(nombre: String): WorkInfo {
        val wm = WorkManager.getInstance(cx)
        val id = wm.getWorkInfosForUniqueWork(nombre).get().single().id
        WorkManagerTestInitHelper.getTestDriver(cx)!!.setAllConstraintsMet(id)
        hasta { wm.getWorkInfoById(id).get()!!.let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
        return wm.getWorkInfoById(id).get()!!
    }

    private fun alerta(id: String) = JSONObject().put("id_local", id).put("disparada", Cola.ahoraIso()).put("origen", "app")

    @Test fun reintentoMandaLaCola() {
        enMarcha()
        Cola.encolar(cx, alerta("a-1"))
        Cola.encolar(cx, alerta("a-2"))
        ReintentoWorker.programar(cx)
        assertEquals(WorkInfo.State.SUCCEEDED, correr("reintento-alertas").state)
        assertEquals(setOf("a-1", "a-2"), central.alertas.keys)
        assertTrue(Cola.pendientes(cx).isEmpty())
    }

    @Test fun reintentoQueFallaSeRepite() {
        Ajustes.guardar(cx, central.direccion, "token-que-la-central-no-dio")
        Cola.encolar(cx, alerta("a-1"))
        ReintentoWorker.programar(cx)
        val info = correr("reintento-alertas")
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(listOf("a-1"), Cola.pendientes(cx).map { it.getString("id_local") })
    }

    @Test fun actualizacionEnSegundoPlanoSoloPuestoEnMarcha() {
        ActualizacionWorker.ahora(cx)
        assertEquals(WorkInfo.State.SUCCEEDED, correr("actualizacion-ahora").state)
        assertNull(Actualizador.guardada(cx))

        enMarcha()
        ActualizacionWorker.ahora(cx)
        assertEquals(WorkInfo.State.SUCCEEDED, correr("actualizacion-ahora").state)
        val novedad = Actualizador.guardada(cx)!!
        assertEquals(14, novedad.codigo)
        assertArrayEquals(ByteArray(32) { 7 }, Actualizador.apkListo(cx, novedad)!!.readBytes())
    }

    @Test fun servidorAntiguoSeReemplazaUnaVez() {
        val prefs = cx.getSharedPreferences("lanvivo-alerta", Context.MODE_PRIVATE)
        prefs.edit().putString("servidor", Ajustes.SERVIDOR_DE_RESPALDO).commit()
        val nuevo = Ajustes.servidor(cx)
        assertTrue(nuevo != Ajustes.SERVIDOR_DE_RESPALDO && nuevo.startsWith("https://"))
        assertEquals(nuevo, prefs.getString("servidor", null))
        prefs.edit().putString("servidor", "http://10.0.0.5:8130").commit()
        assertEquals(nuevo, Ajustes.servidor(cx))
        prefs.edit().putString("servidor", central.direccion).commit()
        assertEquals(central.direccion, Ajustes.servidor(cx))
    }

    @Test fun evidenciaLlegaConTipoYSecuencia() {
        enMarcha()
        val archivo = File(cx.cacheDir, "pieza.jpg").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        assertTrue(runBlocking { Enviador.subirEvidencia(cx, "a-9", archivo, "foto", 3) })
        val ev = central.evidencias.getValue("a-9").single()
        assertEquals("foto" to 3, ev.tipo to ev.secuencia)
        assertArrayEquals(archivo.readBytes(), ev.bytes)
    }

    @Test fun ubicacionSinPermisoEsNula() {
        val lm = cx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0; time = System.currentTimeMillis() })
        shadowOf(cx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNotNull(runBlocking { Ubicacion.ultimaConocida(cx) })
        shadowOf(cx).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(runBlocking { Ubicacion.ultimaConocida(cx) })
        assertNull(runBlocking { Ubicacion.fresca(cx) })
    }
}
