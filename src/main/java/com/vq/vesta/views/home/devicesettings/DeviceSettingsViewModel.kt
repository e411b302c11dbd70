package com.vq.vesta.views.home.devicesettings

import androidx.lifecycle.MutableLiveData
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeviceSettingsViewModel(
    private val hubRepository: HubRepository,
    private val deviceRepository: DeviceRepository
) : BaseViewModel() {

    val updateDeviceConfigurationsLiveData = MutableLiveData<ProcessState>()

    /** Success carries the device as the hub now reports it. */
    val getDevicesLiveData = MutableLiveData<ProcessState>()

    /**
     * Judges "node_endpoint_number_size_value_flag": every field an integer, the parameter number
     * 1 to 255, and for a set (flag 1) a size of 1, 2 or 4 bytes with a value that fits a signed
     * integer of that size. A get (flag 0) carries a zero-filled size and value.
     */
    fun validateConfigurationRequest(request: BasicCommandRequest): Boolean {
        val fields = request.value.split('_').map { it.toLongOrNull() ?: return false }
        if (fields.size != 6 || fields[2] !in 1..255) return false
        val size = fields[3]
        val value = fields[4]
        return when (fields[5]) {
            0L -> true
            1L -> size in listOf(1L, 2L, 4L) && value in -(1L shl (8 * size - 1).toInt()) until (1L shl (8 * size - 1).toInt())
            else -> false
        }
    }

    /** Sends the configuration command on the device's configuration item. */
    fun updateDeviceSettings(device: Device, request: BasicCommandRequest) {
        val commandType = Device.ItemsFound(device.items ?: listOf()).deviceConfigurationItem?.name ?: ""
        load(updateDeviceConfigurationsLiveData, hubRepository.requireHub.flatMap { hub ->
            deviceRepository.basicCommandAction(hub.hashSerialNumber, commandType, request)
        })
    }

    fun getDevices(device: Device) {
        load(getDevicesLiveData, hubRepository.requireHub.flatMap { hub ->
            deviceRepository.getDevices(hub.hashSerialNumber).map { Device.getCurrentDevice(it, device) ?: device }
        })
    }

    private fun load(liveData: MutableLiveData<ProcessState>, request: Single<out Any>) {
        compositeDisposable.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { liveData.value = ProcessState.Loading() }
                .doFinally { liveData.value = ProcessState.Final() }
                .subscribe({ liveData.value = ProcessState.Success(it) }, { liveData.value = ProcessState.Fail(it) })
        )
    }
}
