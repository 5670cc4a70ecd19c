package com.galtavan.chonk

import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity as Android does: the app's statics from an earlier test in this sandbox are
 * dropped, then the start-up provider from the manifest runs (it initializes WorkManager), then the
 * activity is created, started and resumed.
 */
fun launchMain(): ActivityController<MainActivity> {
    startApp()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun startApp() {
    val database = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (database.get(null) as AppDatabase?)?.close()
    database.set(null, null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galtavan.chonk.androidx-startup")
}

fun repository() = AppRepository(RuntimeEnvironment.getApplication())
