/*
 * Loads the hub's devices together with the user's manage right and sends on/off commands, all
 * through one devicesLiveData. Each command request is followed by a fresh device load, so every
 * outcome reaches the screen as a new DashboardData.
 */
package com.vq.vesta.views.home.dashboard

import androidx.lifecycle.MutableLiveData
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.data.source.UserRepository
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DashboardViewModel(
    private val hubRepository: HubRepository,
    private val deviceRepository: DeviceRepository,
    private val userRepository: UserRepository
) : BaseViewModel() {

    /** Success carries a [DashboardData]. */
    val devicesLiveData = MutableLiveData<ProcessState>()

    /**
     * canManage comes from the current user's canManageHub.
     */
    class DashboardData(val devices: List<Device>, val canManage: Boolean)

    fun getDevices() {
        load(hubRepository.requireHub.flatMap { hub -> loadDevices(hub.hashSerialNumber) })
    }

    fun switchDevice(device: Device, isChecked: Boolean) {
        // A device without a switch item returns here with no request.
        val switch = Device.ItemsFound(device.items ?: listOf()).switch ?: return
        val state = if (isChecked) Device.Item.BasicState.ON else Device.Item.BasicState.OFF
        // A null item name becomes an empty command type.
        sendCommand(switch.name ?: "", state.value)
    }

    /** The basic-command button toggles the device between on and off. */
    fun sendBasicCommand(item: Device.Item) {
        // Any state other than ON, null included, turns into ON.
        val state = if (item.state == Device.Item.BasicState.ON.value) Device.Item.BasicState.OFF
        else Device.Item.BasicState.ON
        sendCommand(item.name ?: "", state.value)
    }

    private fun sendCommand(commandType: String, value: String) {
        // The command and the reload share one load, so the screen shows loading and then the
        // updated list, or the failure of either step.
        load(hubRepository.requireHub.flatMap { hub ->
            deviceRepository.basicCommandAction(hub.hashSerialNumber, commandType, BasicCommandRequest(value))
                .flatMap { loadDevices(hub.hashSerialNumber) }
        })
    }

    /**
     * Devices come first, then the current user; a failure in either fails the whole Single.
     */
    private fun loadDevices(hashSerialNumber: String): Single<DashboardData> =
        deviceRepository.getDevices(hashSerialNumber).flatMap { devices ->
            userRepository.currentUser.map { user -> DashboardData(devices, user.canManageHub()) }
        }

    /**
     * Earlier requests are not cancelled, so overlapping loads each post their own Loading, result
     * and Final.
     */
    private fun load(request: Single<DashboardData>) {
        compositeDisposable.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { devicesLiveData.value = ProcessState.Loading() }
                .doFinally { devicesLiveData.value = ProcessState.Final() }
                .subscribe({ devicesLiveData.value = ProcessState.Success(it) }, {
                    devicesLiveData.value = ProcessState.Fail(it)
                })
        )
    }
}
