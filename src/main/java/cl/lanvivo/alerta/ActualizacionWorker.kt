package cl.lanvivo.alerta

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Prepara las actualizaciones en segundo plano al despertar (periódico o a pedido, cuando el
 * teléfono tiene red), sólo si la app ya fue puesta en marcha.
 */
class ActualizacionWorker(cx: Context, params: WorkerParameters) : CoroutineWorker(cx, params) {

    override suspend fun doWork(): Result {
        // Returning success rather than failure or retry means a run before the app is started is
        // not retried, and the periodic schedule keeps going.
        if (!Ajustes.estaPuestoEnMarcha(applicationContext)) return Result.success()
        Actualizador.prepararEnSegundoPlano(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * The two names are separate, so a one-shot request never replaces or cancels the periodic
         * one.
         */
        private const val PERIODICO = "actualizacion-periodica"
        private const val AHORA = "actualizacion-ahora"

        private fun conRed() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Revisión periódica, cada 3 h; si ya está programada se mantiene la existente. */
        fun programar(cx: Context) {
            // With KEEP, calling this again leaves the existing schedule and its timer untouched
            // instead of restarting the 3-hour count.
            WorkManager.getInstance(cx).enqueueUniquePeriodicWork(
                PERIODICO,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ActualizacionWorker>(3, TimeUnit.HOURS)
                    .setConstraints(conRed()).build()
            )
        }

        /** Revisión puntual; reemplaza a una pendiente. */
        fun ahora(cx: Context) {
            // With REPLACE, repeated calls leave at most one pending one-shot run.
            WorkManager.getInstance(cx).enqueueUniqueWork(
                AHORA, ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ActualizacionWorker>()
                    .setConstraints(conRed()).build()
            )
        }
    }
}
