// Stand-in for MPAndroidChart, which no reachable registry serves: only the members Chonk calls.
// It keeps what the app sets so that it can be read back, and draws nothing.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    val limitLines = mutableListOf<LimitLine>()
    var axisMinimum = 0f
    var axisMaximum = 0f
    var granularity = 1f
    var valueFormatter: ValueFormatter? = null

    fun addLimitLine(limitLine: LimitLine) {
        limitLines.add(limitLine)
    }

    fun removeAllLimitLines() {
        limitLines.clear()
    }
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    var position = XAxisPosition.TOP

    enum class XAxisPosition { TOP, BOTTOM }
}

class LimitLine(val limit: Float, val label: String) {
    var lineColor = 0
    var lineWidth = 1f
    var textSize = 0f
    var labelPosition = LimitLabelPosition.RIGHT_TOP

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {}

    enum class LimitLabelPosition { RIGHT_TOP }
}
