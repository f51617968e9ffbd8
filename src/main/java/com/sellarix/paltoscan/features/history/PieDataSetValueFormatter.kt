package com.sellarix.paltoscan.features.history

import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.roundToInt

/**
 * Formatter de las rebanadas del pie: muestra el porcentaje redondeado y oculta
 * las rebanadas menores a 6.5%.
 */
class PieDataSetValueFormatter : ValueFormatter() {
    /**
     * 12.4 shows as "12%" and 6.5 shows as "7%" because roundToInt rounds half up. 6.4 shows
     * nothing.
     */
    override fun getFormattedValue(value: Float): String =
        if (value >= 6.5f) "${value.roundToInt()}%" else ""

    override fun getPieLabel(value: Float, pieEntry: PieEntry?): String =
        if (value >= 6.5f) "${value.roundToInt()}%" else ""
}
