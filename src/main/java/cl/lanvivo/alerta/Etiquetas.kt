/*
 * Defines fixed Spanish label lambdas, most typed as composable RowScope extensions so they fit
 * any RowScope content slot, plus one standalone text block; each sets only its text, size, weight
 * and sometimes color.
 */
package cl.lanvivo.alerta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Shares color, size and weight with etiquetaPonerCuadrito, so the two read as a matched pair.
 */
internal val etiquetaProbar: @Composable RowScope.() -> Unit = {
    Text("Probar el botón", color = TURQUESA, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}
internal val etiquetaPonerCuadrito: @Composable RowScope.() -> Unit = {
    Text("Ponerlo en el inicio", color = TURQUESA, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}
/**
 * No color is given, so Text takes the content color of whatever container hosts it.
 */
internal val etiquetaDejarConstancia: @Composable RowScope.() -> Unit = {
    Text("Dejar un respaldo", fontSize = 15.sp, fontWeight = FontWeight.Medium)
}
/**
 * The bold style sets this confirmation apart from the label in etiquetaSeguirGrabando, which has
 * the same size.
 */
internal val etiquetaConfirmarDetener: @Composable RowScope.() -> Unit = {
    Text("Sí, la emergencia ya se atendió", fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
}
internal val etiquetaSeguirGrabando: @Composable RowScope.() -> Unit = {
    Text("No, seguir grabando", fontSize = 14.5.sp)
}
/**
 * TENUE with the smallest size here, 13 sp, makes this the least prominent label.
 */
internal val etiquetaSeguirIgual: @Composable RowScope.() -> Unit = {
    Text("Necesito el botón ahora", color = TENUE, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}
/**
 * Not a RowScope extension, so it fits any layout; fillMaxWidth gives TextAlign.Center a full
 * width to center within.
 */
internal val ejemploDeCodigo: @Composable () -> Unit = {
    Text(text = "WD-0000-0000", modifier = Modifier.fillMaxWidth(), color = Color(0xFF52616D),
        fontSize = 24.sp, textAlign = TextAlign.Center
    )
}
internal val etiquetaCancelarPendiente: @Composable RowScope.() -> Unit = {
    Text("Fue sin querer, cancelar", fontSize = 14.sp)
}
/**
 * Like etiquetaCancelarPendiente, keeps the default weight and inherited color at 14 sp.
 */
internal val etiquetaCortar: @Composable RowScope.() -> Unit = {
    Text("Cortar la transmisión", fontSize = 14.sp)
}
