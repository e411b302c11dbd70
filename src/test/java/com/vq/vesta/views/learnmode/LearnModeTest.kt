package com.vq.vesta.views.learnmode

import android.os.Looper
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import com.vq.vesta.data.model.MessageEvent
import com.vq.vesta.stubs.StartApp
import com.vq.vesta.views.Navigator
import io.reactivex.plugins.RxJavaPlugins
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.time.Duration

class LearnModeTest : AppUnderTest() {

    /**
     * Filled only while this test object is registered on the app's EventBus, which only
     * joinShowsTheHubDskAndGoesBack does, so in every other test it stays empty.
     */
    private val learnModeStarted = mutableListOf<MessageEvent.LearnModeStarted>()

    @Subscribe
    fun onLearnModeStarted(event: MessageEvent.LearnModeStarted) {
        learnModeStarted.add(event)
    }

    /** A hub whose network holds its controller, at [controllerNode], and the first [devices] others. */
    private fun startHubWithoutDevices(controllerNode: Int = 1, devices: Int = 0) {
        // The running hub is stopped first, so only the hub started from the edited seed answers
        // the app.
        hub.stop()
        startHub(JsonParser.parseString(File("stubs/hub.json").readText()).asJsonObject.apply {
            val seeded = getAsJsonArray("devices")
            // The first seeded entry takes controllerNode; at node 1 the hub's learn mode joins
            // another network, and at any other node it leaves.
            seeded[0].asJsonObject.addProperty("nodeId", controllerNode)
            // The range is inclusive, so it keeps devices + 1 entries: devices = 2 keeps
            // seeded[0], seeded[1] and seeded[2], the controller and two others.
            add("devices", JsonArray().apply { (0..devices).forEach { add(seeded[it]) } })
        }.toString())
    }

    /** The app's start, then the learn-mode screen as the hub settings open it; waits for its UI and, if [subscribes], its DSK subscription. */
    private fun openLearnMode(subscribes: Boolean = true): Pair<FragmentActivity, View> {
        val activity = startApp()
        GlobalContext.get().koin.get<Navigator>().addFragment(
            activity.supportFragmentManager, R.id.frame_container, LearnModeFragment.newInstance(),
            LearnModeFragment.TAG, true, Navigator.AnimationType.RIGHT_LEFT
        )
        val screen = activity.screen(LearnModeFragment.TAG)
        // Waiting for a subscription matters because the hub publishes the DSK without retaining
        // it, so a message sent before the app subscribes would never reach it.
        waitUntil { screen.findViewById<View>(R.id.button_learn).isShown && (!subscribes || hub.subscribedTopics.isNotEmpty()) }
        return activity to screen
    }

    /**
     * The screen counts as closed once the fragment manager holds no fragment under its tag.
     */
    private fun FragmentActivity.isLearnModeClosed() =
        supportFragmentManager.findFragmentByTag(LearnModeFragment.TAG) == null

    private fun dialogMessage() = shadowOf(latestDialog()).message.toString()

    @Test
    fun joinShowsTheHubDskAndGoesBack() {
        startHubWithoutDevices()
        GlobalContext.get().koin.get<EventBus>().register(this)
        val (activity, screen) = openLearnMode()
        assertTrue(screen.findViewById<View>(R.id.button_learn).isEnabled)
        screen.findViewById<View>(R.id.button_learn).performClick()
        // The hub's answer to learn mode moves the controller off node 1 to a node from 2 to 201,
        // which the next assertion checks.
        waitUntil { dialogMessage() == activity.getString(R.string.msg_after_learn_mode_clicked) }
        assertTrue(hub.device("controller")!!["nodeId"].asInt != 1)
        clickDialogButton()
        waitUntil { dialogMessage() == "24680-13579-11223-44556-07788-99001-22334-55667" }
        val dsk = shadowOf(latestDialog()).message as Spanned
        val underline = dsk.getSpans(0, dsk.length, UnderlineSpan::class.java).single()
        // Only the first five-digit group is underlined, from offset 0 up to an exclusive end of
        // 5.
        assertEquals(0 to 5, dsk.getSpanStart(underline) to dsk.getSpanEnd(underline))
        clickDialogButton()
        assertEquals(activity.getString(R.string.learn_mode_dismiss_full_dsk_message), dialogMessage())
        clickDialogButton()
        // The whole join flow posts exactly one LearnModeStarted event.
        assertEquals(1, learnModeStarted.size)
        assertTrue(activity.isLearnModeClosed())
    }

    @Test
    fun anUnreachableBrokerReachesNoGlobalErrorHandler() {
        val errors = mutableListOf<Throwable>()
        // This captures errors that reach RxJava's global handler; the finally block resets it so
        // other tests keep the default handler.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // Binding port 0 and closing the socket at once yields a free local port with nothing
        // listening, so the app's connection is refused.
        appRepository.mqttUrl = "tcp://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        try {
            openLearnMode(subscribes = false)
            // the refused connection comes at once; an error that reached the handler would end the app
            runCatching { StartApp.waitUntil(2000) { errors.isNotEmpty() } }
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun leaveWarnsInformsAndGoesBack() {
        // A controller at node 7 is already in another network, so the learn command leaves it and
        // puts the controller back at node 1.
        startHubWithoutDevices(controllerNode = 7)
        val (activity, screen) = openLearnMode()
        screen.findViewById<View>(R.id.button_learn).performClick()
        assertEquals(activity.getString(R.string.msg_learn_mode_removal_warning), dialogMessage())
        clickDialogButton()
        assertEquals(activity.getString(R.string.msg_learn_mode_removal_information), dialogMessage())
        clickDialogButton()
        waitUntil { activity.isLearnModeClosed() }
        assertEquals(1, hub.device("controller")!!["nodeId"].asInt)
        // back on the dashboard, no dialog (the loading one included) is left over it
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /** Scan from a hub with devices (the scan UI) until the device's DSK dialog is open. */
    private fun scan(): Pair<FragmentActivity, View> {
        // The default seed has devices besides the controller, so learn is disabled and the scan
        // path is the one available.
        val (activity, screen) = openLearnMode()
        assertFalse(screen.findViewById<View>(R.id.button_learn).isEnabled)
        screen.findViewById<View>(R.id.button_scan).performClick()
        val addDsk = activity.screen("AddDskFragment")
        // The suffix shown must equal the pending DSK without its first five digits, which is what
        // the hub publishes.
        assertEquals(
            activity.getString(R.string.dsk_suffix, hub.pendingDsk!!.drop(5)),
            addDsk.findViewById<TextView>(R.id.text_dsk_suffix).text.toString()
        )
        return activity to addDsk
    }

    /** Types the PIN and submits it, a second after any earlier tap. */
    private fun View.submitPin(pin: String) {
        // The clock advances one second before typing, so successive submits are a second apart in
        // the app's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        findViewById<EditText>(R.id.edit_text_dsk_pin).setText(pin)
        findViewById<View>(R.id.button_submit_dsk).performClick()
    }

    @Test
    fun scanAddsTheDeviceWhoseDskIsConfirmed() {
        val (activity, addDsk) = scan()
        val devices = hub.devices().size
        // The correct PIN is the DSK's first group, but the hub accepts only the full DSK, so the
        // app has to join the PIN to the suffix.
        addDsk.submitPin(hub.pendingDsk!!.take(5))
        waitUntil { hub.devices().size == devices + 1 }
        waitUntil { dialogMessage() == activity.getString(R.string.learn_mode_post_submit_dsk_message) }
        clickDialogButton()
        assertTrue(activity.isLearnModeClosed())
    }

    @Test
    fun wrongOrEmptyPinIsRefused() {
        val (activity, addDsk) = scan()
        val error = addDsk.findViewById<TextView>(R.id.text_dsk_error)
        addDsk.submitPin("")
        assertEquals(activity.getString(R.string.dsk_pin_invalid), error.text.toString())
        addDsk.submitPin("1234")

        // This chooses a five-digit PIN that cannot match the first group of the pending DSK.
        val wrong = if (hub.pendingDsk!!.startsWith("00000")) "11111" else "00000"
        addDsk.submitPin(wrong)
        waitUntil { error.text.startsWith("Wrong PIN") }
        // only the five digits reached the hub
        assertEquals(listOf(wrong), hub.commands.filter { it.first == "network_action_dsk" }.map { it.second.take(5) })
        // This confirms the refused PIN added no device with the uid node-10.
        assertNull(hub.device("node-10"))
    }

    @Test
    fun removeTakesTheNewestDeviceOutUntilNoneIsLeft() {
        // The network keeps the controller and two seeded devices; each remove takes out the other
        // device with the highest nodeId, which is why multisensor goes before plug.
        startHubWithoutDevices(devices = 2)
        val (activity, screen) = openLearnMode()
        screen.findViewById<View>(R.id.button_remove).performClick()
        waitUntil { hub.device("multisensor") == null }
        assertTrue(hub.device("plug") != null)
        screen.findViewById<View>(R.id.button_remove).performClick()
        waitUntil { hub.device("plug") == null }
        screen.findViewById<View>(R.id.button_remove).performClick()
        // With only the controller left, the hub refuses with HTTP 400 and the message "No device
        // to remove", and the app shows that text.
        waitUntil { screenText(activity).contains("No device to remove") }
    }
}
