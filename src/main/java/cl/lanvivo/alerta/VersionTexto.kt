package cl.lanvivo.alerta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** La etiqueta de versión; indica si se está buscando una actualización. */
@Composable
internal fun RowScope.VersionTexto(buscandoVersion: Boolean) {
    // The version number is fixed in this text; the suffix shows a search in progress, otherwise
    // it invites one.
    Text(
        "LANVIVO Alerta v2.0" +
            if (buscandoVersion) " · buscando…" else "  ·  buscar actualización",
        color = Color(0xFF52616D),
        fontSize = 11.sp,
    )
}
