// Stand-in for MPAndroidChart's ValueFormatter (the library is not served here): only the members
// that the app's formatters override and that the stand-in charts call.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieEntry

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()

    open fun getAxisLabel(value: Float, axis: AxisBase): String = getFormattedValue(value)

    open fun getBarStackedLabel(value: Float, stackedEntry: BarEntry?): String = getFormattedValue(value)

    open fun getPieLabel(value: Float, pieEntry: PieEntry?): String = getFormattedValue(value)
}
