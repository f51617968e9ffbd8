// Stand-in for MPAndroidChart's AxisBase (the library is not served here): an axis whose labels
// come from its formatter.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class AxisBase {
    /**
     * Null until set here, unlike the library, whose getter supplies a default formatter.
     */
    var valueFormatter: ValueFormatter? = null
}
