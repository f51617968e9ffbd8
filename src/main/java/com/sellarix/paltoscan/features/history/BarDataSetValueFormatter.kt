package com.sellarix.paltoscan.features.history

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Formatter de etiquetas de valor sobre las barras: muestra enteros y oculta
 * los valores menores a 1.
 */
class BarDataSetValueFormatter : ValueFormatter() {
    /**
     * Values below 1, including 0 and negatives, get an empty label, and 3.7 shows as "3".
     */
    override fun getFormattedValue(value: Float): String =
        if (value >= 1f) value.toInt().toString() else ""

    /**
     * Stacked segments follow the same rule as plain bars.
     */
    override fun getBarStackedLabel(value: Float, stackedEntry: BarEntry?): String =
        if (value >= 1f) value.toInt().toString() else ""
}
