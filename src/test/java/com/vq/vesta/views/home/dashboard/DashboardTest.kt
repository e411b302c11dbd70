/*
 * Robolectric tests of the dashboard's device list, run against the app started by AppUnderTest
 * and the test's hub. The first test walks the rows of the hub's devices and checks which widgets,
 * texts and text colors each kind of device gets. The second clicks a plug's switch and a dimmer's
 * basic-command button. For each, it waits first for the hub's item state and then for the row to
 * show it.
 */
package com.vq.vesta.views.home.dashboard

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DashboardTest : AppUnderTest() {

    /**
     * Gives null for a hidden view, so an assertion of null means the field is not shown, as for
     * the plug's battery below.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else null }
    private fun View.color(id: Int) = findViewById<TextView>(id).currentTextColor
    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

    @Test
    fun startShowsEachDeviceByItsKind() {
        val activity = startApp()
        val plug = activity.row("Plug")
        assertTrue(plug.findViewById<Switch>(R.id.switch_plug).isShown)
        assertFalse(plug.findViewById<Switch>(R.id.switch_plug).isChecked)

        val sensor = activity.row("Multisensor")
        assertEquals("21.5°C", sensor.text(R.id.text_temperature_value))
        assertEquals("300 lm", sensor.text(R.id.text_luminance_value))
        assertEquals("45%", sensor.text(R.id.text_humidity_value))
        assertEquals("3 UV", sensor.text(R.id.text_ultraviolet_value))
        assertEquals("Motion", sensor.text(R.id.text_motion_value))
        // Colors tell the states apart: in these rows pale red marks motion or an open door, and
        // emerald green marks no motion or a secure alarm.
        assertEquals(color(R.color.pale_red), sensor.color(R.id.text_motion_value))
        assertEquals("No motion", sensor.text(R.id.text_motion_alarm_value))
        assertEquals(color(R.color.emerald_green), sensor.color(R.id.text_motion_alarm_value))

        val door = activity.row("Front door")
        assertEquals("Open", door.text(R.id.text_door_status))
        assertEquals(color(R.color.pale_red), door.color(R.id.text_door_status))

        val siren = activity.row("Siren")
        assertEquals("Secure", siren.text(R.id.text_burglar_value))
        assertEquals(color(R.color.emerald_green), siren.color(R.id.text_burglar_value))
        assertEquals("Motion alarm", siren.text(R.id.text_motion_alarm_value))

        val dimmer = activity.row("Dimmer")
        assertEquals("Off", dimmer.text(R.id.text_unknown_device_value))
        assertTrue(dimmer.findViewById<View>(R.id.button_basic_command).isShown)

        assertTrue(activity.row("Remote").findViewById<View>(R.id.text_cant_controlled_unknown_device).isShown)
        // The thermometer's row falls back to the empty-state text, while the door's row, which
        // has a reading, hides it.
        assertTrue(activity.row("Thermometer").findViewById<View>(R.id.text_empty_state).isShown)
        assertFalse(activity.row("Front door").findViewById<View>(R.id.text_empty_state).isShown)
        assertEquals("85%", activity.row("Window sensor").text(R.id.text_battery_value))
        assertEquals(null, plug.text(R.id.text_battery_value))
        // the hub's own controller is not one of the dashboard's devices
        assertEquals(hub.devices().size - 1, activity.findViewById<RecyclerView>(R.id.recycler_view_devices).adapter!!.itemCount)
    }

    @Test
    fun switchAndBasicCommandChangeTheHubAndTheRows() {
        val activity = startApp()
        activity.row("Plug").findViewById<Switch>(R.id.switch_plug).performClick()
        // Two waits in turn: the hub must record ON first, and only then is the re-bound row
        // checked for a checked switch.
        waitUntil { hub.itemState("plug", "switch") == "ON" }
        waitUntil { activity.row("Plug").findViewById<Switch>(R.id.switch_plug).isChecked }

        // The dimmer has no switch, so the basic-command button is its control; its item goes to
        // ON on the hub, and the row's value text then reads ON.
        activity.row("Dimmer").findViewById<View>(R.id.button_basic_command).performClick()
        waitUntil { hub.itemState("dimmer", "basic") == "ON" }
        waitUntil { activity.row("Dimmer").text(R.id.text_unknown_device_value) == "ON" }
    }
}
