package com.sellarix.paltoscan.features.history.adapter

/**
 * Una fila del historial: el id del registro y lo que muestra.
 */
data class HistoryItem(
    val id: Int,
    val displayName: String,
    val date: String
)
