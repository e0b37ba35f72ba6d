package cl.lanvivo.alerta

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** El aguante del botón de pánico: mientras se mantiene presionado, el progreso se llena
    en 2 s y al completarse dispara. Al soltar se cancela el llenado y el progreso vuelve
    a cero en 180 ms. */
internal fun alPresionar(
    alcance: CoroutineScope,
    progreso: Animatable<Float, AnimationVector1D>,
    alDisparar: () -> Unit,
): suspend PressGestureScope.(Offset) -> Unit = {
    val animacion = alcance.launch {
        // Cancelling on release stops animateTo with a cancellation, so alDisparar runs only after
        // a full 2 s hold.
        progreso.animateTo(1f, tween(2000, easing = LinearEasing))
        alDisparar()
    }
    tryAwaitRelease()
    animacion.cancel()
    alcance.launch { progreso.animateTo(0f, tween(180)) }
}
