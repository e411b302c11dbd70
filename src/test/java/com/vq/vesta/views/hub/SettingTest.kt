/*
 * Robolectric tests of the hub settings screen, opened from the dashboard toolbar, and of what it
 * starts. They cover rows gated by permissions, a developer mode toggled by taps on the version,
 * the hub DSK dialog, and factory reset with its waiting screen. They also cover auto arming with
 * the hub place screen and its location service, Wi-Fi reset through the setup screen, and
 * diagnostics sent on opening. Time is simulated through the main looper, so waits of seconds or
 * minutes take no real time. The service test drives GPS fixes and counts the arming commands the
 * test's hub records.
 */
package com.vq.vesta.views.hub

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import com.vq.vesta.service.AutoArmingService
import com.vq.vesta.util.widget.MyToolbar
import com.vq.vesta.views.globalwaitingscreen.GlobalWaitingScreenFragment
import com.vq.vesta.views.hubplace.HubPlaceActivity
import com.vq.vesta.views.learnmode.LearnModeFragment
import com.vq.vesta.views.setuphub.SetupHubActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SettingTest : AppUnderTest() {

    /**
     * A getter, so each use reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** From the start: the dashboard toolbar's action. */
    private fun openSettings(): Pair<FragmentActivity, View> {
        val activity = startApp()
        activity.screen("DashboardFragment").findViewById<MyToolbar>(R.id.toolbar_dashboard)
            .findViewById<View>(R.id.text_toolbar_right_action).performClick()
        return activity to activity.screen(SettingFragment.TAG)
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun View.shown(id: Int) = findViewById<View>(id).isShown

    /** A user's tap on the switch, which presses it. */
    private fun Switch.tap() {
        isPressed = true
        performClick()
        isPressed = false
    }

    private fun dialogMessage() = shadowOf(latestDialog()).message.toString()

    /**
     * Moves the main looper's clock forward by millis, running each task that falls due on the
     * way.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun rowsAreHiddenForAUserWithoutThePermissions() {
        // An empty permissions array on the hub's user, set before the app starts.
        hub.user.add("permissions", JsonArray())
        val (activity, screen) = openSettings()
        // nor can the user open a device's screens
        assertFalse(activity.row("Plug").hasOnClickListeners())
        // Waited for rather than asserted at once, since the rows may hide only after the screen
        // loads.
        waitUntil { !screen.shown(R.id.text_reset_wifi) && !screen.shown(R.id.layout_auto_arming) }
        assertFalse(screen.shown(R.id.reset_wifi_divider))
        assertFalse(screen.shown(R.id.divider_auto_arming))
        // Factory reset stays visible without the permissions.
        assertTrue(screen.shown(R.id.text_factory_reset))
    }

    /** The screen's own classes read the test's clock (System.currentTimeMillis). */
    @Test
    @Config(instrumentedPackages = ["com.vq.vesta.views.hub"])
    fun fiveQuickTapsOnTheVersionToggleDeveloperMode() {
        val (_, screen) = openSettings()
        val version = screen.findViewById<View>(R.id.layout_version)
        // Each tap comes after gapMillis of simulated time and is a lone ACTION_UP event, which is
        // enough to count as a tap here.
        fun tapFive(gapMillis: Long) = repeat(5) {
            pass(gapMillis)
            version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        tapFive(200)
        assertTrue(screen.shown(R.id.text_developer_mode))
        assertEquals("You are now a developer!", ShadowToast.getTextOfLatestToast())
        assertTrue(appRepository.isDeveloperMode())
        // A three-second pause sets one series of taps apart from the next.
        pass(3000)
        tapFive(200)
        assertFalse(screen.shown(R.id.text_developer_mode))
        assertFalse(appRepository.isDeveloperMode())
        pass(3000)
        // Taps 800 ms apart are too slow, and developer mode stays off.
        tapFive(800)
        assertFalse(screen.shown(R.id.text_developer_mode))
    }

    @Test
    fun developerSwitchShowsSwitchDevicesAsUnknownDevices() {
        // Developer mode is on before the screen opens, so the developer row can be clicked.
        appRepository.setDeveloperMode(true)
        val (activity, screen) = openSettings()
        screen.click(R.id.text_developer_mode)
        val developer = activity.screen("DeveloperFragment")
        developer.findViewById<Switch>(R.id.switch_mock_unknown_device).performClick()
        developer.findViewById<View>(R.id.text_toolbar_back).performClick()
        activity.screen(SettingFragment.TAG).findViewById<View>(R.id.text_toolbar_back).performClick()
        // The dashboard re-binds the Plug with the mock flag on, and the unknown-device layout
        // replaces the switch.
        waitUntil { activity.row("Plug").shown(R.id.layout_basic_command_unknown_device) }
        assertFalse(activity.row("Plug").shown(R.id.switch_plug))
    }

    @Test
    fun hubDskShowsItsFirstFiveDigitsUnderlined() {
        val (_, screen) = openSettings()
        screen.click(R.id.text_show_hub_dsk)
        waitUntil { dialogMessage() == hub.hub["dsk"].asString }
        val dsk = shadowOf(latestDialog()).message as Spanned
        val underline = dsk.getSpans(0, dsk.length, UnderlineSpan::class.java).single()
        // Only characters 0 to 5 are underlined, the same split that DeviceRulesTest checks.
        assertEquals(0 to 5, dsk.getSpanStart(underline) to dsk.getSpanEnd(underline))
    }

    @Test
    fun factoryResetClearsTheNetworkThenWaitsForTheHub() {
        val (activity, screen) = openSettings()
        screen.click(R.id.text_factory_reset)
        assertEquals(activity.getString(R.string.msg_factory_reset_confirmation), dialogMessage())
        clickDialogButton()
        // The reset removes every device but one from the hub before the waiting screen is
        // checked.
        waitUntil { hub.devices().size == 1 }
        val waiting = activity.screen("GlobalWaitingScreenFragment")
        assertEquals(activity.getString(R.string.please_wait), waiting.findViewById<TextView>(R.id.text_waiting_detail).text)
        // The waiting screen counts down from four minutes; passing time in 10 s steps brings the
        // success dialog, after which the waiting screen is gone.
        assertEquals("4:00", waiting.findViewById<TextView>(R.id.text_waiting_time).text)
        waitUntil(passTime = true, stepMillis = 10_000) { dialogMessage() == activity.getString(R.string.msg_factory_reset_success) }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("GlobalWaitingScreenFragment") == null)
    }

    @Test
    fun autoArmingAsksForTheHubPlaceThenStartsAndStopsTheService() {
        val (activity, screen) = openSettings()
        val switch = screen.findViewById<Switch>(R.id.switch_auto_arming)
        switch.tap()
        assertEquals(activity.getString(R.string.msg_confirm_add_hub_location), dialogMessage())
        // Declining the hub place dialog turns the switch back off.
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertFalse(switch.isChecked)
        // closing the dialog with back unchecks it too
        switch.tap()
        latestDialog().cancel()
        // The cancel's callbacks run on the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(switch.isChecked)

        switch.tap()
        clickDialogButton()
        // Granted here, before the place result comes back and the service is started.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(HubPlaceActivity::class.java.name, request.intent.component!!.className)
        val place = Robolectric.buildActivity(HubPlaceActivity::class.java, request.intent).setup().get()
        // Latitude 95 is past 90, so saving shows the invalid-place toast and the screen stays
        // open.
        place.findViewById<EditText>(R.id.edit_text_latitude).setText("95")
        place.findViewById<EditText>(R.id.edit_text_longitude).setText("4.895168")
        place.findViewById<View>(R.id.button_save_hub_place).performClick()
        assertEquals(activity.getString(R.string.hub_place_not_valid), ShadowToast.getTextOfLatestToast())
        assertFalse(place.isFinishing)
        place.findViewById<EditText>(R.id.edit_text_latitude).setText("52.370216")
        place.findViewById<View>(R.id.button_save_hub_place).performClick()
        assertTrue(place.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(place).resultCode)

        // The place screen's OK is handed back to the settings screen by hand, and
        // AutoArmingService is then started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(AutoArmingService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        // back on the screen, the row shows the saved place
        app.pause().resume()
        assertEquals("52.370216 , 4.895168", screen.findViewById<TextView>(R.id.text_lat_long).text)

        // A tap on the now-checked switch turns auto arming off and stops the service.
        switch.tap()
        assertEquals(AutoArmingService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }

    @Test
    fun serviceArmsTheHubEachTimeThePhoneLeavesTheRadius() {
        startApp()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val hubRepository = org.koin.core.context.GlobalContext.get().koin.get<com.vq.vesta.data.source.HubRepository>()
        // The hub place is set straight on the repository; the fixes below keep the same
        // longitude, so only latitude moves the phone.
        hubRepository.setHubPlace(com.google.android.gms.maps.model.LatLng(52.370216, 4.895168))
        val service = Robolectric.buildService(AutoArmingService::class.java).create()
        val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun at(latitude: Double) {
            // Each fix comes 30 s of simulated time after the last one and is stamped with the
            // current wall and elapsed clocks.
            pass(30_000)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                longitude = 4.895168
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        val arming = { hub.commands.count { it == "hub_arming" to "ARMED" } }
        // Arming follows only a move from inside the radius to outside: the first fix at 52.38 and
        // the return to the hub place give none.
        at(52.38)
        at(52.370216)
        assertEquals(0, arming())
        at(52.38)
        waitUntil { arming() == 1 }
        // 52.39 stays outside and adds nothing; 52.3703, close to the hub place, counts as inside,
        // so leaving again to 52.40 arms a second time.
        at(52.39)
        at(52.3703)
        at(52.40)
        waitUntil { arming() == 2 }
        assertEquals("ARMED", hub.hub["arming"].asString)
        // Once the service is destroyed, the same inside-then-outside move sends nothing; the
        // sleep gives any late command time to arrive.
        service.destroy()
        at(52.370216)
        at(52.40)
        Thread.sleep(200)
        assertEquals(2, arming())
    }

    @Test
    fun resetWifiSendsTheNetworkToTheHub() {
        val (activity, screen) = openSettings()
        screen.click(R.id.text_reset_wifi)
        val intent = shadowOf(activity).nextStartedActivity
        val setup = Robolectric.buildActivity(SetupHubActivity::class.java, intent).setup().get()
        setup.findViewById<EditText>(R.id.edit_text_wifi_password).setText("secret")
        setup.findViewById<View>(R.id.button_send_wifi).performClick()
        // An empty Wi-Fi name is refused with a toast even with a password typed.
        assertEquals(activity.getString(R.string.wifi_name_empty), ShadowToast.getTextOfLatestToast())
        setup.findViewById<EditText>(R.id.edit_text_wifi_name).setText("HomeNet")
        setup.findViewById<View>(R.id.button_send_wifi).performClick()
        waitUntil { setup.isFinishing }
        // The hub stores the name as ssid, along with the password.
        assertEquals(JsonParser.parseString("""{"ssid":"HomeNet","password":"secret"}"""), hub.hub["wifi"])
    }

    @Test
    fun openingSendsDiagnosticsAndTheLearnModeRowOpensLearnMode() {
        val (activity, screen) = openSettings()
        // Opening the screen alone sends the diagnostics; the wait is for them to reach the hub's
        // user.
        waitUntil { hub.user.has("diagnostics") }
        val diagnostics = hub.user["diagnostics"].asJsonObject
        assertEquals(appRepository.getDeviceModel(), diagnostics["deviceModel"].asString)
        assertEquals(appRepository.getOSVersion(), diagnostics["osVersion"].asString)
        // The resolution is sent as width x height, in digits.
        assertTrue(diagnostics["screenResolution"].asString.matches(Regex("\\d+x\\d+")))
        assertNotEquals("", diagnostics["firebaseId"].asString)

        screen.click(R.id.text_learn_mode)
        activity.screen(LearnModeFragment.TAG)
    }
}
