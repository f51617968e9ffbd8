package com.sellarix.paltoscan.features.history

import com.sellarix.paltoscan.data.local.entity.History

/**
 * Agrupa los historiales del gráfico de pastel por la etiqueta corta de la enfermedad.
 */
class PieChartGrouping(
    private val source: Iterable<History>,
    private val fragment: HistoryFragment
) : Grouping<History, String> {
    override fun sourceIterator(): Iterator<History> = source.iterator()

    /**
     * This uses the same key as BarChartGrouping, so both charts group by identical labels.
     */
    override fun keyOf(element: History): String = fragment.shortChartLabel(element.diseaseName)
}
