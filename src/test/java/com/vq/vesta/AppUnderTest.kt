/*
 * Base for Robolectric tests on a tall screen. Before each test a StandInHub starts from a JSON
 * seed and the app's repository is pointed at its URLs; after each test the hub stops and Koin is
 * torn down. Helpers start MainActivity, wait for screens, rows or conditions, and drive alert
 * dialogs.
 */
package com.vq.vesta

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.stubs.StandInHub
import com.vq.vesta.stubs.StartApp
import com.vq.vesta.views.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Starts the stand-in hub, points the app at it and opens the app as its launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class AppUnderTest {

    lateinit var hub: StandInHub
    /**
     * Lazy, so it is made on first use, over the Robolectric application.
     */
    val appRepository by lazy { AppRepository(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() = startHub()

    /**
     * The default seed path is resolved against the test's working directory.
     */
    fun startHub(seed: String = File("stubs/hub.json").readText()) {
        hub = StandInHub(seed).start()
        appRepository.serverUrl = hub.url
        appRepository.mqttUrl = hub.mqttUrl
    }

    @After
    fun stopHub() {
        hub.stop()
        // Ends the Koin context so the next test can start a fresh one.
        stopKoin()
    }

    lateinit var app: ActivityController<MainActivity>

    fun startApp(): MainActivity {
        // setup() takes the activity through create, start, resume and visible.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        return app.get()
    }

    /** Waits for [condition]; with [passTime] the app's clock runs on meanwhile, [stepMillis] a step. */
    fun waitUntil(passTime: Boolean = false, stepMillis: Long = 100, condition: () -> Boolean) = StartApp.waitUntil {
        // Idling the main looper for one step runs delayed posts, such as the waiting screen's
        // one-second ticks.
        if (passTime) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        condition()
    }

    /**
     * The dialogs here are android.app.AlertDialog, the type the dashboard builds.
     */
    fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun clickDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
        latestDialog().getButton(which).performClick()
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view of the screen added under [tag], once it is there. */
    fun FragmentActivity.screen(tag: String): View {
        var view: View? = null
        waitUntil {
            // Null until the fragment is added and its view is created.
            view = supportFragmentManager.findFragmentByTag(tag)?.view
            view != null
        }
        return view!!
    }

    fun screenText(activity: FragmentActivity) = StartApp.screenText(activity.window.decorView)

    /** The dashboard row of the device with [label], once it is shown. */
    fun FragmentActivity.row(label: String): View {
        val recycler = findViewById<RecyclerView>(R.id.recycler_view_devices)
        var row: View? = null
        waitUntil {
            // Only attached children are scanned; the tall screen qualifier lets more rows be laid
            // out.
            row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.text_device_name).text == label }
            row != null
        }
        return row!!
    }
}
