package com.vq.vesta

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
import org.robolectric.annotation.Config

/** Starts the stand-in hub, points the app at it and opens the app as its launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class AppUnderTest {

    lateinit var hub: StandInHub
    val appRepository by lazy { AppRepository(RuntimeEnvironment.getApplication()) }

    @Before
    fun startHub() {
        hub = StandInHub().start()
        appRepository.serverUrl = hub.url
    }

    @After
    fun stopHub() {
        hub.stop()
        stopKoin()
    }

    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun waitUntil(condition: () -> Boolean) = StartApp.waitUntil(condition = condition)

    fun screenText(activity: FragmentActivity) = StartApp.screenText(activity.window.decorView)

    /** The dashboard row of the device with [label], once it is shown. */
    fun FragmentActivity.row(label: String): View {
        val recycler = findViewById<RecyclerView>(R.id.recycler_view_devices)
        var row: View? = null
        waitUntil {
            row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.text_device_name).text == label }
            row != null
        }
        return row!!
    }
}
