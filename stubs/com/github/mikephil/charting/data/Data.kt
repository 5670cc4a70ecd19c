// Stand-in for MPAndroidChart, which no reachable registry serves: only the members Chonk calls.
// It keeps what the app sets so that it can be read back, and draws nothing.
package com.github.mikephil.charting.data

class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    var color = 0
    var lineWidth = 1f
    var mode = Mode.LINEAR
    var highLightColor = 0
    var highlightLineWidth = 1f

    fun setCircleColor(color: Int) {}
    fun setDrawValues(enabled: Boolean) {}
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) {}
    fun setDrawVerticalHighlightIndicator(enabled: Boolean) {}

    enum class Mode { LINEAR, CUBIC_BEZIER }
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets = dataSets.toList()
}
