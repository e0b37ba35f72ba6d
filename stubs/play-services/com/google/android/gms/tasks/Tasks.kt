/*
 * Stand-in for Google Play services' Task API (com.google.android.gms.tasks), which can't run
 * here: only the members that the app calls. A Task holds one result or one failure, and hands it
 * to every listener, whether added before or after it completes. Not the library's code.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor() {
    private var hecho = false
    private var resultado: T? = null
    private var falla: Exception? = null
    private val alExito = mutableListOf<OnSuccessListener<in T>>()
    private val alFallar = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        val ahora = synchronized(this) { if (!hecho) alExito += listener; hecho && falla == null }
        @Suppress("UNCHECKED_CAST")
        if (ahora) listener.onSuccess(resultado as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        val ahora = synchronized(this) { if (!hecho) alFallar += listener; if (hecho) falla else null }
        if (ahora != null) listener.onFailure(ahora)
        return this
    }

    internal fun completar(valor: T) = terminar(valor, null)

    internal fun fallar(e: Exception) = terminar(null, e)

    private fun terminar(valor: T?, e: Exception?) {
        val (exito, fallo) = synchronized(this) {
            if (hecho) return
            hecho = true; resultado = valor; falla = e
            (alExito.toList() to alFallar.toList()).also { alExito.clear(); alFallar.clear() }
        }
        @Suppress("UNCHECKED_CAST")
        if (e == null) exito.forEach { it.onSuccess(valor as T) } else fallo.forEach { it.onFailure(e) }
    }
}

/** A token that its source cancels; whoever does the work listens for that. */
class CancellationToken internal constructor() {
    private var cancelado = false
    private val alCancelar = mutableListOf<() -> Unit>()

    internal fun alCancelarse(accion: () -> Unit) {
        val ya = synchronized(this) { if (!cancelado) alCancelar += accion; cancelado }
        if (ya) accion()
    }

    internal fun cancelar() {
        val acciones = synchronized(this) {
            if (cancelado) return
            cancelado = true
            alCancelar.toList().also { alCancelar.clear() }
        }
        acciones.forEach { it() }
    }
}

class CancellationTokenSource {
    val token = CancellationToken()

    fun cancel() = token.cancelar()
}
