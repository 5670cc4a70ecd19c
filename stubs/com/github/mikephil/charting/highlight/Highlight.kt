// Stand-in for MPAndroidChart, which no reachable registry serves: only the members Chonk calls.
// It keeps what the app sets so that it can be read back, and draws nothing.
package com.github.mikephil.charting.highlight

/** The highlighted point: its position and the index of its data set. */
class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
