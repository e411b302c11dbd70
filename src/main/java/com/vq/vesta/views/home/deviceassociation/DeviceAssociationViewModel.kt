/*
 * Removes an association between two devices by sending a command through the hub, then asks the
 * hub to report associations again and reloads the device list, publishing each stage as
 * ProcessState LiveData. Control runs removeDeviceAssociation, a timed delay, getDevices,
 * triggerDeviceAssociationGet, a second delay, then callGetDevices. Each Rx chain fetches the hub
 * first, does its work on the io scheduler, and delivers results on the main thread. Each
 * subscription is added to compositeDisposable from BaseViewModel.
 */
package com.vq.vesta.views.home.deviceassociation

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeviceAssociationViewModel(
    private val hubRepository: HubRepository,
    internal val deviceRepository: DeviceRepository
) : BaseViewModel() {
    /**
     * Receives Loading on subscribe, then Success(true) or Fail, then Final.
     */
    val removeDeviceAssociationProcess = MutableLiveData<ProcessState>()
    /**
     * Two chains share this state: triggerDeviceAssociationGet sets Loading, and callGetDevices
     * sets Success, Fail and Final. If the GET trigger fails, it gets Fail but no Final.
     */
    val getDevicesLiveData = MutableLiveData<ProcessState>()

    /**
     *  Remove Device Association:
     *  1) Remove association on group with selected endpoint.
     */
    fun removeDeviceAssociation(
        device: Device, joiningDevice: Device,
        groupId: Int,
    ) {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    (device.items ?: listOf()).run {
                        // The command type comes from the association item among the device's
                        // items; a missing item yields an empty command type.
                        val deviceAssociationItem = Device.ItemsFound(this).deviceAssociationItem
                        // The endpoint "255" is sent when the source device supports multi-channel
                        // association and the joining device does not. Otherwise the joining
                        // device's endpoint is sent, or an empty string when it has none.
                        val endPointIdToRemove =
                            if (device.containsMultiChannelAssociation && !joiningDevice.containsMultiChannelAssociation) {
                                "255"
                            } else {
                                joiningDevice.endpointId?.toString() ?: ""
                            }
                        // For example, nodeDesc "5", endpoint 1, group 2, joining nodeDesc "7" and
                        // endpoint "0" give "5_1_1_2_7_0".
                        val commandValue =
                            "${device.nodeDesc}_${device.endpointId}_1_${groupId}_${joiningDevice.nodeDesc}_${endPointIdToRemove}"
                        val commandRequest = BasicCommandRequest(value = commandValue)
                        deviceRepository
                            .basicCommandAction(
                                hashSerialNumber = hub.hashSerialNumber,
                                commandType = deviceAssociationItem?.name
                                    ?: "",
                                basicCommandRequest = commandRequest
                            )
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { removeDeviceAssociationProcess.value = ProcessState.Loading() }
                .doFinally { removeDeviceAssociationProcess.value = ProcessState.Final() }
                .subscribe({
                    // Handler() binds to the current thread's looper, which is the main thread
                    // because of observeOn. The device list is refreshed only after the fragment's
                    // delay.
                    Handler().postDelayed({
                        getDevices(device)
                    }, DeviceAssociationFragment.DELAY_TO_CALL_ASSOCIATION_TRIGGER)
                    // Success is published at once, before the delayed refresh has run.
                    removeDeviceAssociationProcess.value = ProcessState.Success(true)
                }, {
                    it.printStackTrace()
                    removeDeviceAssociationProcess.value = ProcessState.Fail(it)
                })
        )
    }


    /**
     * Sends "<nodeDesc>_<endpointId>_GET", with null parts as empty strings (for example
     * "5_1_GET"), so the hub reports the device's associations again.
     */
    private fun triggerDeviceAssociationGet(device: Device) {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    val deviceAssociationItem =
                        Device.ItemsFound(device.items ?: listOf()).deviceAssociationItem
                    deviceRepository.basicCommandAction(
                        hashSerialNumber = hub.hashSerialNumber,
                        commandType = deviceAssociationItem?.name
                            ?: "",
                        basicCommandRequest = BasicCommandRequest(value = "${device.nodeDesc ?: ""}_${device.endpointId ?: ""}_GET")
                    )
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { getDevicesLiveData.value = ProcessState.Loading() }
                .doFinally { }
                .subscribe({
                    // getDevicesLiveData stays Loading through this delay, because this chain's
                    // doFinally sets nothing.
                    Handler().postDelayed({
                        callGetDevices()
                    }, deviceRepository.delayAfterTriggerGroupCountAssociationScreen)
                }, {
                    getDevicesLiveData.value = ProcessState.Fail(it)
                })
        )
    }

    /**
     * Sends the association GET command for the device, then reloads the device list.
     */
    fun getDevices(device: Device?) {
        // A null device is replaced by a default Device() so the GET and reload chain still runs.
        triggerDeviceAssociationGet(device ?: Device())
    }

    /**
     * Refresh device object.
     */
    internal fun callGetDevices() {
        // isExcludeController = false keeps the controller in the reloaded list.
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    deviceRepository.getDevices(hubId = hub.hashSerialNumber, isExcludeController = false)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doFinally { getDevicesLiveData.value = ProcessState.Final() }
                .subscribe({
                    getDevicesLiveData.value = ProcessState.Success(it)
                }, {
                    getDevicesLiveData.value = ProcessState.Fail(it)
                })
        )
    }
}
