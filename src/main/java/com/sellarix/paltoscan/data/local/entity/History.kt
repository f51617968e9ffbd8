package com.sellarix.paltoscan.data.local.entity

/**
 * Un diagnóstico guardado en el historial. [timestamp] va en milisegundos desde la época.
 */
data class History(
    val id: Int = 0,
    val diseaseName: String,
    val section: String,
    val description: String? = null,
    val treatment: String? = null,
    val prevention: String? = null,
    val causes: String? = null,
    val imagePath: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
