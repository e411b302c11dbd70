/*
 * Robolectric tests of the settings screen of a device, reached through the Plug's row menu, which
 * reads or writes one configuration parameter on the test's hub. The UI tests type the parameter
 * number, plus the size and value for a set, then press save. They check the dialog text, the
 * commands sent under "configuration_2_0" and the hub's stored parameters. A get of parameter 7 is
 * sent three times before the battery message shows, and leaving the screen while the gets repeat
 * stops them. The last test pins the request validation rules on raw command strings.
 */
package com.vq.vesta.views.home.devicesettings

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.util.widget.MyToolbar
import com.vq.vesta.views.model.ProcessState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class DeviceSettingsTest : AppUnderTest() {

    /** From the start: a tap on the Plug's row, then "Device settings". */
    private fun openSettings(): Pair<FragmentActivity, View> {
        val activity = startApp()
        activity.row("Plug").performClick()
        shadowOf(latestDialog()).clickOnItem(0)
        return activity to activity.screen(DeviceSettingsFragment.TAG)
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun dialogMessage() = shadowOf(latestDialog()).message.toString()

    private fun getParameter(number: String): FragmentActivity {
        val (activity, screen) = openSettings()
        // Get mode needs only the parameter number; as the next test shows, size and value go out
        // as 0.
        screen.findViewById<View>(R.id.rb_get).performClick()
        screen.type(R.id.edit_text_param_number_value, number)
        screen.findViewById<View>(R.id.button_save_settings).performClick()
        return activity
    }

    /** Set mode (the default): types the parameter and saves it. */
    private fun setParameter(number: String, size: String, value: String): FragmentActivity {
        val (activity, screen) = openSettings()
        screen.type(R.id.edit_text_param_number_value, number)
        screen.type(R.id.edit_text_param_size_value, size)
        screen.type(R.id.edit_text_param_value_value, value)
        screen.findViewById<View>(R.id.button_save_settings).performClick()
        return activity
    }

    private val configurationCommands get() = hub.commands.filter { it.first == "configuration_2_0" }

    @Test
    fun getShowsTheStoredValue() {
        getParameter("3")
        // The hub holds 1 for parameter 3, and that value comes back as the dialog's message.
        waitUntil(passTime = true) { dialogMessage() == "1" }
        assertEquals("2_0_3_0_0_0", configurationCommands.first().second)
    }

    @Test
    fun getOfAnUnknownParameterEndsInTheBatteryMessageAfterTheWholeSchedule() {
        val activity = getParameter("7")
        // Parameter 7 has no stored value on the hub, so the gets run out and the battery message
        // is shown.
        waitUntil(passTime = true) { dialogMessage() == activity.getString(R.string.msg_battery_device_configuration_get) }
        // the first get, then one more a configuration delay
        assertEquals(3, configurationCommands.size)
    }

    @Test
    fun leavingWhileTheGetIsRepeatedStopsIt() {
        val activity = getParameter("7")
        val fragment = activity.supportFragmentManager.findFragmentByTag(DeviceSettingsFragment.TAG)!!
        val viewModel = ViewModelProvider(fragment).get(DeviceSettingsViewModel::class.java)
        // the first get's answer is in, and the next get waits for its delay
        waitUntil { viewModel.updateDeviceConfigurationsLiveData.value is ProcessState.Final }
        fragment.requireView().findViewById<MyToolbar>(R.id.toolbar_device_settings)
            .findViewById<View>(R.id.text_toolbar_back).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(1, configurationCommands.size)
    }

    @Test
    fun setStoresTheValueAndGoesBack() {
        val activity = setParameter("5", "2", "-300")
        assertEquals(activity.getString(R.string.device_settings_press_device_instruction), dialogMessage())
        clickDialogButton()
        waitUntil(passTime = true) { activity.supportFragmentManager.findFragmentByTag(DeviceSettingsFragment.TAG) == null }
        // A set goes out twice with the same number, size and value, its last field 1 and then 0.
        assertEquals(listOf("2_0_5_2_-300_1", "2_0_5_2_-300_0"), configurationCommands.map { it.second })
        assertEquals(-300, hub.device("plug")!!["parameters"].asJsonObject["5"].asInt)
    }

    @Test
    fun invalidParameterIsRefusedAndNothingIsSent() {
        // 256 is past the highest accepted parameter, 255, so the invalid-parameter message shows
        // and nothing is sent.
        val activity = setParameter("256", "1", "1")
        assertEquals(activity.getString(R.string.device_settings_parameter_not_valid), dialogMessage())
        assertTrue(configurationCommands.isEmpty())
    }

    @Test
    fun validationRules() {
        startApp()
        val viewModel = GlobalContext.get().koin.let { DeviceSettingsViewModel(it.get(), it.get()) }
        // From the cases below: the parameter must be 1 to 255. Size 1 holds -128 to 127, size 2
        // takes 32767 but not -32769, size 4 takes the Int minimum, and size 3 passes nothing.
        // Size 0 passes with value 0. The last field is 0 or 1. A non-number value, a null
        // endpoint or a missing field fails.
        fun valid(value: String) = viewModel.validateConfigurationRequest(BasicCommandRequest(value))
        assertTrue(valid("2_0_1_1_127_1"))
        assertTrue(valid("2_0_255_1_-128_1"))
        assertTrue(valid("2_0_9_2_32767_1"))
        assertTrue(valid("2_0_9_4_-2147483648_1"))
        assertTrue(valid("2_0_9_0_0_0"))
        assertFalse(valid("2_0_0_1_1_1"))
        assertFalse(valid("2_0_256_0_0_0"))
        assertFalse(valid("2_0_9_1_128_1"))
        assertFalse(valid("2_0_9_2_-32769_1"))
        assertFalse(valid("2_0_9_3_1_1"))
        assertFalse(valid("2_0_9_1_x_1"))
        assertFalse(valid("2_null_9_1_1_1"))
        assertFalse(valid("2_0_9_1_1_2"))
        assertFalse(valid("2_0_9_1_1"))
    }
}
