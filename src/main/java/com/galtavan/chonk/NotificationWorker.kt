/*
 * WorkManager worker that decides from the stored weight history whether to post one reminder or
 * feedback notification, and which one. doWork loads every weight through AppRepository, keeps the
 * two newest, and picks a branch. With no entries, or when the newest is over 20 hours old, it
 * sends a weigh-in prompt. Otherwise it compares the two latest weights and sends gain or loss
 * feedback only for a change beyond 0.1. sendNotification then makes sure the channel exists and
 * posts the message. Every path returns success, including those that post nothing.
 */
package com.galtavan.chonk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlin.random.Random

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val repository = AppRepository(applicationContext)
        // Sorting here puts entries newest first whatever order the repository returns them in.
        // take(2) leaves zero, one or two entries.
        val lastTwoWeights = repository.getAllWeights()
            .sortedByDescending { it.timestamp }
            .take(2)

        val beratPrompts = listOf(
            "The scale is waiting. Don't be a coward, let's see those numbers.",
            "Time to face the music! Step on the scale.",
            "Don't let your progress slip away. Weigh in now!",
            "Your streak is on the line. Get on that scale!",
            "Your scale missed you. Go say hi!",
            "New day, new weight. Let's log it.",
            "Consistency is everything. Weigh in to keep the momentum!",
            "A quick hop on the scale keeps the Chonk away.",
            "Don't leave me hanging. What's the number today?",
            "The first step to progress is knowing where you stand. Literally."
        )

        val beratGain = listOf(
            "Gaining weight? Maybe skip that second snack next time. Do better tomorrow.",
            "The scale doesn't lie. That was a rough day. Back on track today?",
            "Numbers are up. Put down the cookie and get moving.",
            "Is that the direction we wanted? I think not. Discipline is key.",
            "Gravity pulling harder today? Or was it the pizza?",
            "A minor setback for a major comeback. Get focused.",
            "The Chonk is fighting back. Fight harder.",
            "Was it worth it? Put the fork down and pick the pace up.",
            "Up is the wrong direction. Let's fix that tomorrow.",
            "The scale noticed that extra slice. Time to sweat it out."
        )

        val beratLoss = listOf(
            "You're losing weight! Keep up the hard work, it's paying off.",
            "Look at you go! The numbers are dropping. Keep it up!",
            "Another win! You're closer to your goal today.",
            "Chonk no more! Outstanding progress today.",
            "Lighter than a feather (almost). Great work!",
            "Your effort is showing on the scale. Keep grinding!",
            "Consistency pays off. Look at those numbers drop!",
            "Victory tastes better than any cheat meal. Keep winning!",
            "You're making this look easy. Keep that momentum!",
            "Down again! You're becoming a version of yourself you'll be proud of."
        )

        val titles = listOf("Daily Weigh-in", "Face the Scale", "Check-in Time")
        val triumphTitles = listOf("Great job!", "Victory!", "Making moves")
        val warningTitles = listOf("Ouch...", "Uh oh", "Wait a minute")

        val randomTitle: String
        val randomMessage: String

        // If nothing has ever been logged there is nothing to compare, so a generic prompt is
        // always sent.
        if (lastTwoWeights.isEmpty()) {
            randomTitle = "Time to weigh in!"
            randomMessage = beratPrompts.random()
        } else {
            val lastEntry = lastTwoWeights[0]
            // 20 * 60 * 60 * 1000 = 72,000,000 ms, which fits in an Int. For example, an entry
            // from 21 hours ago counts as stale.
            val twentyHoursMillis = 20 * 60 * 60 * 1000

            // Staleness is checked before any comparison, so an old entry always gets a prompt
            // even if the last two weights differ.
            if (System.currentTimeMillis() - lastEntry.timestamp > twentyHoursMillis) {
                randomTitle = titles.random()
                randomMessage = beratPrompts.random()
            } else if (lastTwoWeights.size >= 2) {
                // Only notify when the change between the last two entries is noticeable
                val diff = lastTwoWeights[0].weightKg - lastTwoWeights[1].weightKg
                // For example, 80.3 after 80.0 gives a diff of 0.3, so a warning is sent. 79.8
                // after 80.0 gives -0.2, so praise is sent. A diff between -0.1 and 0.1, bounds
                // included, returns without notifying.
                if (diff > 0.1f) {
                    randomTitle = warningTitles.random()
                    randomMessage = beratGain.random()
                } else if (diff < -0.1f) {
                    randomTitle = triumphTitles.random()
                    randomMessage = beratLoss.random()
                } else {
                    return Result.success()
                }
            } else {
                // There is one recent entry and nothing to compare it with, so the run ends
                // quietly.
                return Result.success()
            }
        }

        sendNotification(randomTitle, randomMessage)
        return Result.success()
    }

    private fun sendNotification(title: String, message: String) {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a duplicate, so this can run on every run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "chonk_notifications",
                "Chonk Reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // This channel id must match the one created above, or the notification has no channel on
        // API 26 and later.
        val notification = NotificationCompat.Builder(applicationContext, "chonk_notifications")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()

        // The id is the lower 32 bits of the current time. Later notifications therefore usually
        // get new ids and stack up instead of replacing earlier ones.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
