package com.sellarix.paltoscan.features.history

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Formatter del eje del bar chart: muestra los valores como enteros.
 */
class BarChartAxisValueFormatter : ValueFormatter() {
    /**
     * toInt truncates toward zero, so 2.9 shows as "2" and -0.5 shows as "0".
     */
    override fun getFormattedValue(value: Float): String = value.toInt().toString()

    override fun getAxisLabel(value: Float, axis: AxisBase): String = value.toInt().toString()
}
