/*
 * MPAndroidChart popup shown for a highlighted point. It maps the point back to its WeightEntry to
 * show the date, and shows the point's value with a unit.
 */
package com.galtavan.chonk

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WeightMarkerView(
    context: Context,
    layoutResource: Int,
    private val weights: List<WeightEntry>,
    private val useMetric: Boolean
) : MarkerView(context, layoutResource) {

    private val tvDate: TextView = findViewById(R.id.tv_marker_date)
    private val tvWeight: TextView = findViewById(R.id.tv_marker_weight)

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // The chart's x value is the index into the weights list
        val index = e?.x?.toInt() ?: -1
        // A null entry or an out-of-range index skips the update, so the text from the last valid
        // point stays visible.
        if (index >= 0 && index < weights.size) {
            val weightEntry = weights[index]
            val date = Date(weightEntry.timestamp)
            // Locale.US fixes the month names, for example "Mar 05, 2024".
            tvDate.text = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date)
            val unit = if (useMetric) "kg" else "lbs"
            // This shows the chart's y value, not the entry's weightKg, so any unit conversion
            // made when the chart was built appears here. The format has no locale, so the decimal
            // separator follows the device default.
            tvWeight.text = "${String.format("%.1f", e?.y)} $unit"
        }
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Shifting left by half the width and up by the full height centres the popup horizontally
        // just above the touched point.
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }
}
