package com.galtavan.chonk

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AppRepository(context: Context) {
    private val db = AppDatabase.getDatabase(context)
    private val userInfoDao = db.userInfoDao()
    private val weightEntryDao = db.weightEntryDao()

    fun getUserInfo(): UserInfo? = userInfoDao.getUserInfo()

    fun saveUserInfo(userInfo: UserInfo) {
        userInfoDao.insert(userInfo)
    }

    // Weights are always stored internally in KG.
    fun addWeight(weightKg: Float) {
        weightEntryDao.insert(WeightEntry(timestamp = System.currentTimeMillis(), weightKg = weightKg))
    }

    fun getAllWeights(): List<WeightEntry> = weightEntryDao.getAllWeights()

    fun getLastWeight(): Float? = weightEntryDao.getLastWeight()?.weightKg

    /**
     * Index 0 is taken as the latest entry. For example, a latest 80.5 with a previous 81.0 gives
     * -0.5. Fewer than two entries gives null.
     */
    fun getDelta(): Float? {
        val lastTwo = weightEntryDao.getLastTwoWeights()
        if (lastTwo.size < 2) return null
        val latest = lastTwo[0].weightKg
        val previous = lastTwo[1].weightKg
        return latest - previous  // Positive if gained
    }

    /**
     * Any sex other than "male" (case-insensitive) uses the second formula. For example, male, 80
     * kg, 180 cm, age 30 gives 1071.76 + 88.362 + 863.82 - 170.31 ≈ 1853.6.
     */
    fun calculateBMR(userInfo: UserInfo, weightKg: Float): Float {
        // Revised Harris-Benedict equation (kg and cm)
        return if (userInfo.sex.lowercase() == "male") {
            weightKg * 13.397f + 88.362f + userInfo.heightCm * 4.799f - userInfo.age * 5.677f
        } else {
            weightKg * 9.247f + 447.593f + userInfo.heightCm * 3.098f - userInfo.age * 4.33f
        }
    }

    /**
     * A height of zero or below returns 0 instead of dividing by zero. For example, 175 cm and 70
     * kg gives 70 / 3.0625 ≈ 22.86.
     */
    fun calculateBMI(heightCm: Float, weightKg: Float): Float {
        val heightM = heightCm / 100f
        return if (heightM > 0) weightKg / (heightM * heightM) else 0f
    }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    fun formatWeight(weightKg: Float, useMetric: Boolean): String {
        return if (useMetric) {
            String.format("%.1f kg", weightKg)
        } else {
            String.format("%.1f lbs", kgToLbs(weightKg))
        }
    }

    fun formatHeight(heightCm: Float, useMetric: Boolean): String {
        return if (useMetric) {
            String.format("%.1f cm", heightCm)
        } else {
            String.format("%.1f in", cmToIn(heightCm))
        }
    }

    fun kgToLbs(kg: Float): Float = kg * 2.20462f
    fun lbsToKg(lbs: Float): Float = lbs / 2.20462f
    fun cmToIn(cm: Float): Float = cm / 2.54f
    fun inToCm(inch: Float): Float = inch * 2.54f

    // Export to CSV: Generate string, save to the cache directory.
    fun exportToCsv(context: Context): File? {
        // Rows are written oldest first. With no entries, no file is created and null is returned.
        val weights = getAllWeights().sortedBy { it.timestamp }
        if (weights.isEmpty()) return null

        val userInfo = getUserInfo()
        // Without saved user info the export falls back to kg.
        val useMetric = userInfo?.useMetric ?: true
        val unit = if (useMetric) "kg" else "lbs"

        val header = "Date,Weight ($unit)\n"
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val csvData = StringBuilder(header)
        weights.forEach { entry ->
            val date = dateFormat.format(Date(entry.timestamp))
            val displayWeight = if (useMetric) entry.weightKg else kgToLbs(entry.weightKg)
            csvData.append("$date,${String.format(Locale.US, "%.2f", displayWeight)}\n")
        }

        // The millisecond timestamp in the name keeps earlier exports from being overwritten.
        val fileName = "chonk_export_${System.currentTimeMillis()}.csv"
        val file = File(context.cacheDir, fileName)
        file.writeText(csvData.toString())
        return file
    }

    /**
     * Always returns seven colors, oldest day first, with today last.
     */
    fun getLast7DaysColors(): List<String> {
        val colors = mutableListOf<String>()
        val weights = getAllWeights().sortedBy { it.timestamp }
        if (weights.isEmpty()) return List(7) { "gray" }

        // Generate for last 7 days (oldest to newest)
        val daysTimestamps = (0..6).map { daysAgo ->
            Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -daysAgo)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }.reversed()  // Oldest first

        // Group by day: Map<dayStartTimestamp, latestWeight>
        // The cutoff is the midnight that starts the oldest displayed day, so every recent entry
        // falls on a displayed day and every earlier one can serve as the baseline.
        val windowStartTs = daysTimestamps.first()

        val recentWeights = weights.filter { it.timestamp >= windowStartTs }
        val dayWeights = mutableMapOf<Long, Float>()

        recentWeights.forEach { w ->
            val dayCal = Calendar.getInstance().apply { timeInMillis = w.timestamp }
            dayCal.set(Calendar.HOUR_OF_DAY, 0)
            dayCal.set(Calendar.MINUTE, 0)
            dayCal.set(Calendar.SECOND, 0)
            dayCal.set(Calendar.MILLISECOND, 0)
            val dayTs = dayCal.timeInMillis
            if (!dayWeights.containsKey(dayTs) || w.timestamp > dayWeights[dayTs]!!) {
                dayWeights[dayTs] = w.weightKg  // Latest per day
            }
        }

        // Last weight before the 7-day window as baseline for the first day
        // Carries the most recent weight forward, so each weighed day is compared with the last
        // earlier weigh-in, even across gaps.
        var prevWeight = weights.lastOrNull { it.timestamp < windowStartTs }?.weightKg

        daysTimestamps.forEach { dayTs ->
            val currentWeight = dayWeights[dayTs]
            if (currentWeight != null) {
                if (prevWeight != null) {
                    val delta = currentWeight - prevWeight!!
                    // The threshold is 0.1 kg. For example, 80.0 to 79.85 is green, and 80.0 to
                    // 80.05 is yellow.
                    val color = when {
                        delta < -0.1f -> "green"
                        delta > 0.1f -> "red"
                        else -> "yellow"
                    }
                    colors.add(color)
                } else {
                    colors.add("yellow")  // First entry, no comparison
                }
                prevWeight = currentWeight
            } else {
                if (prevWeight != null) {
                    colors.add("yellow")  // Missed day, carry over
                } else {
                    colors.add("gray")   // Before any data
                }
            }
        }

        return colors
    }

    fun getStreak(): Int {
        // Walks from today backward. Yellow and gray are skipped and the first red stops the
        // count. For example, oldest-first [red, green, yellow, green, gray, green, yellow] gives
        // 3.
        val last7Colors = getLast7DaysColors().reversed()  // Newest first
        var streak = 0
        for (color in last7Colors) {
            when (color) {
                "green" -> streak++
                "gray", "yellow" -> continue  // Gray/carryover neutral, doesn't break
                else -> break
            }
        }
        return streak
    }
}
