/*
 * Stand-in for Google Play services' fused location client (com.google.android.gms.location),
 * whose work the Google Play services app does and which the host here lacks: only the members
 * that the app calls, backed by Android's own LocationManager. Not the library's code.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

/** Callers hold the location permission; without it LocationManager throws, and the Task fails. */
class FusedLocationProviderClient internal constructor(private val cx: Context) {
    private val lm = cx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest of the providers' last known positions, or null when none has one. */
    val lastLocation: Task<Location?>
        get() = Task<Location?>().also { t ->
            try {
                t.completar(lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time })
            } catch (e: SecurityException) {
                t.fallar(e)
            }
        }

    /**
     * One fresh position from the most accurate enabled provider (GPS, else network), which is
     * what PRIORITY_HIGH_ACCURACY, the only priority asked for, wants; the token cancels it.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        val t = Task<Location?>()
        val habilitados = lm.getProviders(true)
        val proveedor = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { it in habilitados }
        if (proveedor == null) {
            t.completar(null)
            return t
        }
        val senal = CancellationSignal()
        token.alCancelarse { senal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(lm, proveedor, senal, ContextCompat.getMainExecutor(cx)) {
                t.completar(it)
            }
        } catch (e: SecurityException) {
            t.fallar(e)
        }
        return t
    }
}
