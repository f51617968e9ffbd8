package com.sellarix.paltoscan.domain.model

import java.util.Locale

/**
 * Resultado del clasificador: la etiqueta más probable y la segunda, con probabilidades de 0 a 1.
 */
data class RecognitionResult(
    val diseaseName: String,
    val probability: Float,
    val secondDiseaseName: String? = null,
    val secondProbability: Float = 0f
) {
    /** The probability as a percentage with one decimal, for example "87.5%". */
    val probabilityString: String
        get() = String.format(Locale.US, "%.1f%%", probability * 100)
}
