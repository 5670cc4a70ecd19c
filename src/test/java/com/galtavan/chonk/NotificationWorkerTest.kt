/*
 * Checks which reminder NotificationWorker posts for different weigh-in histories. runWorker
 * builds the worker on a synchronous executor, calls doWork directly, requires success, and
 * returns every notification the manager holds at that moment. One test instead lets WorkManager
 * run the job that MainActivity schedules.
 */
package com.galtavan.chonk

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() = startApp()

    /**
     * Holds everything posted so far in the test, not only the latest run.
     */
    private fun posted(): List<Notification> = shadowOf(manager).allNotifications
    private fun title(notification: Notification) = notification.extras.getString(Notification.EXTRA_TITLE)

    private fun runWorker(): List<Notification> {
        val worker = TestWorkerBuilder<NotificationWorker>(app, SynchronousExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        return posted()
    }

    /** The no-entries branch, run by WorkManager as MainActivity schedules it. */
    @Test
    fun theScheduledReminderAsksForAWeighInWhenNothingIsLogged() {
        // Replaces the WorkManager that startApp set up with the test one, so the enqueued work
        // can be driven synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        launchMain()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("chonk_reminders").get().single()
        // Marking the initial delay as met makes the test driver run the work now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)

        val notification = posted().single()
        assertEquals("Time to weigh in!", title(notification))
        assertFalse(notification.extras.getString(Notification.EXTRA_TEXT).isNullOrBlank())
        // Posted on the app's channel with its icon, and dismissed when tapped.
        assertEquals(listOf("chonk_notifications", R.drawable.ic_notification), listOf(notification.channelId, notification.smallIcon.resId))
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals("Chonk Reminders", manager.getNotificationChannel("chonk_notifications").name)
    }

    @Test
    fun aStaleNewestEntryGetsADailyPromptWhateverTheTrend() {
        addEntry(90f, hoursAgo(30))
        addEntry(80f, hoursAgo(21))
        // The newest entry is 21 hours old, which gets a daily prompt even though the weight fell;
        // the 2-hour-old entries in the other tests do not.
        assertTrue(title(runWorker().single()) in listOf("Daily Weigh-in", "Face the Scale", "Check-in Time"))
    }

    @Test
    fun aChangeOfMoreThanATenthOfAKiloWarnsOrCheers() {
        addEntry(80f, hoursAgo(10))
        addEntry(80.3f, hoursAgo(2))
        // A gain of 0.3 kg gets one of the warning titles.
        assertTrue(title(runWorker().single()) in listOf("Ouch...", "Uh oh", "Wait a minute"))
        addEntry(80.1f, hoursAgo(1))
        // any is used because posted() still returns the earlier warning; the drop of 0.2 kg from
        // 80.3 cheers.
        assertTrue(runWorker().any { title(it) in listOf("Great job!", "Victory!", "Making moves") })
    }

    @Test
    fun aSingleRecentEntryOrASmallChangePostsNothing() {
        addEntry(80f, hoursAgo(2))
        // One entry only two hours old gives no reason to post.
        assertTrue(runWorker().isEmpty())
        addEntry(80.1f, hoursAgo(1))
        // 80 to 80.1 is not more than a tenth of a kilo, so nothing new is posted.
        assertTrue(runWorker().isEmpty())
    }
}
