package com.sellarix.paltoscan.features.history

import com.sellarix.paltoscan.data.local.entity.History

/**
 * Agrupa los historiales del gráfico de barras por la etiqueta corta de la enfermedad.
 *
 * @param source Iterable de `History` a agrupar.
 * @param fragment El fragmento que provee `shortChartLabel(...)`.
 */
class BarChartGrouping(
    private val source: Iterable<History>,
    private val fragment: HistoryFragment
) : Grouping<History, String> {
    /**
     * Each call returns a fresh iterator, so the grouping can be evaluated more than once.
     */
    override fun sourceIterator(): Iterator<History> = source.iterator()

    /**
     * Histories whose disease names map to the same short label are counted in one bar.
     */
    override fun keyOf(element: History): String = fragment.shortChartLabel(element.diseaseName)
}
