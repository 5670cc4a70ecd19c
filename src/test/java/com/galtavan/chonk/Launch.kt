package com.galtavan.chonk

import android.app.Application
import android.view.View
import android.widget.EditText
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.Calendar

/**
 * Starts the app as Android does: the statics an earlier test left in this sandbox are dropped,
 * then the start-up provider from the manifest runs (it initializes WorkManager).
 */
fun startApp() {
    val database = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (database.get(null) as AppDatabase?)?.close()
    database.set(null, null)
    for ((type, name) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance")) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManagerImpl.setDelegate(null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galtavan.chonk.androidx-startup")
}

/** MainActivity created, started and resumed, as the launcher opens it. */
fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Types into the setup form and presses Save, as a user would. */
fun MainActivity.fillProfile(height: String, age: String, target: String) {
    for ((id, value) in listOf(R.id.et_height to height, R.id.et_age to age, R.id.et_target to target)) {
        findViewById<EditText>(id).setText(value)
    }
    findViewById<View>(R.id.btn_save_user).performClick()
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun repository() = AppRepository(app)

fun saveProfile(targetKg: Float = 70f, useMetric: Boolean = true) =
    repository().saveUserInfo(UserInfo(heightCm = 175f, age = 30, sex = "male", targetWeightKg = targetKg, useMetric = useMetric))

fun addEntry(kg: Float, timestamp: Long) =
    AppDatabase.getDatabase(app).weightEntryDao().insert(WeightEntry(timestamp = timestamp, weightKg = kg))

fun hoursAgo(hours: Int) = System.currentTimeMillis() - hours * 3_600_000L

fun noonDaysAgo(days: Int): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, -days)
    set(Calendar.HOUR_OF_DAY, 12)
    set(Calendar.MINUTE, 0)
}.timeInMillis
