/*
 * A sealed set of button stages, so a `when` over `Estado` can cover every case; three stages
 * carry a local id.
 */
package cl.lanvivo.alerta

/** Etapas del botón. */
sealed interface Estado {
    data class Pendiente(val idLocal: String) : Estado
    data class Grabando(val idLocal: String) : Estado
    data object Enviando : Estado
    /**
     * Only stage carrying a time in addition to its local id.
     */
    data class Recibida(val hora: String, val idLocal: String) : Estado
    data object Listo : Estado
    data object Cancelada : Estado
}
