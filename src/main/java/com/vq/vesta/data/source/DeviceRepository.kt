package com.vq.vesta.data.source

import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.remote.api.VestaApi
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.data.source.remote.api.response.BaseResponse
import io.reactivex.Single

class DeviceRepository(private val api: VestaApi) {

    /** How long the hub takes to hear a device's association groups after it asks for them. */
    val delayAfterTriggerGroupCountAssociationScreen: Long = 3000

    /** The hub's devices; without the hub's own controller unless [isExcludeController] is false. */
    fun getDevices(hubId: String, isExcludeController: Boolean = true): Single<List<Device>> =
        api.getDevices(hubId).map { devices ->
            if (isExcludeController) devices.filter { it.netId != Device.CONTROLLER_NET_ID } else devices
        }

    /** Learn mode: the hub's controller joins another network, or leaves the one it joined. */
    fun enableLearnMode(hashSerialNumber: String) = networkAction(hashSerialNumber, NETWORK_ACTION_LEARN_MODE)

    /** Scan: the hub includes the next device that asks, once its DSK is confirmed. */
    fun includeDevices(hashSerialNumber: String) = networkAction(hashSerialNumber, NETWORK_ACTION_INCLUDE)

    fun removeDevice(hashSerialNumber: String) = networkAction(hashSerialNumber, NETWORK_ACTION_EXCLUDE)

    /** Confirms the DSK of the device being included. */
    fun addDsk(hashSerialNumber: String, dsk: String) =
        basicCommandAction(hashSerialNumber, NETWORK_ACTION_DSK, BasicCommandRequest(dsk))

    private fun networkAction(hashSerialNumber: String, action: String) =
        basicCommandAction(hashSerialNumber, action, BasicCommandRequest(action))

    /** Every hub command: [commandType] is an item's name or a network action. */
    fun basicCommandAction(
        hashSerialNumber: String,
        commandType: String,
        basicCommandRequest: BasicCommandRequest
    ): Single<BaseResponse<Any>> = api.basicCommandAction(hashSerialNumber, commandType, basicCommandRequest)

    companion object {
        const val NETWORK_ACTION_LEARN_MODE = "network_action_learn_mode"
        const val NETWORK_ACTION_INCLUDE = "network_action_include"
        const val NETWORK_ACTION_EXCLUDE = "network_action_exclude"
        const val NETWORK_ACTION_DSK = "network_action_dsk"
    }
}
