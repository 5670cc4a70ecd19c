package com.galtavan.chonk

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Also the README's start command: it prints what the first screen shows. */
    @Test
    fun firstStartShowsSetupForm() {
        val activity = launchMain().get()
        val title = activity.findViewById<TextView>(R.id.tv_setup_title).text.toString()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        println("Chonk shows: \"$title\"; setup form ${if (shown(R.id.layout_user_setup)) "visible" else "hidden"}, " +
            "dashboard ${if (shown(R.id.layout_dashboard)) "visible" else "hidden"}")

        assertEquals("Welcome! Let's get started.", title)
        assertEquals(listOf(true, false, false, false),
            listOf(R.id.layout_user_setup, R.id.layout_dashboard, R.id.btn_settings, R.id.btn_export).map(::shown))
    }
}
