package com.vq.vesta.data.model

import android.content.Context
import android.os.Parcelable
import com.vq.vesta.R
import kotlinx.android.parcel.Parcelize

/**
 * A node of the hub's Z-Wave network, as the hub reports it. The hub's own controller is the
 * device whose [netId] is [CONTROLLER_NET_ID].
 */
@Parcelize
data class Device(
    val uid: String? = null,
    val name: String? = null,
    val label: String? = null,
    val netId: String? = null,
    val nodeId: Int? = null,
    val nodeDesc: Int? = null,
    val endpointId: Int? = null,
    val status: Int = 0,
    var commandClasses: List<String>? = null,
    val items: List<Item>? = null,
    val associations: List<Association>? = null,
    val supportedAssociationGroupCount: Int? = null
) : Parcelable {

    val containsMultiChannelAssociation: Boolean
        get() = commandClasses?.contains(CommandClasses.COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION.value) == true

    fun isFailedNode() = status != 0

    /** The device of [devices] at node [nodeId]. */
    fun getDevice(devices: List<Device>?, nodeId: Int?): Device? = devices?.firstOrNull { it.nodeId == nodeId }

    /** The name of the device of [devices] at node [nodeId], or null when the list lacks it. */
    fun getNodeName(devices: List<Device>?, nodeId: Int?): String? =
        getDevice(devices, nodeId)?.let { it.label ?: it.name ?: it.netId }

    /** Spinners show a device by its label. */
    override fun toString() = label ?: name ?: netId ?: ""

    enum class CommandClasses(val value: String) {
        COMMAND_CLASS_BASIC("COMMAND_CLASS_BASIC"),
        COMMAND_CLASS_SWITCH_BINARY("COMMAND_CLASS_SWITCH_BINARY"),
        COMMAND_CLASS_SENSOR_BINARY("COMMAND_CLASS_SENSOR_BINARY"),
        COMMAND_CLASS_SENSOR_MULTILEVEL("COMMAND_CLASS_SENSOR_MULTILEVEL"),
        COMMAND_CLASS_ALARM("COMMAND_CLASS_ALARM"),
        COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION("COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION")
    }

    @Parcelize
    data class Association(val groupId: Int? = null, val nodeIds: List<Int>? = null) : Parcelable

    /** One reading or command of a device. A [state] of "NULL" means the hub has no reading. */
    @Parcelize
    data class Item(
        val name: String? = null,
        val label: String? = null,
        val type: String? = null,
        val state: String? = null,
        val progress: String? = null,
        val stateDescription: String? = null,
        val icon: String? = null
    ) : Parcelable {

        /** The state as it is shown: the hub's description of it where it gives one. */
        val itemState: String?
            get() = stateDescription ?: state

        /** The state as it is shown, or "No data" when the hub has no reading. */
        fun getItemStateNoData(context: Context): String =
            if (state.isNullOrEmpty() || state == "NULL") context.getString(R.string.no_data) else itemState ?: ""

        enum class BasicState(val value: String) { ON("ON"), OFF("OFF") }
        enum class DoorState(val value: String) { ON("ON"), OFF("OFF") }
        enum class MotionState(val value: String) { ON("ON"), OFF("OFF") }
    }

    /** Finds each kind of item of a device by its type. */
    class ItemsFound(items: List<Item>) {
        private val byType = items.associateBy { it.type }

        val switch = byType[TYPE_SWITCH]
        val basicAction = byType[TYPE_BASIC]
        val door = byType[TYPE_DOOR]
        val alarmBurglar = byType[TYPE_ALARM_BURGLAR]
        val motion = byType[TYPE_MOTION]
        val motionAlarm = byType[TYPE_MOTION_ALARM]
        val temperature = byType[TYPE_TEMPERATURE]
        val luminance = byType[TYPE_LUMINANCE]
        val humidity = byType[TYPE_HUMIDITY]
        val ultraviolet = byType[TYPE_ULTRAVIOLET]
        val battery = byType[TYPE_BATTERY]
        val deviceAssociationItem = byType[TYPE_ASSOCIATION]
        val deviceConfigurationItem = byType[TYPE_CONFIGURATION]
    }

    companion object {
        const val CONTROLLER_NET_ID = "Controller"
        const val TYPE_SWITCH = "switch"
        const val TYPE_BASIC = "basic"
        const val TYPE_DOOR = "door"
        const val TYPE_ALARM_BURGLAR = "alarm_burglar"
        const val TYPE_MOTION = "motion"
        const val TYPE_MOTION_ALARM = "motion_alarm"
        const val TYPE_TEMPERATURE = "temperature"
        const val TYPE_LUMINANCE = "luminance"
        const val TYPE_HUMIDITY = "humidity"
        const val TYPE_ULTRAVIOLET = "ultraviolet"
        const val TYPE_BATTERY = "battery"
        const val TYPE_ASSOCIATION = "association"
        const val TYPE_CONFIGURATION = "configuration"

        private fun controller(devices: List<Device>) = devices.firstOrNull { it.netId == CONTROLLER_NET_ID }

        /** The hub's controller runs its own network (node 1) and other devices are in it. */
        fun isMasterController(devices: List<Device>) =
            controller(devices)?.nodeId == 1 && devices.any { it.netId != CONTROLLER_NET_ID }

        /** The hub's controller joined another network, where it is not node 1. */
        fun isLearnModeController(devices: List<Device>) = controller(devices).let { it != null && it.nodeId != 1 }

        /** The same device as [device] in a newer list, or [device] when the list lacks it. */
        fun getCurrentDevice(devices: List<Device>?, device: Device?): Device? =
            devices?.firstOrNull { it.uid == device?.uid } ?: device
    }
}
