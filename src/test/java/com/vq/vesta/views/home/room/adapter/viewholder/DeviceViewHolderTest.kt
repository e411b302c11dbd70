/*
 * Binds one DeviceViewHolder at a time to a hand-built device, outside any list, and checks which
 * parts of the common device row are visible. The device's command classes and items are the only
 * inputs besides the app repository, whose mock-unknown-device flag changes how a switch device is
 * shown.
 */
package com.vq.vesta.views.home.room.adapter.viewholder

import android.view.View
import android.widget.FrameLayout
import com.vq.vesta.AppUnderTest
import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.Device.CommandClasses
import com.vq.vesta.data.model.Device.Item
import com.vq.vesta.views.home.room.adapter.LocationDeviceAdapter
import com.vq.vesta.views.home.room.adapter.model.LocationDeviceItem
import kotlinx.android.synthetic.main.item_common_device.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class DeviceViewHolderTest : AppUnderTest() {

    private val context = RuntimeEnvironment.getApplication()
    private val listener = object : LocationDeviceAdapter.Listener {
        override fun onSwitchChanged(device: Device, position: Int, isChecked: Boolean) {}
        override fun onBasicCommandButtonPressed(position: Int, item: Item) {}
        override fun onDeviceClicked(device: Device) {}
    }

    /**
     * Command classes keep the given order, which matters because the first matching class picks
     * the row's layout.
     */
    private fun bind(vararg commandClasses: CommandClasses, items: List<Item>): View {
        val holder = DeviceViewHolder.create(FrameLayout(context), listener, appRepository)
        val device = Device(uid = "d", label = "D", commandClasses = commandClasses.map { it.value }, items = items)
        holder.bindData(LocationDeviceItem(device), true)
        return holder.itemView
    }

    /**
     * The view is never attached to a window, where isShown would be false for every view, so the
     * view's own visibility is read instead.
     */
    private val View.shown get() = visibility == View.VISIBLE

    @Test
    fun rowRules() {
        // the first matching command class wins: a sensor that also switches shows no switch
        val sensorSwitch = bind(
            CommandClasses.COMMAND_CLASS_SENSOR_MULTILEVEL, CommandClasses.COMMAND_CLASS_SWITCH_BINARY,
            items = listOf(Item(type = "temperature", state = "20"), Item(type = "switch", state = "ON"))
        )
        assertTrue(sensorSwitch.layout_temperature.shown)
        assertFalse(sensorSwitch.switch_plug.shown)

        // NULL readings are hidden while the others show
        val partly = bind(
            CommandClasses.COMMAND_CLASS_SENSOR_MULTILEVEL,
            items = listOf(Item(type = "temperature", state = "NULL"), Item(type = "luminance", state = "12"))
        )
        assertFalse(partly.layout_temperature.shown)
        assertEquals("12 lm", partly.text_luminance_value.text.toString())
        // One readable value is enough to hide the empty-state text.
        assertFalse(partly.text_empty_state.shown)

        // a NULL switch state leaves the row empty
        val nullSwitch = bind(CommandClasses.COMMAND_CLASS_SWITCH_BINARY, items = listOf(Item(type = "switch", state = "NULL")))
        assertFalse(nullSwitch.switch_plug.shown)
        assertTrue(nullSwitch.text_empty_state.shown)

        // an alarm device whose only reading is its motion alarm is not empty
        val motionAlarm = bind(CommandClasses.COMMAND_CLASS_ALARM, items = listOf(Item(type = "motion_alarm", state = "ON")))
        assertTrue(motionAlarm.layout_motion_alarm.shown)
        assertFalse(motionAlarm.text_empty_state.shown)
    }

    @Test
    fun mockUnknownDeviceModeShowsASwitchDeviceAsUnknown() {
        // Set before the bind below so it is in effect when the row is built.
        appRepository.isMockUnknownDeviceEnable = true
        val row = bind(
            CommandClasses.COMMAND_CLASS_BASIC, CommandClasses.COMMAND_CLASS_SWITCH_BINARY,
            items = listOf(Item(name = "switch_2_0", type = "switch", state = "ON"))
        )
        assertFalse(row.switch_plug.shown)
        // With the flag on, a device with basic and binary-switch classes gets the unknown-device
        // layout, showing its switch item's raw state.
        assertTrue(row.layout_basic_command_unknown_device.shown)
        assertEquals("ON", row.text_unknown_device_value.text.toString())
    }
}
