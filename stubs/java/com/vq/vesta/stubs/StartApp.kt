/*
 * STAND-IN for the host device: starts the app's MainActivity under Robolectric (which plays the
 * Android device) against the stand-in hub, and prints what the screen shows.
 * Run it with `mvn -B -Pstart test`.
 */
package com.vq.vesta.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.views.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

object StartApp {

    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "w411dp-h2000dp")
    class Screen {
        @Test
        fun show() {
            val hub = StandInHub().start()
            try {
                AppRepository(RuntimeEnvironment.getApplication()).apply {
                    serverUrl = hub.url
                    mqttUrl = hub.mqttUrl
                }
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                waitUntil { screenText(activity.window.decorView).contains(hub.devices()[1]["label"].asString) }
                println("---- the screen ----")
                println(screenText(activity.window.decorView))
            } finally {
                hub.stop()
                stopKoin()
            }
        }
    }

    /** Runs the main looper, with the app's requests going on meanwhile, until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** The texts that the view shows, a line each; a switch as [x] or [ ]. */
    fun screenText(view: View): String = when {
        !view.isShown -> ""
        view is CompoundButton -> "[${if (view.isChecked) "x" else " "}] ${view.text}\n"
        view is TextView -> if (view.text.isNullOrEmpty()) "" else "${view.text}\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screenText(view.getChildAt(it)) }
        else -> ""
    }
}
