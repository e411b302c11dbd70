/*
 * STAND-IN for the host device: starts the app's MainActivity under Robolectric (which plays the
 * Android device) against the stand-in hub, and prints what the screen shows.
 * Run it with `mvn -B -Pstart test`; `-Dstart.taps="Plug,Device settings"` first taps each text
 * in turn (a view, a dialog's list item or button), as a person would.
 */
package com.vq.vesta.stubs

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.vq.vesta.R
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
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
                System.getProperty("start.taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
                    tap(activity.window.decorView, it.trim())
                }
                // the top screen, with what shows above it (a snackbar)
                val frame = activity.findViewById<ViewGroup>(R.id.frame_container)
                val top = frame.indexOfChild(activity.supportFragmentManager.fragments.last { it.view?.parent == frame }.view)
                println("---- the screen ----")
                println((top until frame.childCount).joinToString("") { screenText(frame.getChildAt(it)) })
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                    println("---- the dialog ----")
                    println(screenText(it.window!!.decorView))
                }
            } finally {
                hub.stop()
                stopKoin()
            }
        }
    }

    /** Taps what shows [text]: an item or a button of the open dialog, else a view of the screen. */
    private fun tap(screen: View, text: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val alert = dialog as? AlertDialog
        val item = alert?.listView?.adapter?.let { adapter -> (0 until adapter.count).firstOrNull { adapter.getItem(it) == text } }
        var view = if (item == null) findText(dialog?.window?.decorView, text) ?: findText(screen, text) else null
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        when {
            item != null -> shadowOf(alert).clickOnItem(item)
            view != null -> view.performClick()
            else -> error("nothing shows \"$text\"")
        }
        // the app's clock runs on for 30 s, so that its waits end as they would for a person
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun findText(view: View?, text: String): View? = when {
        view == null || !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        // what is drawn last, on top (a screen added over another), first
        view is ViewGroup -> (view.childCount - 1 downTo 0).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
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

    /** The texts that the view shows, a line each; an empty field as [its hint], a switch as [x] or [ ]. */
    fun screenText(view: View): String = when {
        !view.isShown -> ""
        view is CompoundButton -> "[${if (view.isChecked) "x" else " "}] ${view.text}\n"
        view is TextView -> when {
            !view.text.isNullOrEmpty() -> "${view.text}\n"
            !view.hint.isNullOrEmpty() -> "[${view.hint}]\n"
            else -> ""
        }
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screenText(view.getChildAt(it)) }
        else -> ""
    }
}
