/*
 * Resends queued alerts in a WorkManager job that runs only while the device has a network
 * connection. programar enqueues the job under one unique name, and doWork sends each pending
 * alert through Enviador, passing each successfully sent one's id_local to Cola.quitar.
 */
package cl.lanvivo.alerta

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/** Reintenta las alertas de la cola cuando vuelve la red. */
class ReintentoWorker(cx: Context, params: WorkerParameters) :
    CoroutineWorker(cx, params) {

    override suspend fun doWork(): Result {
        val pendientes = Cola.pendientes(applicationContext)
        if (pendientes.isEmpty()) return Result.success()
        var aunFallos = false
        for (alerta in pendientes) {
            val res = Enviador.enviarAlerta(applicationContext, alerta)
            if (res.ok) Cola.quitar(applicationContext, alerta.optString("id_local"))
            else aunFallos = true
        }
        // If any send failed, WorkManager retries the whole job later, and the next run reads
        // Cola.pendientes again.
        return if (aunFallos) Result.retry() else Result.success()
    }

    companion object {
        fun programar(cx: Context) {
            val req = OneTimeWorkRequest.Builder(ReintentoWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // REPLACE cancels any queued or running job with this name, so repeated calls leave a
            // single job.
            WorkManager.getInstance(cx)
                .enqueueUniqueWork("reintento-alertas",
                    ExistingWorkPolicy.REPLACE, req)
        }
    }
}
