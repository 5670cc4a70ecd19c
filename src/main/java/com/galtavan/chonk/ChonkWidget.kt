/*
 * Home-screen widget that shows the latest weight, the change since the previous entry, a streak
 * count and seven coloured day boxes. System update broadcasts reach onUpdate, while app code
 * calls updateAllWidgets. Both paths lead to updateAppWidget, which creates an AppRepository,
 * reads the data synchronously, fills a RemoteViews and pushes it to each widget id.
 */
package com.galtavan.chonk

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews

class ChonkWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, ChonkWidget::class.java))
            ids.forEach { appWidgetId ->
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }

        private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)

            val repo = AppRepository(context)
            // With no user info the method returns before anything is pushed, so the widget keeps
            // its current layout and gets no click handler.
            val userInfo = repo.getUserInfo() ?: return  // Don't update if no data

            val lastWeightKg = repo.getLastWeight()
            val weightText = lastWeightKg?.let { repo.formatWeight(it, userInfo.useMetric) } ?: "N/A"
            views.setTextViewText(R.id.tv_weight, weightText)

            // Delta for text and color
            val delta = repo.getDelta()
            val deltaText = delta?.let { 
                // Only positive values get an explicit "+"; negative values already carry "-" from
                // the formatting.
                val sign = if (it > 0) "+" else ""
                // The delta is stored in kg and converted only for display. For example, -0.46 kg
                // becomes -1.01 lbs, which shows as "-1.0".
                val formattedDelta = String.format("%.1f", if (userInfo.useMetric) it else repo.kgToLbs(it))
                "$sign$formattedDelta"
            } ?: "N/A"
            views.setTextViewText(R.id.tv_delta, deltaText)

            // The thresholds compare kg whatever the display unit, so +0.05 kg gives orange. The
            // colour is applied to the weight text, not to the delta text.
            val textColor = when {
                delta == null -> Color.BLACK
                delta > 0.1f -> Color.RED
                delta < -0.1f -> Color.GREEN
                else -> Color.parseColor("#FFA500")  // Orange for small changes
            }
            views.setTextColor(R.id.tv_weight, textColor)

            // Streak
            val streak = repo.getStreak()
            views.setTextViewText(R.id.tv_streak, "Streak: $streak")

            // Colored boxes for last 7 days
            val colors = repo.getLast7DaysColors()
            val boxIds = intArrayOf(R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6, R.id.box7)
            for (i in 0 until 7) {
                // The boxes fill from oldest (box1) to newest (box7). A missing entry falls back
                // to gray.
                val colorStr = colors.getOrNull(i) ?: "gray"
                val bgColor = when (colorStr) {
                    "green" -> Color.GREEN
                    "yellow" -> Color.YELLOW
                    "red" -> Color.RED
                    "gray" -> Color.LTGRAY
                    else -> Color.LTGRAY
                }
                // The colour is applied as a tint through setColorFilter, not as a background.
                views.setInt(boxIds[i], "setColorFilter", bgColor)
            }

            // Widget click: open MainActivity
            val intent = Intent(context, MainActivity::class.java)
            // Every widget uses request code 0 and the same intent, so they all share one
            // PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.btn_update, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
