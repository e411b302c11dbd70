package com.vq.vesta.data.source

import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.remote.api.VestaApi
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.data.source.remote.api.response.BaseResponse
import io.reactivex.Single

class DeviceRepository(private val api: VestaApi) {

    /** How long the hub takes to hear a device's association groups after it asks for them. */
    val delayAfterTriggerGroupCountAssociationScreen: Long = 3000

    /** The hub's devices, without the hub's own controller. */
    fun getDevices(hubId: String): Single<List<Device>> =
        api.getDevices(hubId).map { devices -> devices.filter { it.netId != Device.CONTROLLER_NET_ID } }

    /** Every hub command: [commandType] is an item's name or a network action. */
    fun basicCommandAction(
        hashSerialNumber: String,
        commandType: String,
        basicCommandRequest: BasicCommandRequest
    ): Single<BaseResponse<Any>> = api.basicCommandAction(hashSerialNumber, commandType, basicCommandRequest)
}
