package com.sellarix.paltoscan.features.history

/**
 * Ordena las entradas por conteo, de mayor a menor.
 */
class PieEntryCountComparator : Comparator<Map.Entry<String, Int>> {
    /**
     * The arguments are swapped to sort in descending order, and equal counts return 0 so they
     * keep their order under a stable sort.
     */
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
