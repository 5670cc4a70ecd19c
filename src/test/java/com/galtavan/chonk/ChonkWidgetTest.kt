/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow. place creates a
 * widget, which triggers its update, and the view helpers read what that widget last rendered, by
 * widgetId. Each test stores a profile and weigh-ins first, then places the widget or calls
 * updateAllWidgets so that the views are rebuilt from that data.
 */
package com.galtavan.chonk

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChonkWidgetTest {
    /**
     * A getter, so every use fetches the shadow for the current test's application.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private var widgetId = 0

    @Before
    fun setUp() = startApp()

    /** Places the widget on the home screen, which calls onUpdate. */
    private fun place() {
        // Must run before any view helper: they all read the widget with this id.
        widgetId = widgets.createWidget(ChonkWidget::class.java, R.layout.widget_layout)
    }

    private fun <T : View> view(id: Int): T = widgets.getViewFor(widgetId).findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun weightColor() = view<TextView>(R.id.tv_weight).currentTextColor

    @Test
    fun widgetShowsWeightDeltaStreakAndTheLastSevenDays() {
        saveProfile()
        for ((days, kg) in listOf(3 to 80f, 2 to 80.5f, 0 to 80f)) addEntry(kg, noonDaysAgo(days))
        place()
        assertEquals(listOf("80.0 kg", "-0.5", "Streak: 1"), listOf(R.id.tv_weight, R.id.tv_delta, R.id.tv_streak).map(::text))
        assertEquals(Color.GREEN, weightColor())
        val boxes = listOf(R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6, R.id.box7)
        // Days before the first entry are light gray. Day three, the first entry, is yellow; day
        // two's +0.5 is red; the empty day one is yellow; today's −0.5 is green, and that green
        // alone makes the streak of 1.
        val tints = listOf(Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.YELLOW, Color.RED, Color.YELLOW, Color.GREEN)
        assertEquals(tints.map { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_ATOP) }, boxes.map { view<ImageView>(it).colorFilter })

        view<View>(R.id.btn_update).performClick()
        // The update button opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun weightColourAndDeltaFollowTheChangeInTheProfilesUnit() {
        saveProfile(useMetric = false)
        addEntry(80f, hoursAgo(3))
        place()
        // 80 kg × 2.20462 ≈ 176.4 lbs. With a single entry there is no delta, and the weight stays
        // black.
        assertEquals(listOf("176.4 lbs", "N/A"), listOf(text(R.id.tv_weight), text(R.id.tv_delta)))
        assertEquals(Color.BLACK, weightColor())

        addEntry(80.5f, hoursAgo(2))
        ChonkWidget.updateAllWidgets(app)
        // +0.5 kg appears as +1.1 lbs, and a gain turns the weight red.
        assertEquals(listOf("+1.1", Color.RED), listOf(text(R.id.tv_delta), weightColor()))

        addEntry(80.45f, hoursAgo(1))
        ChonkWidget.updateAllWidgets(app)
        // A drop of only 0.05 kg gives orange, not green.
        assertEquals(Color.parseColor("#FFA500"), weightColor())
    }

    @Test
    fun withoutAProfileTheWidgetIsLeftAsItWas() {
        addEntry(80f, hoursAgo(1))
        place()
        assertEquals("", text(R.id.tv_weight))
        // No profile, so the layout keeps its empty text and untinted boxes.
        assertNull(view<ImageView>(R.id.box1).colorFilter)
    }

    @Test
    fun savingAProfileOrAWeightInTheAppRefreshesPlacedWidgets() {
        place()
        val activity = launchMain().get()
        activity.fillProfile("175", "30", "70")
        // Saving the profile alone refreshes the placed widget: with no entries it shows N/A and a
        // streak of 0.
        assertEquals(listOf("N/A", "Streak: 0"), listOf(text(R.id.tv_weight), text(R.id.tv_streak)))

        activity.findViewById<EditText>(R.id.et_new_weight).setText("80")
        activity.findViewById<View>(R.id.btn_add_weight).performClick()
        // Adding a weight in the app also refreshes the widget.
        assertEquals("80.0 kg", text(R.id.tv_weight))
    }
}
