/*
 * Runs MainActivity under Robolectric and checks what the user sees: the setup form on first
 * start, the dashboard once a profile exists, profile editing, export and the reminder schedule.
 * Tests store the profile and entries through the repository before start() so the activity reads
 * them as it is created. Changes made through the repository afterwards only show once a click,
 * such as a range filter, makes the dashboard reload. The view helpers look up views on the
 * current activity, and chartWeights returns the y values of the chart's single data set, or null
 * when the chart has no data.
 */
package com.galtavan.chonk

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.highlight.Highlight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = startApp()

    private fun start() {
        activity = launchMain().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun hint(id: Int) = view<TextView>(id).hint.toString()
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun type(id: Int, value: String) = view<EditText>(id).setText(value)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun chart() = view<LineChart>(R.id.chart)
    /**
     * single() fails if the chart ever holds more than one data set.
     */
    private fun chartWeights() = chart().data?.dataSets?.single()?.entries?.map { it.y }

    /** Also the README's start command: it prints what the first screen shows. */
    @Test
    fun firstStartShowsSetupForm() {
        start()
        val title = text(R.id.tv_setup_title)
        println("Chonk shows: \"$title\"; setup form ${if (shown(R.id.layout_user_setup)) "visible" else "hidden"}, " +
            "dashboard ${if (shown(R.id.layout_dashboard)) "visible" else "hidden"}")

        assertEquals("Welcome! Let's get started.", title)
        // Before a profile exists, only the setup form is visible; settings and export stay
        // hidden.
        assertEquals(listOf(true, false, false, false),
            listOf(R.id.layout_user_setup, R.id.layout_dashboard, R.id.btn_settings, R.id.btn_export).map(::shown))
    }

    @Test
    fun savingAProfileStoresItInCmAndKgAndShowsTheDashboard() {
        start()
        activity.fillProfile("175", "30", "70")
        // With the radio groups untouched, the saved profile is metric and male.
        assertEquals(UserInfo(heightCm = 175f, age = 30, sex = "male", targetWeightKg = 70f, useMetric = true), repository().getUserInfo())
        assertTrue(shown(R.id.layout_dashboard) && shown(R.id.btn_settings) && !shown(R.id.layout_user_setup))

        click(R.id.btn_settings)
        view<RadioGroup>(R.id.rg_units).check(R.id.rb_imperial)
        view<RadioGroup>(R.id.rg_sex).check(R.id.rb_female)
        activity.fillProfile("69", "31", "154")
        val info = repository().getUserInfo()!!
        // Imperial input is converted on save: 69 in × 2.54 = 175.26 cm.
        assertEquals(175.26f, info.heightCm, 0.01f)
        // 154 lbs ÷ 2.20462 ≈ 69.85 kg.
        assertEquals(69.85f, info.targetWeightKg, 0.01f)
        assertEquals(listOf(31, "female", false), listOf(info.age, info.sex, info.useMetric))
    }

    @Test
    fun aBlankOrUnparsableProfileFieldSavesNothing() {
        start()
        // Each row has one bad field: a blank height, an age of "x", or a target with the letter o
        // in it. Each gets the same toast, stores nothing and leaves the form up.
        for ((height, age, target) in listOf(listOf("", "30", "70"), listOf("175", "x", "70"), listOf("175", "30", "7o"))) {
            activity.fillProfile(height, age, target)
            assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
            assertNull(repository().getUserInfo())
            assertTrue(shown(R.id.layout_user_setup))
        }
    }

    @Test
    fun switchingUnitsRelabelsTheFields() {
        start()
        view<RadioGroup>(R.id.rg_units).check(R.id.rb_imperial)
        // Imperial changes both the labels and the hints, including the new-weight hint on the
        // dashboard.
        assertEquals(listOf("Height (in)", "Height (in)", "Target Weight (lbs)", "Target Weight (lbs)", "Current Weight (lbs)"),
            listOf(text(R.id.tv_height_label), hint(R.id.et_height), text(R.id.tv_target_label), hint(R.id.et_target), hint(R.id.et_new_weight)))
        view<RadioGroup>(R.id.rg_units).check(R.id.rb_metric)
        assertEquals(listOf("Height (cm)", "Target Weight (kg)", "Current Weight (kg)"),
            listOf(hint(R.id.et_height), text(R.id.tv_target_label), hint(R.id.et_new_weight)))
    }

    @Test
    fun addingAWeightStoresKgAndRefreshesTheDashboard() {
        saveProfile()
        start()
        type(R.id.et_new_weight, "80")
        click(R.id.btn_add_weight)
        type(R.id.et_new_weight, "79.4")
        click(R.id.btn_add_weight)
        // Weights come back newest first.
        assertEquals(listOf(79.4f, 80f), repository().getAllWeights().map { it.weightKg })
        assertEquals("", text(R.id.et_new_weight))
        assertEquals("Weight added", ShadowToast.getTextOfLatestToast())
        // BMI uses the newest entry: 79.4 / 1.75² ≈ 25.93, shown to one decimal.
        assertEquals("25.9", text(R.id.tv_bmi))

        saveProfile(useMetric = false)
        type(R.id.et_new_weight, "176.4")
        click(R.id.btn_add_weight)
        // The profile switched to imperial without a restart, and the typed 176.4 was still read
        // as lbs, so the unit is taken from the stored profile at click time: 176.4 / 2.20462 ≈
        // 80.01 kg.
        assertEquals(80.01f, repository().getLastWeight()!!, 0.01f)
    }

    @Test
    fun anEmptyOrZeroWeightIsRejected() {
        saveProfile()
        start()
        for (value in listOf("", "0")) {
            type(R.id.et_new_weight, value)
            click(R.id.btn_add_weight)
            // The empty string and 0 are both refused with the same toast.
            assertEquals("Enter valid weight", ShadowToast.getTextOfLatestToast())
        }
        // Neither attempt stored an entry.
        assertTrue(repository().getAllWeights().isEmpty())
    }

    @Test
    fun stepButtonsStartFromTheFieldElseTheLastWeightElseZero() {
        // German locale, so a decimal comma would show up in the asserted text.
        Locale.setDefault(Locale.GERMANY)
        saveProfile(useMetric = false)
        start()
        click(R.id.btn_minus_1)
        // The field is empty and there are no entries, so the step starts from 0, and −1 gives
        // 0.0, not −1.0.
        assertEquals("0.0", text(R.id.et_new_weight))

        type(R.id.et_new_weight, "80")
        val steps = listOf(R.id.btn_minus_1, R.id.btn_minus_02, R.id.btn_minus_01, R.id.btn_plus_01, R.id.btn_plus_02, R.id.btn_plus_1)
        // Each click steps from the current field value: −1, −0.2, −0.1, +0.1, +0.2, +1 take 80
        // back to 80.0, with a dot decimal despite the locale.
        assertEquals(listOf("79.0", "78.8", "78.7", "78.8", "79.0", "80.0"), steps.map { click(it); text(R.id.et_new_weight) })

        addEntry(80f, hoursAgo(1))
        type(R.id.et_new_weight, "")
        click(R.id.btn_plus_01)
        // An empty field now starts from the last entry in the profile's unit: 80 kg ≈ 176.37 lbs,
        // and +0.1 gives 176.5.
        assertEquals("176.5", text(R.id.et_new_weight))
    }

    @Test
    fun dashboardShowsBmiBmrProgressMinMaxAndChart() {
        saveProfile(targetKg = 70f)
        addEntry(90f, hoursAgo(48))
        addEntry(80f, hoursAgo(1))
        start()
        assertEquals("26.1", text(R.id.tv_bmi))
        // 80 / 1.75² ≈ 26.1 gives this card colour; the BMI of about 31 later on gives another.
        assertEquals(Color.parseColor("#FFF3E0"), (view<View>(R.id.card_bmi).background as ColorDrawable).color)
        // BMR from 80 kg, 175 cm, age 30, male, rounded to whole kcal.
        assertEquals("1830 kcal", text(R.id.tv_bmr))
        // Progress is measured from the first entry: (90 − 80) / (90 − 70) = 50%.
        assertEquals(50, view<ProgressBar>(R.id.progress_bar).progress)
        assertEquals("50%", text(R.id.tv_progress_percent))
        assertEquals("Min: 80.0 kg  Max: 90.0 kg", text(R.id.tv_chart_min_max))
        // The chart lists entries oldest first, the reverse of getAllWeights.
        assertEquals(listOf(90f, 80f), chartWeights())
        val target = chart().axisLeft.limitLines.single()
        // The target appears as the single limit line on the left axis.
        assertEquals(listOf("Target", 70f), listOf(target.label, target.limit))

        // Towards a gain target, shown in lbs; an obese BMI.
        saveProfile(targetKg = 100f, useMetric = false)
        addEntry(95f, hoursAgo(0))
        // The filter click reloads the dashboard, which picks up the new profile and entry.
        click(R.id.btn_filter_all)
        // Toward a gain target the same formula gives (95 − 90) / (100 − 90) = 50%.
        assertEquals("50%", text(R.id.tv_progress_percent))
        // 95 / 1.75² ≈ 31.0.
        assertEquals(Color.parseColor("#FFEBEE"), (view<View>(R.id.card_bmi).background as ColorDrawable).color)
        // Min 80 kg and max 95 kg in lbs: 176.37 and 209.44, shown to one decimal.
        assertEquals("Min: 176.4 lbs  Max: 209.4 lbs", text(R.id.tv_chart_min_max))
        // The limit line follows the unit: 100 kg ≈ 220.46 lbs.
        assertEquals(220.46f, chart().axisLeft.limitLines.single().limit, 0.01f)
    }

    @Test
    fun rangeFiltersKeepOnlyEntriesInsideTheirWindow() {
        saveProfile()
        // The entry at index i weighs 80 + i kg and sits that many days back at noon, so the
        // 3-day-old entry is 86.
        for ((index, days) in listOf(2000, 1000, 300, 120, 60, 20, 3).withIndex()) addEntry(80f + index, noonDaysAgo(days))
        start()
        val filters = listOf(R.id.btn_filter_all, R.id.btn_filter_5y, R.id.btn_filter_1y, R.id.btn_filter_6m,
            R.id.btn_filter_3m, R.id.btn_filter_1m, R.id.btn_filter_1w)
        // The filters are clicked from widest to narrowest, and each window drops one more of the
        // older entries.
        assertEquals(listOf(7, 6, 5, 4, 3, 2, 1), filters.map { click(it); chartWeights()!!.size })
        // Only the 3-day-old entry is left after the one-week filter.
        assertEquals(listOf(86f), chartWeights())
    }

    @Test
    fun anEmptyRangeSaysSo() {
        saveProfile()
        addEntry(80f, noonDaysAgo(10))
        start()
        click(R.id.btn_filter_1w)
        // With nothing in range, the chart data is null rather than an empty data set.
        assertNull(chart().data)
        assertEquals("No data for this range", text(R.id.tv_chart_min_max))
    }

    @Test
    fun markerAndAxisLabelsShowTheEntrysDateAndWeight() {
        saveProfile(useMetric = false)
        addEntry(80f, Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 12, 0) }.timeInMillis)
        start()
        val entry = chart().data!!.dataSets.single().entries.single()
        val marker = chart().marker as WeightMarkerView
        // The marker fills itself for the single entry, as the chart has it do for a highlighted
        // point.
        marker.refreshContent(entry, Highlight(entry.x, entry.y, 0))
        assertEquals("Mar 05, 2026", marker.findViewById<TextView>(R.id.tv_marker_date).text.toString())
        // The marker weight uses the profile's unit.
        assertEquals("176.4 lbs", marker.findViewById<TextView>(R.id.tv_marker_weight).text.toString())
        val labels = chart().xAxis.valueFormatter!!
        // Axis positions are entry indices: 0 labels the single entry with month/day, while
        // positions 1 and −1, which hold no entry, get an empty label.
        assertEquals(listOf("03/05", "", ""), listOf(0f, 1f, -1f).map(labels::getFormattedValue))
    }

    @Test
    fun editingTheProfilePrefillsDisplayUnitsAndCancelReturns() {
        Locale.setDefault(Locale.GERMANY)
        // 69.853 kg ≈ 154.0 lbs and 175.26 cm ≈ 69.0 in, so the prefilled fields come out as round
        // numbers in display units.
        saveProfile(targetKg = 69.853f, useMetric = false)
        repository().saveUserInfo(repository().getUserInfo()!!.copy(heightCm = 175.26f))
        start()
        click(R.id.btn_settings)
        // Edit mode changes the title and prefills the form in display units, with a dot decimal
        // under the German locale.
        assertEquals(listOf("Update Profile", "69.0", "30", "154.0"),
            listOf(R.id.tv_setup_title, R.id.et_height, R.id.et_age, R.id.et_target).map(::text))
        assertEquals(R.id.rb_imperial, view<RadioGroup>(R.id.rg_units).checkedRadioButtonId)
        // Cancel and export appear only while editing, and the dashboard is hidden.
        assertTrue(shown(R.id.btn_cancel_edit) && shown(R.id.btn_export) && !shown(R.id.layout_dashboard))

        click(R.id.btn_cancel_edit)
        // Cancel returns to the dashboard without saving and hides export again.
        assertTrue(shown(R.id.layout_dashboard) && !shown(R.id.layout_user_setup) && !shown(R.id.btn_export))

        click(R.id.btn_settings)
        click(R.id.btn_save_user)
        // Saving the prefilled 154.0 unchanged gives 154 / 2.20462 ≈ 69.85 kg again.
        assertEquals(69.85f, repository().getUserInfo()!!.targetWeightKg, 0.01f)
        click(R.id.btn_settings)
        activity.fillProfile("70", "30", "150")
        // 150 lbs ≈ 68.04 kg.
        assertEquals(68.04f, repository().getUserInfo()!!.targetWeightKg, 0.01f)
        // Repeated saves keep a single user_info row.
        AppDatabase.getDatabase(app).query("SELECT COUNT(*) FROM user_info", null).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
    }

    @Test
    fun startAsksForNotificationsAndSchedulesReminders() {
        start()
        // Starting the activity requests POST_NOTIFICATIONS.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The reminders are unique work under this name, and single() requires exactly one item.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("chonk_reminders").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Periodic work that repeats every 6 hours.
        assertEquals(TimeUnit.HOURS.toMillis(6), work.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun exportSharesTheCsvThroughTheFileProvider() {
        Locale.setDefault(Locale.GERMANY)
        saveProfile(useMetric = false)
        val march5 = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 12, 0, 0) }.timeInMillis
        // The later entry is inserted first, so the CSV order shows that rows are sorted by time.
        addEntry(81f, march5 + TimeUnit.DAYS.toMillis(1))
        addEntry(80f, march5)
        start()
        click(R.id.btn_settings)
        click(R.id.btn_export)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_CHOOSER, "Export Data"), listOf(chooser.action, chooser.getStringExtra(Intent.EXTRA_TITLE)))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/csv", "content", "com.galtavan.chonk.fileprovider"),
            listOf(send.action, send.type, uri.scheme, uri.authority))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Rows run oldest first, with timestamps to the second and weights in the profile's lbs to
        // two decimals: 80 × 2.20462 ≈ 176.37 and 81 ≈ 178.57, with dot decimals despite the
        // German locale.
        val csv = "Date,Weight (lbs)\n2026-03-05 12:00:00,176.37\n2026-03-06 12:00:00,178.57\n"
        assertEquals(csv, app.contentResolver.openInputStream(uri)!!.reader().readText())
        // The text read through the content URI equals the .csv file written in the cache
        // directory.
        assertEquals(csv, app.cacheDir.listFiles()!!.single { it.name.endsWith(".csv") }.readText())
    }

    @Test
    fun exportWithoutEntriesSaysThereIsNoData() {
        saveProfile()
        start()
        click(R.id.btn_settings)
        click(R.id.btn_export)
        assertEquals("No data to export", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity may be null, so this passes when nothing started or when something
        // other than a chooser did.
        assertTrue(shadowOf(activity).nextStartedActivity?.action != Intent.ACTION_CHOOSER)
    }
}
