/*
 * Checks the repository's calculations and how it reads stored weigh-ins. Each test starts from a
 * fresh app, writes entries straight to the database at chosen times, then asks the repository.
 */
package com.galtavan.chonk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    @Before
    fun setUp() = startApp()

    @Test
    fun bmrUsesTheFormulaOfTheSex() {
        val repo = repository()
        val male = UserInfo(heightCm = 180f, age = 30, sex = "Male")
        // At equal height, age and weight, "Male" (capital M) and "female" give different results,
        // so the sex string selects the formula.
        assertEquals(1853.6f, repo.calculateBMR(male, 80f), 0.1f)
        assertEquals(1615.1f, repo.calculateBMR(male.copy(sex = "female"), 80f), 0.1f)
    }

    @Test
    fun bmiIsZeroWithoutAHeight() {
        assertEquals(22.86f, repository().calculateBMI(175f, 70f), 0.01f)
        // 70 / 1.75² ≈ 22.86; a zero height yields 0 instead of an infinite value.
        assertEquals(0f, repository().calculateBMI(0f, 70f))
    }

    @Test
    fun deltaNeedsTwoEntries() {
        val repo = repository()
        assertNull(repo.getDelta())
        addEntry(81f, hoursAgo(30))
        assertNull(repo.getDelta())
        addEntry(80.5f, hoursAgo(2))
        // The delta is the newest entry minus the one before it: 80.5 − 81 = −0.5.
        assertEquals(-0.5f, repo.getDelta()!!, 0.001f)
    }

    @Test
    fun lastSevenDaysCompareEachDayWithTheLastWeighInAndTheStreakStopsAtRed() {
        val repo = repository()
        for ((days, kg) in listOf(10 to 80f, 6 to 79.85f, 5 to 80f, 3 to 80.05f, 2 to 79f, 0 to 78.8f)) addEntry(kg, noonDaysAgo(days))
        // Reading oldest day first: day six loses 0.15 against day ten's 80 (green), day five
        // gains it back (red), day four has no entry (yellow), day three's +0.05 is yellow, and
        // days two and zero lose weight (green). The streak counts greens back from today until
        // the red, which gives 2.
        assertEquals(listOf("green", "red", "yellow", "yellow", "green", "yellow", "green"), repo.getLast7DaysColors())
        assertEquals(2, repo.getStreak())
    }

    @Test
    fun daysBeforeAnyDataAreGray() {
        val repo = repository()
        assertEquals(List(7) { "gray" }, repo.getLast7DaysColors())
        assertEquals(0, repo.getStreak())
        addEntry(80f, noonDaysAgo(2))
        assertEquals(List(4) { "gray" } + List(3) { "yellow" }, repo.getLast7DaysColors())
    }
}
