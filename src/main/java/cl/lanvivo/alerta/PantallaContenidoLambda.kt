package cl.lanvivo.alerta

import androidx.compose.runtime.Composer

// Vuelve a componer la pantalla con los valores capturados.
class PantallaContenidoLambda(
    private val estado: Estado,
    private val entero1: Int,
    private val logico: Boolean?,
    private val novedad: Actualizador.Novedad,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val onClick1: () -> Unit,
    private val onClick2: () -> Unit,
    private val texto: String,
    private val onClick3: () -> Unit,
    private val onClick4: () -> Unit,
    private val onClick5: () -> Unit,
    private val onClick6: () -> Unit,
    private val onClick7: () -> Unit,
    private val entero2: Int,
    private val entero3: Int,
    private val entero4: Int
) :
    Function2<Composer, Int, Unit> {
    /**
     * Arguments must keep contenidoPantalla's exact order, with composer and changed last; several
     * neighbours share a type (Boolean, Int, () -> Unit), so a swap still compiles but wires the
     * wrong value.
     */
    override fun invoke(composer: Composer, changed: Int) =
        contenidoPantalla(estado,entero1,logico,novedad,flag1,flag2,onClick1,onClick2,texto,onClick3,onClick4,onClick5,onClick6,onClick7,entero2,entero3,entero4,composer,changed)
}
