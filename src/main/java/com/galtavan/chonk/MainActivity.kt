/*
 * Runs the single screen of a weight tracker, switching between a profile form (first-time setup
 * or later editing) and a dashboard that shows BMI, BMR, progress towards a target weight and a
 * filtered line chart of past weights. Every stored value goes through AppRepository in metric
 * units, and the activity converts to and from pounds and inches only at the edges, when it reads
 * or fills input fields and labels. updateUI picks the visible mode from the stored profile and
 * the isEditMode flag, and each save or weigh-in redraws the dashboard and refreshes the
 * home-screen widgets. onCreate also asks for notification permission and schedules a periodic
 * reminder worker.
 */
package com.galtavan.chonk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    /**
     * Source of the user profile, the weight history, unit conversions, BMI/BMR math and the CSV
     * export; created in onCreate before any handler can run.
     */
    private lateinit var repo: AppRepository

    /**
     * Views of the profile form, which serves both first-time setup and later editing.
     */
    private lateinit var tvSetupTitle: TextView
    private lateinit var tvHeightLabel: TextView
    private lateinit var tvTargetLabel: TextView
    
    private lateinit var etHeight: EditText
    private lateinit var etAge: EditText
    private lateinit var rgSex: RadioGroup
    private lateinit var rgUnits: RadioGroup
    private lateinit var etTarget: EditText
    private lateinit var btnSaveUser: Button
    private lateinit var btnCancelEdit: Button
    private lateinit var viewUserSetup: View
    
    /**
     * Views of the dashboard, shown once a profile with a non-zero height exists.
     */
    private lateinit var tvBMI: TextView
    private lateinit var tvBMR: TextView
    private lateinit var etNewWeight: EditText
    private lateinit var btnAddWeight: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var btnExport: Button
    private lateinit var chart: LineChart
    private lateinit var viewDashboard: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgressPercent: TextView
    private lateinit var cardBMI: View
    private lateinit var tvChartMinMax: TextView
    
    /**
     * Nudge buttons that step the weight field by fixed amounts in whatever unit the profile uses.
     */
    private lateinit var btnMinus1: Button
    private lateinit var btnMinus02: Button
    private lateinit var btnMinus01: Button
    private lateinit var btnPlus01: Button
    private lateinit var btnPlus02: Button
    private lateinit var btnPlus1: Button

    /**
     * Chart time windows in days; ALL carries -1, but updateDashboard skips the cutoff for ALL, so
     * the -1 never reaches the date math.
     */
    private enum class Filter(val days: Int) {
        ALL(-1), FIVE_YEARS(1825), ONE_YEAR(365), SIX_MONTHS(180), THREE_MONTHS(90), ONE_MONTH(30), ONE_WEEK(7)
    }

    /**
     * Chosen chart window; it lives only in this activity instance and starts as ALL on each
     * creation.
     */
    private var currentFilter = Filter.ALL

    /**
     * True while an existing profile is being edited, so updateUI leaves the form up instead of
     * jumping back to the dashboard.
     */
    private var isEditMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        repo = AppRepository(this)

        tvSetupTitle = findViewById(R.id.tv_setup_title)
        tvHeightLabel = findViewById(R.id.tv_height_label)
        tvTargetLabel = findViewById(R.id.tv_target_label)
        etHeight = findViewById(R.id.et_height)
        etAge = findViewById(R.id.et_age)
        rgSex = findViewById(R.id.rg_sex)
        rgUnits = findViewById(R.id.rg_units)
        etTarget = findViewById(R.id.et_target)
        btnSaveUser = findViewById(R.id.btn_save_user)
        btnCancelEdit = findViewById(R.id.btn_cancel_edit)
        viewUserSetup = findViewById(R.id.layout_user_setup)
        
        tvBMI = findViewById(R.id.tv_bmi)
        tvBMR = findViewById(R.id.tv_bmr)
        etNewWeight = findViewById(R.id.et_new_weight)
        btnAddWeight = findViewById(R.id.btn_add_weight)
        btnSettings = findViewById(R.id.btn_settings)
        btnExport = findViewById(R.id.btn_export)
        chart = findViewById(R.id.chart)
        viewDashboard = findViewById(R.id.layout_dashboard)
        progressBar = findViewById(R.id.progress_bar)
        tvProgressPercent = findViewById(R.id.tv_progress_percent)
        cardBMI = findViewById(R.id.card_bmi)
        tvChartMinMax = findViewById(R.id.tv_chart_min_max)
        
        btnMinus1 = findViewById(R.id.btn_minus_1)
        btnMinus02 = findViewById(R.id.btn_minus_02)
        btnMinus01 = findViewById(R.id.btn_minus_01)
        btnPlus01 = findViewById(R.id.btn_plus_01)
        btnPlus02 = findViewById(R.id.btn_plus_02)
        btnPlus1 = findViewById(R.id.btn_plus_1)

        // All listeners are attached before updateUI runs, so whichever mode is shown first
        // already responds to taps.
        btnSaveUser.setOnClickListener { saveUserInfo() }
        btnAddWeight.setOnClickListener { addNewWeight() }
        btnSettings.setOnClickListener { enterEditMode() }
        btnCancelEdit.setOnClickListener { exitEditMode() }
        btnExport.setOnClickListener { exportData() }

        btnMinus1.setOnClickListener { adjustWeight(-1.0f) }
        btnMinus02.setOnClickListener { adjustWeight(-0.2f) }
        btnMinus01.setOnClickListener { adjustWeight(-0.1f) }
        btnPlus01.setOnClickListener { adjustWeight(0.1f) }
        btnPlus02.setOnClickListener { adjustWeight(0.2f) }
        btnPlus1.setOnClickListener { adjustWeight(1.0f) }

        findViewById<Button>(R.id.btn_filter_all).setOnClickListener { setFilter(Filter.ALL) }
        findViewById<Button>(R.id.btn_filter_5y).setOnClickListener { setFilter(Filter.FIVE_YEARS) }
        findViewById<Button>(R.id.btn_filter_1y).setOnClickListener { setFilter(Filter.ONE_YEAR) }
        findViewById<Button>(R.id.btn_filter_6m).setOnClickListener { setFilter(Filter.SIX_MONTHS) }
        findViewById<Button>(R.id.btn_filter_3m).setOnClickListener { setFilter(Filter.THREE_MONTHS) }
        findViewById<Button>(R.id.btn_filter_1m).setOnClickListener { setFilter(Filter.ONE_MONTH) }
        findViewById<Button>(R.id.btn_filter_1w).setOnClickListener { setFilter(Filter.ONE_WEEK) }

        // Switching units only relabels the fields; numbers already typed are not converted.
        rgUnits.setOnCheckedChangeListener { _, _ -> updateHints() }

        checkNotificationPermission()
        // Called on every creation, which is harmless because the work is enqueued as unique with
        // KEEP.
        scheduleNotifications()
        updateUI()
    }

    /**
     * Redraws the chart with the new window only when a profile exists; otherwise the filter is
     * stored for the next redraw.
     */
    private fun setFilter(filter: Filter) {
        currentFilter = filter
        repo.getUserInfo()?.let { updateDashboard(it) }
    }

    /**
     * Takes the base value from the typed text, or else from the last stored weight (converted to
     * pounds for imperial profiles), or else 0. The result never goes below 0. Example: empty
     * field, metric profile, last weight 80.0 kg, +0.2 tapped gives "80.2".
     */
    private fun adjustWeight(amount: Float) {
        val currentWeight = etNewWeight.text.toString().toFloatOrNull() 
            ?: repo.getLastWeight()?.let { val u = repo.getUserInfo(); if (u != null && !u.useMetric) repo.kgToLbs(it) else it }
            ?: 0f
        val newVal = (currentWeight + amount).coerceAtLeast(0f)
        // Locale.US keeps a dot as the decimal separator, so the next toFloatOrNull call can parse
        // this text again.
        etNewWeight.setText("%.1f".format(Locale.US, newVal))
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on; older
        // versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    private fun scheduleNotifications() {
        // Reminders run every 6 hours, and the first run is delayed by one hour after the work is
        // first enqueued.
        val workRequest = PeriodicWorkRequestBuilder<NotificationWorker>(6, TimeUnit.HOURS)
            .setInitialDelay(1, TimeUnit.HOURS)
            .build()

        // KEEP leaves an existing schedule under this name untouched, so reopening the app doesn't
        // restart the 6-hour cycle.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "chonk_reminders",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    private fun exportData() {
        val file = repo.exportToCsv(this)
        if (file != null) {
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app chosen in the chooser read the content URI without any storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Export Data"))
        } else {
            Toast.makeText(this, "No data to export", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateHints() {
        // Reads the radio group rather than the stored profile, so labels follow an unsaved unit
        // choice while editing.
        val isMetric = rgUnits.checkedRadioButtonId == R.id.rb_metric
        tvHeightLabel.text = if (isMetric) "Height (cm)" else "Height (in)"
        tvTargetLabel.text = if (isMetric) "Target Weight (kg)" else "Target Weight (lbs)"
        etHeight.hint = if (isMetric) "Height (cm)" else "Height (in)"
        etTarget.hint = if (isMetric) "Target Weight (kg)" else "Target Weight (lbs)"
        etNewWeight.hint = if (isMetric) "Current Weight (kg)" else "Current Weight (lbs)"
    }

    private fun updateUI() {
        val info = repo.getUserInfo()
        // A zero height counts as no profile, because saveUserInfo only stores heights above 0.
        if (info == null || info.heightCm == 0f) {
            enterSetupMode()
        } else if (!isEditMode) {
            enterDashboardMode(info)
        }
    }

    private fun enterSetupMode() {
        tvSetupTitle.text = "Welcome! Let's get started."
        viewUserSetup.visibility = View.VISIBLE
        viewDashboard.visibility = View.GONE
        // With no profile yet there is nothing to edit, cancel back to, or export, so those
        // controls are hidden.
        btnSettings.visibility = View.GONE
        btnCancelEdit.visibility = View.GONE
        btnExport.visibility = View.GONE
        isEditMode = false
        updateHints()
    }

    private fun enterEditMode() {
        // Editing needs a saved profile to prefill the form; without one the tap does nothing.
        val info = repo.getUserInfo() ?: return
        isEditMode = true
        tvSetupTitle.text = "Update Profile"
        viewUserSetup.visibility = View.VISIBLE
        viewDashboard.visibility = View.GONE
        btnCancelEdit.visibility = View.VISIBLE
        btnExport.visibility = View.VISIBLE
        rgUnits.check(if (info.useMetric) R.id.rb_metric else R.id.rb_imperial)
        // Stored values are metric, so imperial profiles get converted back into inches and pounds
        // for display.
        val displayHeight = if (info.useMetric) info.heightCm else repo.cmToIn(info.heightCm)
        val displayTarget = if (info.useMetric) info.targetWeightKg else repo.kgToLbs(info.targetWeightKg)
        // Formatted with Locale.US so that saveUserInfo can parse the text back with
        // toFloatOrNull.
        etHeight.setText("%.1f".format(Locale.US, displayHeight))
        etAge.setText(info.age.toString())
        rgSex.check(if (info.sex == "male") R.id.rb_male else R.id.rb_female)
        etTarget.setText("%.1f".format(Locale.US, displayTarget))
        updateHints()
    }

    private fun exitEditMode() {
        // Clearing the flag first lets updateUI fall through to the dashboard.
        isEditMode = false
        updateUI()
    }

    private fun enterDashboardMode(info: UserInfo) {
        viewUserSetup.visibility = View.GONE
        viewDashboard.visibility = View.VISIBLE
        btnSettings.visibility = View.VISIBLE
        // Export is offered only from the edit screen, so it is hidden here.
        btnExport.visibility = View.GONE
        updateDashboard(info)
    }

    private fun saveUserInfo() {
        val useMetric = rgUnits.checkedRadioButtonId == R.id.rb_metric
        var height = etHeight.text.toString().toFloatOrNull() ?: 0f
        val age = etAge.text.toString().toIntOrNull() ?: 0
        val sex = if (rgSex.checkedRadioButtonId == R.id.rb_male) "male" else "female"
        var target = etTarget.text.toString().toFloatOrNull() ?: 0f

        // All three numbers must be positive; blank or unparsable fields become 0 and fail this
        // check. Sex needs no check because anything other than the male button is stored as
        // "female".
        if (height > 0 && age > 0 && target > 0) {
            // Imperial input is converted so the repository always holds centimetres and
            // kilograms.
            if (!useMetric) {
                height = repo.inToCm(height)
                target = repo.lbsToKg(target)
            }
            repo.saveUserInfo(UserInfo(heightCm = height, age = age, sex = sex, targetWeightKg = target, useMetric = useMetric))
            isEditMode = false
            updateUI()
            // Widgets show data derived from the profile, so they are refreshed after each save.
            ChonkWidget.updateAllWidgets(this)
        } else {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addNewWeight() {
        val info = repo.getUserInfo() ?: return
        var weight = etNewWeight.text.toString().toFloatOrNull()
        if (weight != null && weight > 0) {
            // Weights are stored in kg, so a pounds entry is converted before saving.
            if (!info.useMetric) {
                weight = repo.lbsToKg(weight)
            }
            repo.addWeight(weight)
            etNewWeight.text.clear()
            // Reuses the already loaded profile, because adding a weight doesn't change it.
            updateDashboard(info)
            ChonkWidget.updateAllWidgets(this)
            Toast.makeText(this, "Weight added", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Enter valid weight", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateDashboard(info: UserInfo) {
        // Sorted by time so that first() is the starting weight and last() is the current weight.
        // With no entries the method returns before touching any view.
        var entries = repo.getAllWeights().sortedBy { it.timestamp }
        if (entries.isEmpty()) return

        val currentWeightKg = entries.last().weightKg
        val startWeightKg = entries.first().weightKg
        
        val targetWeightKg = info.targetWeightKg
        val targetWeightDisplay = if (info.useMetric) targetWeightKg else repo.kgToLbs(targetWeightKg)
        
        val bmi = repo.calculateBMI(info.heightCm, currentWeightKg)
        // These texts are for display only, so the default locale decides the decimal separator
        // here.
        tvBMI.text = "%.1f".format(bmi)
        tvBMR.text = "%.0f kcal".format(repo.calculateBMR(info, currentWeightKg))

        // Background bands use BMI cut-offs of 18.5, 25 and 30; for example a BMI of 27.3 falls
        // into the third band.
        val bgColor = when {
            bmi < 18.5 -> Color.parseColor("#E3F2FD")
            bmi < 25 -> Color.parseColor("#E8F5E9")
            bmi < 30 -> Color.parseColor("#FFF3E0")
            else -> Color.parseColor("#FFEBEE")
        }
        cardBMI.setBackgroundColor(bgColor)

        // Progress from the first recorded weight towards the target, in kg
        val totalRange = startWeightKg - targetWeightKg
        // A start within 0.1 kg of the target counts as already reached, which also avoids
        // dividing by a range near zero.
        if (Math.abs(totalRange) > 0.1f) {
            val lostSoFar = startWeightKg - currentWeightKg
            val percent = (lostSoFar / totalRange * 100).toInt().coerceIn(0, 100)
            progressBar.progress = percent
            tvProgressPercent.text = "$percent%"
        } else {
            progressBar.progress = 100
            tvProgressPercent.text = "100%"
        }

        // Progress above uses the full history; only the chart and the min/max text are limited to
        // the window.
        if (currentFilter != Filter.ALL) {
            // toLong is needed because the product overflows Int for long windows: FIVE_YEARS is
            // 1825 × 86,400,000 = 157,680,000,000 ms, well above Int.MAX_VALUE. ONE_WEEK gives
            // 604,800,000 ms.
            val cutoffTime = System.currentTimeMillis() - (currentFilter.days.toLong() * 24 * 60 * 60 * 1000)
            entries = entries.filter { it.timestamp >= cutoffTime }
        }

        if (entries.isEmpty()) {
            chart.clear()
            tvChartMinMax.text = "No data for this range"
            return
        }

        // X values are list positions, not timestamps, so points are evenly spaced whatever the
        // gap between weigh-ins; the axis formatter maps each position back to a date.
        val displayEntries = entries.mapIndexed { index, weightEntry ->
            val weightValue = if (info.useMetric) weightEntry.weightKg else repo.kgToLbs(weightEntry.weightKg)
            Entry(index.toFloat(), weightValue)
        }

        val minWeight = displayEntries.minOf { it.y }
        val maxWeight = displayEntries.maxOf { it.y }
        val unitStr = if (info.useMetric) "kg" else "lbs"
        tvChartMinMax.text = "Min: %.1f %s  Max: %.1f %s".format(minWeight, unitStr, maxWeight, unitStr)

        // The target is folded into the axis range so the dashed target line always stays in view.
        val yAxisMin = if (minWeight < targetWeightDisplay) minWeight else targetWeightDisplay
        val yAxisMax = if (maxWeight > targetWeightDisplay) maxWeight else targetWeightDisplay

        val label = if (info.useMetric) "Weight (kg)" else "Weight (lbs)"
        val dataSet = LineDataSet(displayEntries, label).apply {
            color = Color.BLACK
            setCircleColor(Color.BLACK)
            setDrawValues(false)
            lineWidth = 2f
            mode = LineDataSet.Mode.CUBIC_BEZIER
            setDrawHorizontalHighlightIndicator(true)
            setDrawVerticalHighlightIndicator(true)
            highLightColor = Color.GRAY
            highlightLineWidth = 1f
        }
        chart.data = LineData(dataSet)

        val yAxis = chart.axisLeft
        yAxis.removeAllLimitLines()
        val targetLimit = LimitLine(targetWeightDisplay, "Target").apply {
            lineColor = Color.RED
            lineWidth = 1.5f
            enableDashedLine(10f, 10f, 0f)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
            textSize = 12f
        }
        yAxis.addLimitLine(targetLimit)

        // Adds 5 display units (kg or lbs) of padding above and below the data.
        yAxis.axisMinimum = yAxisMin - 5f
        yAxis.axisMaximum = yAxisMax + 5f

        chart.axisRight.isEnabled = false
        chart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                val index = value.toInt()
                // Looks up the filtered list, whose indices match the x values; positions outside
                // it, which the axis can ask for, get an empty label.
                if (index >= 0 && index < entries.size) {
                    val date = Date(entries[index].timestamp)
                    return SimpleDateFormat("MM/dd", Locale.US).format(date)
                }
                return ""
            }
        }
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.granularity = 1f
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        
        // The marker gets the same filtered list so that a highlighted x index maps to the right
        // weigh-in.
        val marker = WeightMarkerView(this, R.layout.chart_marker_view, entries, info.useMetric)
        marker.chartView = chart
        chart.marker = marker

        // Forces a redraw after the data, axes and marker have all been replaced.
        chart.invalidate()
    }
}
