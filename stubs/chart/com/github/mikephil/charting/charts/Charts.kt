// Stand-in for MPAndroidChart's PieChart and BarChart (the library is not served here): plain views
// that draw their slices and bars with the labels their formatters give, and hand out chartBitmap.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.PieData
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

abstract class Chart<D : Any>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: D? = null

    protected val dp = resources.displayMetrics.density
    protected val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(33, 33, 33)
        textSize = 11 * dp
    }

    /** The chart drawn on white into a new bitmap of the view's size. */
    val chartBitmap: Bitmap
        get() {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The background here is always white, whereas the library paints the view's
            // background drawable when one is set.
            canvas.drawColor(Color.WHITE)
            draw(canvas)
            return bitmap
        }
}

class PieChart(context: Context, attrs: AttributeSet? = null) : Chart<PieData>(context, attrs) {
    override fun onDraw(canvas: Canvas) {
        // With no data this stub draws nothing, while the library draws its no-data text instead.
        val dataSet = data?.dataSet ?: return
        val total = dataSet.entries.sumOf { it.value.toDouble() }.toFloat()
        if (total <= 0f) return
        val radius = height * 0.42f
        val cx = 8 * dp + radius
        val cy = height / 2f
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val slicePaint = Paint(textPaint).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
        var start = -90f
        dataSet.entries.forEachIndexed { index, entry ->
            val sweep = entry.value / total * 360f
            shapePaint.color = dataSet.colorAt(index)
            canvas.drawArc(oval, start, sweep, true, shapePaint)
            val middle = Math.toRadians((start + sweep / 2).toDouble())
            val label = dataSet.valueFormatter?.getPieLabel(entry.value, entry) ?: entry.value.toString()
            canvas.drawText(label, cx + cos(middle).toFloat() * radius * 0.65f, cy + sin(middle).toFloat() * radius * 0.65f, slicePaint)
            // Legend: a square in the slice's colour and the entry's label, one line each.
            val legendY = 16 * dp + index * 18 * dp
            // The legend sits to the right of the pie here, while the library's default legend
            // sits below the chart.
            canvas.drawRect(cx + radius + 16 * dp, legendY - 10 * dp, cx + radius + 26 * dp, legendY, shapePaint)
            canvas.drawText(entry.label, cx + radius + 32 * dp, legendY, textPaint)
            start += sweep
        }
    }
}

class BarChart(context: Context, attrs: AttributeSet? = null) : Chart<BarData>(context, attrs) {
    val xAxis = AxisBase()
    val axisLeft = AxisBase()

    override fun onDraw(canvas: Canvas) {
        val dataSet = data?.dataSet ?: return
        if (dataSet.entries.isEmpty()) return
        val left = 40 * dp
        val top = 20 * dp
        val bottom = height - 74 * dp
        val maxY = maxOf(1f, dataSet.entries.maxOf { it.y })
        val yOf = { value: Float -> bottom - value / maxY * (bottom - top) }
        val centred = Paint(textPaint).apply { textAlign = Paint.Align.CENTER }
        val right = Paint(textPaint).apply { textAlign = Paint.Align.RIGHT }
        val slanted = Paint(right).apply { textSize = 10 * dp }
        shapePaint.color = Color.LTGRAY
        val step = maxOf(1, ceil(maxY / 4).toInt())
        for (tick in 0..maxY.toInt() step step) {
            canvas.drawLine(left, yOf(tick.toFloat()), width.toFloat(), yOf(tick.toFloat()), shapePaint)
            canvas.drawText(axisLeft.label(tick.toFloat()), left - 4 * dp, yOf(tick.toFloat()) + 4 * dp, right)
        }
        val slot = (width - left) / dataSet.entries.size
        dataSet.entries.forEachIndexed { index, entry ->
            val centre = left + slot * (index + 0.5f)
            shapePaint.color = dataSet.colorAt(index)
            canvas.drawRect(centre - slot * 0.3f, yOf(entry.y), centre + slot * 0.3f, bottom, shapePaint)
            val value = dataSet.valueFormatter?.getFormattedValue(entry.y) ?: entry.y.toString()
            canvas.drawText(value, centre, yOf(entry.y) - 4 * dp, centred)
            // X labels slant down to the left, ending under their bar.
            canvas.save()
            canvas.rotate(-45f, centre, bottom + 10 * dp)
            canvas.drawText(xAxis.label(entry.x), centre, bottom + 10 * dp, slanted)
            canvas.restore()
        }
    }

    /**
     * Without a formatter, labels here are whole numbers, while the library's AxisBase falls back
     * to its default formatter with computed decimals.
     */
    private fun AxisBase.label(value: Float): String =
        valueFormatter?.getAxisLabel(value, this) ?: value.toInt().toString()
}
