/*
 * Renders one device row in a room's device list, choosing which widgets to show from the device's
 * command classes and item states. bindData hides every widget, then picks a single renderer
 * branch by the first matching command class. Each renderer reveals its own views and clears the
 * shared isShowDeviceEmptyState flag when it has a real value to show. After the branch,
 * setDeviceEmptyStateText shows the empty-state text only if no renderer cleared that flag. The
 * plug switch and the basic-command button report user actions back through the adapter's
 * listener, using the item kept in the device field.
 */
package com.vq.vesta.views.home.room.adapter.viewholder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.Device.CommandClasses
import com.vq.vesta.data.model.Device.Item
import com.vq.vesta.data.model.Device.Item.BasicState
import com.vq.vesta.data.model.Device.Item.DoorState
import com.vq.vesta.data.model.Device.Item.MotionState
import com.vq.vesta.data.model.Device.ItemsFound
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.util.extension.gone
import com.vq.vesta.util.extension.visible
import com.vq.vesta.views.home.room.adapter.LocationDeviceAdapter
import com.vq.vesta.views.home.room.adapter.model.LocationDeviceItem
import kotlinx.android.synthetic.main.item_common_device.view.*

class DeviceViewHolder(
    view: View, listener: LocationDeviceAdapter.Listener, val appRepository: AppRepository
) : LocationDeviceAdapter.NewViewHolder(view, listener) {

    // Last bound row, read later by the switch's change listener, so it has to be set before that
    // listener can fire.
    private var device: LocationDeviceItem? = null

    // Starts true for each bind that has items. Any renderer that displays a real value sets it
    // false, and setDeviceEmptyStateText reads it to decide whether text_empty_state shows.
    private var isShowDeviceEmptyState = true

    companion object {
        /**
         * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
         */
        fun create(parent: ViewGroup, listener: LocationDeviceAdapter.Listener, appRepository: AppRepository): DeviceViewHolder {
            return DeviceViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_common_device, parent, false),
                listener,
                appRepository
            )
        }
    }

    override fun bindData(deviceItem: LocationDeviceItem, canManage: Boolean) {
        super.bindData(deviceItem, canManage)
        // Stored before any renderer runs, so the switch listener attached later reports this
        // row's device.
        this.device = deviceItem
        itemView.text_device_name.text = deviceItem.device.label
        // Rows are recycled, so every widget is hidden first and only what this device needs is
        // turned back on.
        resetAllView()
        itemView.text_device_name.visible()
        // With a null items list nothing below runs: only the name shows, and the empty-state text
        // stays hidden by resetAllView.
        deviceItem.device.items?.let { ItemsFound(it) }?.let {
            isShowDeviceEmptyState = true
            // In mock mode, switch devices lose their sensor, switch and alarm classes so they are handled as unknown devices
            if (appRepository.isMockUnknownDeviceEnable && deviceItem.device.commandClasses?.contains(CommandClasses.COMMAND_CLASS_SWITCH_BINARY.value) == true) {
                // This replaces the device's own list, so the stripped classes stay gone on later
                // binds of the same object. A device whose only handled class was the switch then
                // falls to the BASIC branch or, without BASIC, to the can't-control view.
                deviceItem.device.commandClasses =
                    deviceItem.device.commandClasses?.toMutableList()?.apply {
                        this.remove(CommandClasses.COMMAND_CLASS_SENSOR_MULTILEVEL.value)
                        this.remove(CommandClasses.COMMAND_CLASS_SWITCH_BINARY.value)
                        this.remove(CommandClasses.COMMAND_CLASS_SENSOR_BINARY.value)
                        this.remove(CommandClasses.COMMAND_CLASS_ALARM.value)
                    }
                Item(
                    it.basicAction?.name ?: "",
                    it.basicAction?.label ?: "",
                    it.basicAction?.type ?: "",
                    it.switch?.state ?: "",
                    it.basicAction?.progress ?: "",
                    it.switch?.stateDescription,
                    it.basicAction?.icon ?: ""
                )
            }
            when {
                // Only the first matching class is rendered, in this order: multilevel sensor,
                // binary switch, binary sensor, alarm, basic, then the fallback. For example, a
                // device with both SWITCH_BINARY and ALARM shows just the plug switch.
                deviceItem.device.commandClasses?.contains(CommandClasses.COMMAND_CLASS_SENSOR_MULTILEVEL.value) == true -> {
                    // Both sensor groups are filled, and each hides itself when all three of its
                    // items are missing or "NULL".
                    setItemSensorView(it)
                    setItemOtherSensorView(it)
                }

                deviceItem.device.commandClasses?.contains(CommandClasses.COMMAND_CLASS_SWITCH_BINARY.value) == true
                -> setSwitchView(it.switch)

                deviceItem.device.commandClasses?.contains(CommandClasses.COMMAND_CLASS_SENSOR_BINARY.value) == true
                -> setDoorState(it.door)

                // Alarm devices can show burglar, motion alarm, motion and door at once. The
                // motion renderers reopen their parent sensor groups, which resetAllView hid.
                deviceItem.device.commandClasses?.contains(CommandClasses.COMMAND_CLASS_ALARM.value) == true -> {
                    setAlarmBurglarView(it.alarmBurglar)
                    setMotionAlarmView(it.motionAlarm)
                    setMotionView(it.motion)
                    setDoorState(it.door)
                }

                deviceItem.device.commandClasses?.contains(CommandClasses.COMMAND_CLASS_BASIC.value) == true -> {
                    // In mock mode the unknown-device view gets an Item built from basicAction's
                    // name, label, type, progress and icon plus the switch's state and
                    // stateDescription, with empty strings where either is missing.
                    if (appRepository.isMockUnknownDeviceEnable) {
                        setUnknownDeviceView(
                            Item(
                                it.basicAction?.name ?: "",
                                it.basicAction?.label ?: "",
                                it.basicAction?.type ?: "",
                                it.switch?.state ?: "",
                                it.basicAction?.progress ?: "",
                                it.switch?.stateDescription,
                                it.basicAction?.icon ?: ""
                            )
                        )
                    } else {
                        setUnknownDeviceView(it.basicAction)
                    }
                }

                else -> {
                    // Devices with none of the handled classes get the fixed can't-control text.
                    setCantControlledUnknownDeviceView()
                }
            }
            setBatteryValue(it.battery)
            // Runs after every branch so the empty-state text reflects all renderers. A device
            // whose items were all "NULL" ends with the flag still true and shows the text.
            setDeviceEmptyStateText()
        }
    }

    private fun setSwitchView(switch: Item?) {
        itemView.switch_plug.gone()
        switch?.let {
            // A "NULL" state counts as no reading: the switch stays hidden and, with the flag
            // still true, the empty-state text appears.
            if (it.state == "NULL") {
                setDeviceEmptyStateText()
                return
            }
            itemView.switch_plug.visible()
            // The listener is detached while isChecked is set so that restoring the bound state
            // does not fire onSwitchChanged as if the user had toggled it. It is reattached right
            // after.
            removeSwitchListener()
            itemView.switch_plug.isChecked = it.state == BasicState.ON.value
            setSwitchListener()
            isShowDeviceEmptyState = false
        }
    }

    private fun setUnknownDeviceView(item: Item?) {
        itemView.layout_basic_command_unknown_device.gone()
        if (item == null) {
            return
        }
        // Same "NULL" handling as the switch: the button layout stays hidden and the empty-state
        // text is shown.
        if (item.state == "NULL") {
            setDeviceEmptyStateText()
            return
        }
        itemView.layout_basic_command_unknown_device.visible()
        itemView.text_unknown_device_value.text = item.itemState
        // The click captures this item but reads adapterPosition at click time, so the position
        // reflects any moves since binding.
        itemView.button_basic_command.setOnClickListener {
            listener.onBasicCommandButtonPressed(adapterPosition, item)
        }
        isShowDeviceEmptyState = false
    }

    private fun setItemSensorView(itemsFound: ItemsFound) {
        // The group is hidden only when temperature, motion and luminance are each null or "NULL".
        // One valid reading, say temperature "21", keeps the group and clears the empty flag,
        // while the other two rows hide themselves.
        if ((itemsFound.temperature == null || itemsFound.temperature?.state == "NULL") && (itemsFound.motion == null || itemsFound.motion?.state == "NULL") && (itemsFound.luminance == null || itemsFound.luminance?.state == "NULL")) {
            itemView.layout_item_sensor.gone()
            return
        }
        itemView.layout_item_sensor.visible()
        isShowDeviceEmptyState = false
        setTemperatureView(itemsFound.temperature)
        setMotionView(itemsFound.motion)
        setLuminanceView(itemsFound.luminance)
    }

    private fun setItemOtherSensorView(itemsFound: ItemsFound) {
        // Same rule for the second group, using humidity, motion alarm and ultraviolet.
        if ((itemsFound.humidity == null || itemsFound.humidity?.state == "NULL") && (itemsFound.motionAlarm == null || itemsFound.motionAlarm?.state == "NULL") && (itemsFound.ultraviolet == null || itemsFound.ultraviolet?.state == "NULL")) {
            itemView.layout_item_sensor_other.gone()
            return
        }
        itemView.layout_item_sensor_other.visible()
        isShowDeviceEmptyState = false
        setHumidityView(itemsFound.humidity)
        setMotionAlarmView(itemsFound.motionAlarm)
        setUltravioletView(itemsFound.ultraviolet)
    }

    private fun setTemperatureView(temperature: Item?) {
        itemView.layout_temperature.gone()
        temperature?.let {
            if (it.state == "NULL") {
                return
            }
            itemView.layout_temperature.visible()
            // The raw state is shown with a suffix, so state "21.5" reads "21.5°C".
            itemView.text_temperature_value.text = "${it.state}°C"
        }
    }

    private fun setMotionView(motion: Item?) {
        itemView.layout_motion.gone()
        motion?.let {
            if (it.state == "NULL") {
                return
            }
            // The parent group is made visible here too because the alarm branch calls this
            // without setItemSensorView, and resetAllView left the group hidden.
            itemView.layout_item_sensor.visible()
            itemView.layout_motion.visible()
            itemView.text_motion_value.text = it.itemState
            isShowDeviceEmptyState = false
            // Both the text colour and the icon tint are set in each branch, so a recycled row
            // never keeps the colour of a previous device. ON shows pale_red; anything else shows
            // emerald_green.
            if (it.state == MotionState.ON.value) {
                itemView.text_motion_value.setTextColor(
                    ContextCompat.getColor(
                        itemView.context, R.color.pale_red
                    )
                )
                ImageViewCompat.setImageTintList(
                    itemView.image_motion, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.context, R.color.pale_red)
                    )
                )
            } else {
                itemView.text_motion_value.setTextColor(
                    ContextCompat.getColor(
                        itemView.context, R.color.emerald_green
                    )
                )
                ImageViewCompat.setImageTintList(
                    itemView.image_motion, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.context, R.color.emerald_green)
                    )
                )
            }
        }
    }

    private fun setLuminanceView(luminance: Item?) {
        itemView.layout_luminance.gone()
        luminance?.let {
            if (it.state == "NULL") {
                return
            }
            itemView.layout_luminance.visible()
            // As with temperature, state "300" reads "300 lm".
            itemView.text_luminance_value.text = "${it.state} lm"
        }
    }

    private fun setHumidityView(humidity: Item?) {
        itemView.layout_humidity.gone()
        humidity?.let {
            if (it.state == "NULL") {
                return
            }
            itemView.layout_humidity.visible()
            // Humidity is shown as the raw state with no unit added.
            itemView.text_humidity_value.text = it.state
        }
    }

    private fun setMotionAlarmView(motionAlarm: Item?) {
        itemView.layout_motion_alarm.gone()
        motionAlarm?.let {
            if (it.state == "NULL") {
                return
            }
            // Reopens the second sensor group for the alarm branch, which does not go through
            // setItemSensorView.
            itemView.layout_item_sensor_other.visible()
            itemView.layout_motion_alarm.visible()
            itemView.text_motion_alarm_value.text = it.itemState
            isShowDeviceEmptyState = false
            if (it.state == MotionState.ON.value) {
                itemView.text_motion_alarm_value.setTextColor(
                    ContextCompat.getColor(
                        itemView.context, R.color.pale_red
                    )
                )
                ImageViewCompat.setImageTintList(
                    itemView.image_motion_alarm, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.context, R.color.pale_red)
                    )
                )
            } else {
                itemView.text_motion_alarm_value.setTextColor(
                    ContextCompat.getColor(
                        itemView.context, R.color.emerald_green
                    )
                )
                ImageViewCompat.setImageTintList(
                    itemView.image_motion_alarm, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.context, R.color.emerald_green)
                    )
                )
            }
        }
    }

    private fun setUltravioletView(ultraviolet: Item?) {
        itemView.layout_ultraviolet.gone()
        ultraviolet?.let {
            if (it.state == "NULL") {
                return
            }
            itemView.layout_ultraviolet.visible()
            itemView.text_ultraviolet_value.text = it.state
        }
    }

    private fun setAlarmBurglarView(alarmBurglar: Item?) {
        itemView.text_burglar_value.gone()
        alarmBurglar?.let {
            // Only the two DoorState values display. Any other state, "NULL" included, leaves the
            // text hidden and the empty flag untouched. ON is pale_red and OFF is emerald_green.
            if (it.state == DoorState.ON.value || it.state == DoorState.OFF.value) {
                itemView.text_burglar_value.visible()
                itemView.text_burglar_value.text = it.itemState
                itemView.text_burglar_value.setTextColor(
                    if (it.state == DoorState.ON.value) ContextCompat.getColor(itemView.context, R.color.pale_red)
                    else ContextCompat.getColor(itemView.context, R.color.emerald_green)
                )
                isShowDeviceEmptyState = false
            }
        }
    }

    private fun setSceneView(basicAction: Item?) {
        itemView.text_status_pressed_button.gone()
        basicAction?.let {
            if (it.state == "NULL") {
                return
            }
            itemView.text_status_pressed_button.visible()
            itemView.text_status_pressed_button.text = it.state
            isShowDeviceEmptyState = false
        }
    }

    private fun setExtenderView(extender: Item?) {
        extender?.let {
            if (it.state == "NULL") {
                return
            }
            isShowDeviceEmptyState = false
        }
    }

    private fun setDoorState(door: Item?) {
        itemView.text_door_status.gone()
        door?.let {
            // Same rule as the burglar text: a state other than the two DoorState values shows
            // nothing and leaves the empty flag as it was.
            if (it.state == DoorState.ON.value || it.state == DoorState.OFF.value) {
                itemView.text_door_status.visible()
                itemView.text_door_status.text = it.itemState
                itemView.text_door_status.setTextColor(
                    if (it.state == DoorState.ON.value) ContextCompat.getColor(itemView.context, R.color.pale_red)
                    else ContextCompat.getColor(itemView.context, R.color.emerald_green)
                )
                isShowDeviceEmptyState = false
            }
        }
    }

    private fun setCantControlledUnknownDeviceView() {
        // The flag is cleared so the empty-state text never appears together with this message.
        isShowDeviceEmptyState = false
        itemView.text_cant_controlled_unknown_device.visible()
    }

    private fun setDeviceEmptyStateText() {
        if (isShowDeviceEmptyState) {
            itemView.text_empty_state.visible()
        } else {
            itemView.text_empty_state.gone()
        }
    }

    // text_empty_state is hidden here too; setDeviceEmptyStateText sets it at the end of each bind
    // that has items.
    private fun resetAllView() {
        itemView.text_empty_state.gone()
        // Each group hidden here is shown again only by its renderer, so skipping one would let a
        // previous device's widgets stay on screen.
        itemView.layout_item_sensor.gone()
        itemView.layout_item_sensor_other.gone()
        itemView.text_door_status.gone()
        itemView.switch_plug.gone()
        itemView.layout_basic_command_unknown_device.gone()
        itemView.text_cant_controlled_unknown_device.gone()
        itemView.layout_multi_channel_all_switch.gone()
        itemView.text_burglar_value.gone()
        itemView.layout_temperature.gone()
        itemView.layout_motion.gone()
        itemView.layout_luminance.gone()
        itemView.layout_humidity.gone()
        itemView.layout_motion_alarm.gone()
        itemView.layout_ultraviolet.gone()

    }

    private fun setSwitchListener() {
        itemView.switch_plug.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // The fallback Device() covers a null device field, which is non-null once
                // bindData has run. The position is read when the toggle happens.
                listener.onSwitchChanged(device?.device ?: Device(), adapterPosition, isChecked)
            }
        })
    }

    private fun removeSwitchListener() {
        // Passing null detaches the change listener. setSwitchView pairs this with
        // setSwitchListener around the programmatic isChecked update.
        itemView.switch_plug.setOnCheckedChangeListener(null)
    }

}
