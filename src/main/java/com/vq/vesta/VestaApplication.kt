/*
 * Starts Koin when the process is created, giving it the application context and the app's module
 * so that injected objects resolve.
 */
package com.vq.vesta

import android.app.Application
import com.vq.vesta.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class VestaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@VestaApplication)
            modules(appModule)
        }
    }
}
