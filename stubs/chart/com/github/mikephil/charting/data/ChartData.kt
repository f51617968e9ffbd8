// Stand-in for MPAndroidChart's entries, data sets and chart data (the library is not served here):
// only what the history screen builds.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

class BarEntry(val x: Float, val y: Float)

class PieEntry(val value: Float, val label: String)

open class DataSet<T>(val entries: List<T>, val label: String) {
    var valueFormatter: ValueFormatter? = null
    /**
     * The library's DataSet starts with a different single default colour, Color.rgb(140, 234,
     * 255).
     */
    var colors: List<Int> = listOf(Color.rgb(46, 125, 50))

    fun colorAt(index: Int): Int = colors[index % colors.size]
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label)

class PieDataSet(entries: List<PieEntry>, label: String) : DataSet<PieEntry>(entries, label)

class BarData(val dataSet: BarDataSet)

class PieData(val dataSet: PieDataSet)
