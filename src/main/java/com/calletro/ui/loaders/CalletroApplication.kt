/*
 * At process start, prepares local storage, restarts the startup tracker and registers the storage
 * console commands. It then starts the app data load and keeps it for later waiters.
 */
package com.calletro.ui.loaders

import android.app.Application
import app.profiler.StartupTracker
import app.profiler.StorageCommandHandler
import com.calletro.debugging.ConsoleCommands
import com.calletro.storage.LocalStorage
import io.reactivex.Completable

class CalletroApplication : Application() {
    /**
     * The data loading set going at start, kept so that whoever needs its data can wait for it.
     */
    lateinit var dataLoading: Completable

    override fun onCreate() {
        super.onCreate()
        LocalStorage.init(this)
        StartupTracker.restart()
        ConsoleCommands.instance.register(StorageCommandHandler())
        // cache() runs the load once and replays its outcome to every later subscriber;
        // subscribe() starts the load now.
        dataLoading = AppDataLoader.initialize(this).cache()
        dataLoading.subscribe()
    }
}
