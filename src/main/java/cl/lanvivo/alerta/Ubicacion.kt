/*
 * Wraps the fused location provider's callback tasks as suspend functions that return a Location
 * or null. Both return null when fine-location permission is missing or the task fails.
 * ultimaConocida returns the cached last fix, while fresca requests a new high-accuracy fix and
 * cancels that request if the awaiting coroutine is cancelled.
 */
package cl.lanvivo.alerta

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Obtiene la ubicación. */
object Ubicacion {

    fun hayPermiso(cx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            cx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /** Última ubicación conocida (rápida), o null si no hay. */
    suspend fun ultimaConocida(cx: Context): Location? {
        if (!hayPermiso(cx)) return null
        return suspendCancellableCoroutine { cont ->
            val client = LocationServices.getFusedLocationProviderClient(cx)
            // lastLocation can succeed with a null location when no fix is cached, and that null
            // is returned unchanged.
            client.lastLocation
                .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
                .addOnFailureListener { if (cont.isActive) cont.resume(null) }
        }
    }

    /** Ubicación fresca con prioridad alta. */
    suspend fun fresca(cx: Context): Location? {
        if (!hayPermiso(cx)) return null
        return suspendCancellableCoroutine { cont ->
            val cts = CancellationTokenSource()
            val client = LocationServices.getFusedLocationProviderClient(cx)
            // Resuming only while active keeps a late callback from acting on a cancelled
            // continuation.
            client.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY, cts.token
            ).addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
             .addOnFailureListener { if (cont.isActive) cont.resume(null) }
            cont.invokeOnCancellation { cts.cancel() }
        }
    }
}
