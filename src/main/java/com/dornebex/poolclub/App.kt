/*
 * Initializes Prefs once at process start, before any activity runs.
 */
package com.dornebex.poolclub

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
