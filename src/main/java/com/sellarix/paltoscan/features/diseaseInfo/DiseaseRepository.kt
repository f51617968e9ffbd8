/*
 * Maps each classifier label to Spanish display texts. DiseaseInfoFragment, ResultFragment and
 * HistoryFragment look labels up here by exact string, and getDisplayName falls back to the label
 * itself when it is not listed. For example, "AranitaRoja_Early" shows as "Arañita roja: inicial",
 * an unlisted "X" shows as "X", and null becomes an empty string.
 */
package com.sellarix.paltoscan.features.diseaseInfo

/**
 * Textos agronómicos de una etiqueta del clasificador. They may carry simple HTML.
 */
data class DiseaseInfo(
    val displayName: String,
    val description: String,
    val treatment: String,
    val prevention: String,
    val causes: String
)

/**
 * Catálogo de etiquetas del clasificador (arañita roja del palto por nivel de daño, hoja sana y
 * rechazos) con su nombre visible y sus textos.
 */
object DiseaseRepository {

    /**
     * Shared by the three mite levels, which differ only in name, description and treatment.
     */
    private const val MITE_CAUSES =
        "Ácaro <i>Oligonychus yothersi</i>, favorecido por clima cálido y seco y por polvo en las hojas."
    /**
     * Contains <br>, so it reads correctly only where the text is rendered as HTML.
     */
    private const val MITE_PREVENTION =
        "Monitorear el haz de 10 hojas por árbol cada semana.<br>Reducir el polvo de los caminos y " +
            "conservar los ácaros depredadores."
    /**
     * The rejection labels use this same advice as both treatment and prevention.
     */
    private const val RETAKE =
        "Tomar una nueva foto de una sola hoja, con luz natural difusa y el haz completo a la vista."

    /**
     * Keys must equal the classifier labels exactly, spaces and accents included, or lookups miss.
     * Arguments are positional in the order displayName, description, treatment, prevention,
     * causes; swapping two strings moves text to the wrong section without any error. mapOf keeps
     * this order, and the guide page follows it.
     */
    val diseaseDatabase: Map<String, DiseaseInfo> = mapOf(
        "Healthy" to DiseaseInfo(
            "Hoja saludable",
            "Hoja de color verde uniforme, sin bronceado ni punteado.",
            "No requiere tratamiento.",
            "Mantener el monitoreo periódico del huerto.",
            "Sin daño visible."
        ),
        "AranitaRoja_Early" to DiseaseInfo(
            "Arañita roja: inicial",
            "Punteado clorótico leve junto a la nervadura central del haz.",
            "Lavado foliar con agua y <b>seguimiento focalizado</b> de los árboles afectados.",
            MITE_PREVENTION,
            MITE_CAUSES
        ),
        "AranitaRoja_Intermediate" to DiseaseInfo(
            "Arañita roja: intermedio",
            "Bronceado que avanza desde la nervadura central hacia el borde de la hoja.",
            "Liberar ácaros depredadores o aplicar un acaricida dirigido al haz.",
            MITE_PREVENTION,
            MITE_CAUSES
        ),
        "AranitaRoja_Advanced" to DiseaseInfo(
            "Arañita roja: avanzado",
            "Bronceado de casi todo el haz y caída prematura de hojas.",
            "Aplicar un acaricida de inmediato y <b>podar</b> las ramas más dañadas.",
            MITE_PREVENTION,
            MITE_CAUSES
        ),
        "OtherDisease" to DiseaseInfo(
            "Otra afección foliar",
            "Daño que no corresponde a la arañita roja: posible hongo o deficiencia nutricional.",
            "Consultar a un agrónomo antes de aplicar productos.",
            "Mantener un buen drenaje y una fertilización equilibrada.",
            "Hongos, deficiencias nutricionales o daño mecánico."
        ),
        "No es una hoja" to DiseaseInfo(
            "No es una hoja",
            "La imagen no corresponde a una hoja de palto.",
            RETAKE,
            RETAKE,
            "La foto no muestra tejido foliar."
        ),
        "Diagnóstico Incierto" to DiseaseInfo(
            "Diagnóstico incierto",
            "El modelo no alcanzó la certeza suficiente.",
            RETAKE,
            RETAKE,
            "Luz, enfoque o encuadre insuficientes."
        ),
        "No detectado" to DiseaseInfo(
            "No detectado",
            "No se detectó ninguna hoja en la imagen.",
            RETAKE,
            RETAKE,
            "Hoja ausente o fuera de foco."
        )
    )

    /** The entry's display name, else the key itself. */
    fun getDisplayName(key: String?): String = diseaseDatabase[key]?.displayName ?: key.orEmpty()
}
