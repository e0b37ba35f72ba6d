package cl.lanvivo.alerta

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private const val VENTANA_CANCELAR = 10

val NAVY = Color(0xFF0B1B26)
val NAVY_ALTO = Color(0xFF12283A)
val TURQUESA = Color(0xFF00C2D1)
val TURQUESA_FUERTE = Color(0xFF048B99)
val ROJO = Color(0xFFFF4D4D)
val TENUE = Color(0xFFCDD6E0)

@Composable
fun Pantalla(
    estado: Estado,
    restan: Int,
    conectada: Boolean?,
    novedad: Actualizador.Novedad? = null,
    bajando: Boolean = false,
    grabandoVoz: Boolean = false,
    alActualizar: () -> Unit = {},
    alMensajeDeVoz: () -> Unit = {},
    mensaje: String?,
    alDisparar: () -> Unit,
    alCancelar: () -> Unit,
    alDetener: () -> Unit = {},
    alProbar: () -> Unit,
    alPonerCuadrito: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(NAVY)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_lanvivo),
            contentDescription = "LANVIVO",
            modifier = Modifier
                .padding(top = 18.dp)
                .height(56.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.height(12.dp))

        // Estado de la conexión con la central.
        EstadoDeLaCentral(conectada)

        // Invitación a actualizar, solo si hay una versión nueva.
        if (novedad != null) {
            Row(
                Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(NAVY_ALTO)
                    .padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Versión nueva lista",
                    color = TENUE,
                    fontSize = 12.5.sp,
                )
                TextButton(onClick = alActualizar) {
                    Text(
                        if (bajando) "Bajando…" else "Actualizar ahora",
                        color = TURQUESA,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // The two weighted spacers split the free height equally, which keeps the panic button and
        // its message centred between the header and the bottom controls.
        Spacer(Modifier.weight(1f))

        // ── BOTÓN DE PÁNICO ─────────────────────────────────────────────
        BotonDePanico(estado, alDisparar)

        Spacer(Modifier.height(26.dp))

        Mensaje(estado, restan, alCancelar, alDetener)

        Spacer(Modifier.weight(1f))

        if (mensaje != null) {
            Text(
                mensaje,
                color = if (mensaje.startsWith("✗")) ROJO else TURQUESA,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        Row(horizontalArrangement = Arrangement.Center) {
            TextButton(onClick = alProbar) {
                Text("Probar mi botón", color = TENUE, fontSize = 12.sp)
            }
            TextButton(onClick = alPonerCuadrito) {
                Text("Poner cuadrito", color = TENUE, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(4.dp))

        Button(
            onClick = {},
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = NAVY_ALTO,
                contentColor = TURQUESA,
            ),
        ) {
            Text(
                "Dejar constancia",
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Algo que viste y conviene que quede probado. Con foto vale más.",
            color = TENUE,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            "Queda con hora y lugar. No es una emergencia: para eso está el botón rojo.",
            color = Color(0xFF7D8B95),
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 3.dp),
        )

        TextButton(onClick = alMensajeDeVoz) {
            Text(
                if (grabandoVoz) "Grabando mensaje de voz…" else "Mandar mensaje de voz",
                color = TENUE,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(4.dp))
    }
}

// ── Confirmación para cortar la transmisión ──────────────────────────────
@Composable
fun ConfirmarDetener(alConfirmar: () -> Unit, alVolver: () -> Unit) {
    // The box fills the whole screen, so it covers the main screen while it is shown. It sets no
    // pointer handler of its own.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xE60B1B26))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(NAVY_ALTO)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "¿Cortar la transmisión?",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Se deja de grabar audio, fotos y video. Lo que ya se envió " +
                "queda guardado en la central; lo que venga después, no.",
                color = TENUE,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
            Spacer(Modifier.height(22.dp))
            Button(
                onClick = alConfirmar,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TURQUESA_FUERTE, contentColor = Color.White,
                ),
            ) { Text("Sí, cortar", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = alVolver,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2C3A46), contentColor = Color.White,
                ),
            ) { Text("No, seguir") }
        }
    }
}

// ── Actualización forzada ────────────────────────────────────────────────
@Composable
fun ActualizacionObligatoria(
    n: Actualizador.Novedad,
    bajando: Boolean,
    alActualizar: () -> Unit,
    alOmitir: () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(NAVY)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.logo_lanvivo),
            contentDescription = "LANVIVO",
            modifier = Modifier.height(56.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(26.dp))
        Text(
            "Tu botón necesita actualizarse",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Esta versión tiene una falla y no podemos garantizar que tu alerta " +
            "llegue. Se arregla en un toque.",
            color = TENUE,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp),
        )
        // Blank notes are skipped entirely so no empty padded line is left.
        if (n.notas.isNotBlank()) {
            Text(
                n.notas,
                color = Color(0xFF7D8B95),
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Spacer(Modifier.height(26.dp))
        // The button is disabled during the download so the update is not requested twice.
        Button(
            onClick = alActualizar,
            enabled = !bajando,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TURQUESA_FUERTE,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF2C3A46),
                disabledContentColor = Color(0xFF6D7D8A),
            ),
        ) {
            Text(
                if (bajando) "Bajando la versión nueva…" else "Actualizar ahora",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Versión ${n.nombre}",
            color = Color(0xFF52616D),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 12.dp),
        )

        TextButton(onClick = alOmitir) {
            Text(
                "Seguir con esta versión",
                color = Color(0xFF7B838F),
                fontSize = 12.5.sp,
            )
        }
        // The lower spacer weighs 1.4 against 1 above, which places the content slightly above the
        // vertical centre.
        Spacer(Modifier.weight(1.4f))
    }
}

// ── Puesta en marcha ─────────────────────────────────────────────────────
@Composable
fun PuestaEnMarcha(alActivar: (String) -> Unit, error: String?, probando: Boolean) {
    // The typed code lives only in this composable's remembered state. It is lost if the screen
    // leaves composition.
    var texto by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .background(NAVY)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.logo_lanvivo),
            contentDescription = "LANVIVO",
            modifier = Modifier.height(62.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(26.dp))
        Text(
            "Escribe el código que te entregó tu empresa",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "Sirve una sola vez y es solo tuyo. Después tu botón queda " +
            "activo para siempre.",
            color = TENUE,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )

        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it.uppercase() },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp),
            textStyle = LocalTextStyle.current.copy(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
                textAlign = TextAlign.Center,
            ),
            placeholder = { Text("Código") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = TURQUESA,
                focusedBorderColor = TURQUESA,
                unfocusedBorderColor = Color(0xFF2C3A46),
            ),
        )

        if (error != null) {
            Text(
                error,
                color = ROJO,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 14.dp),
            )
        }

        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { alActivar(texto) },
            enabled = texto.length >= 8 && !probando,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TURQUESA_FUERTE,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF2C3A46),
                disabledContentColor = Color(0xFF6D7D8A),
            ),
        ) {
            Text(
                if (probando) "Hablando con la central…" else "Activar mi botón",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Se manda una alerta de prueba para confirmar que llega. Si no llega, " +
            "el botón no queda activo.",
            color = Color(0xFF7D8B95),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
        // The same 1 to 1.4 spacer split as the forced update screen lifts the form above the
        // centre.
        Spacer(Modifier.weight(1.4f))
    }
}

// Señal visible del estado de la central: punto de color y texto.
@Composable
private fun EstadoDeLaCentral(conectada: Boolean?) {
    // Null means the check has not finished yet. It gets a neutral colour, distinct from the red
    // used for a confirmed loss of connection.
    val (color, texto) = when (conectada) {
        true -> TURQUESA to "Central LANVIVO conectada"
        false -> ROJO to "Sin conexión con la central"
        null -> TENUE to "Comprobando la central…"
    }
    // The very large corner radius clips the row into a pill shape whatever its height.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(NAVY_ALTO)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            texto,
            color = if (conectada == false) ROJO else TENUE,
            fontSize = 12.sp,
        )
    }
}

// El botón grande. Rojo, 226 dp, una etiqueta clara y fuente gruesa.
@Composable
private fun BotonDePanico(estado: Estado, alDisparar: () -> Unit) {
    // The animation value is remembered across recompositions. The arc keeps its progress while
    // state reads such as the label text trigger redraws.
    val progreso = remember { Animatable(0f) }
    val alcance = rememberCoroutineScope()
    val habilitado = estado is Estado.Listo

    // Any state other than Listo drops the arc to empty at once, so after a send the ring does not
    // stay full or half full. The effect runs again only when estado changes.
    LaunchedEffect(estado) {
        if (estado !is Estado.Listo) progreso.snapTo(0f)
    }

    // The ring box is 272 dp around a 226 dp button, which leaves 23 dp on each side for the 9 dp
    // arc plus a gap.
    Box(Modifier.size(272.dp), contentAlignment = Alignment.Center) {
        // Arco de carga mientras se mantiene apretado.
        Canvas(Modifier.fillMaxSize()) {
            val grosor = 9.dp.toPx()
            // Both arcs are inset by half the stroke width so the 9 dp stroke stays inside the 272
            // dp canvas. A stroke is centred on its path, so without the inset half of it would be
            // clipped at the edges.
            drawArc(
                color = Color(0x2200C2D1),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(grosor / 2, grosor / 2),
                size = Size(size.width - grosor, size.height - grosor),
                style = Stroke(grosor),
            )
            // Nothing is drawn at zero progress, leaving only the faint full ring as the track.
            if (progreso.value > 0f) {
                drawArc(
                    color = TURQUESA,
                    startAngle = -90f,
                    sweepAngle = progreso.value * 360f,
                    useCenter = false,
                    topLeft = Offset(grosor / 2, grosor / 2),
                    size = Size(size.width - grosor, size.height - grosor),
                    style = Stroke(grosor),
                )
            }
        }

        Box(
            Modifier
                .size(226.dp)
                .clip(CircleShape)
                .background(if (habilitado) ROJO else Color(0xFF7A1230))
                .pointerInput(habilitado) {
                    // While disabled, no gesture detector is installed, so presses do nothing and
                    // the arc never starts.
                    if (!habilitado) return@pointerInput
                    // Each press starts a fresh fill from the current arc value. A quick second
                    // press that lands during the 250 ms return animation resumes from partway and
                    // so needs less than two seconds.
                    detectTapGestures(
                        onPress = {
                            // Se dispara solo si el arco se llena antes de soltar.
                            val llenado = alcance.launch {
                                progreso.animateTo(1f, tween(2000, easing = LinearEasing))
                                alDisparar()
                            }
                            tryAwaitRelease()
                            llenado.cancel()
                            alcance.launch { progreso.animateTo(0f, tween(250)) }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (estado is Estado.Enviando) "ENVIANDO" else "AYUDA",
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
        }
    }
}

@Composable
private fun Mensaje(estado: Estado, restan: Int, alCancelar: () -> Unit, alDetener: () -> Unit) {
    // Every Estado subtype has its own branch here. A new subtype must be added to this when.
    when (estado) {
        is Estado.Listo -> Text(
            "Mantén apretado 2 segundos",
            color = TENUE,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        is Estado.Enviando -> Text(
            "Enviando…",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        is Estado.Recibida -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "LANVIVO recibió tu alerta · ${estado.hora}",
                color = TURQUESA,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Un operador fue notificado.",
                color = TENUE,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The cancel button shows only while restan is positive. Once the count reaches zero
            // the button disappears, and a received alert can no longer be cancelled from here.
            if (restan > 0) {
                Button(
                    onClick = alCancelar,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TURQUESA_FUERTE,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.padding(top = 16.dp),
                ) {
                    // The remaining count is shown inside the label, for example "(7)" with seven
                    // left. It updates on each recomposition as restan changes.
                    Text("Fue sin querer, cancelar  ($restan)", fontSize = 14.sp)
                }
            }
        }
        is Estado.Pendiente -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Sin señal — tu alerta está guardada",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Se envía sola apenas vuelva la conexión.",
                color = TENUE,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Mientras no llegue, también se puede cancelar.
            Button(
                onClick = alCancelar,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TURQUESA_FUERTE,
                    contentColor = Color.White,
                ),
                modifier = Modifier.padding(top = 16.dp),
            ) {
                Text("Cancelar la que está en la cola", fontSize = 14.sp)
            }
        }
        is Estado.Cancelada -> Text(
            "Alerta cancelada",
            color = TENUE,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        is Estado.Grabando -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Guardando respaldo",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "La central ya fue avisada. Se está grabando audio, fotos y video.",
                color = TENUE,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Botón para cortar la grabación.
            Button(
                onClick = alDetener,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TURQUESA_FUERTE,
                    contentColor = Color.White,
                ),
                modifier = Modifier.padding(top = 16.dp),
            ) {
                Text("Todo bajo control", fontSize = 14.sp)
            }
        }
    }
}
