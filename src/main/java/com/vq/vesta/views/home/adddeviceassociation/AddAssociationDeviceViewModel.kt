/*
 * Sends hub commands that add an association between two device endpoints for a group, then
 * refreshes device data. Each call first resolves the hub through requireHub and passes its hashed
 * serial number to deviceRepository.basicCommandAction. Work runs on the io scheduler and results
 * arrive on the main thread. addAssociationDevice reports Loading, then Success or Fail, then
 * Final through addDeviceAssociationProcess, and after a delay calls getDevices. getDevices sends
 * a GET command for the device and, after a second delay, reloads all devices. Every subscription
 * is added to compositeDisposable.
 */
package com.vq.vesta.views.home.adddeviceassociation

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.Device.ItemsFound
import com.vq.vesta.data.model.Hub
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AddAssociationDeviceViewModel(
    private val hubRepository: HubRepository,
    private val deviceRepository: DeviceRepository
) :
    BaseViewModel() {

    var addDeviceAssociationProcess = MutableLiveData<ProcessState>()

    /**
     * Both stay -1 until an association command succeeds; they then hold the group id and the
     * source device's node, with -1 kept when nodeDesc is null.
     */
    var addedGroupId = -1
    var addedNodeId = -1

    fun addAssociationDevice(device: Device, groupId: Int, joiningDevice: Device) {
        val disposable = hubRepository.requireHub
            .flatMap { t: Hub ->
                (device.items ?: listOf()).let {
                    // The command name comes from the device's association item; with no such
                    // item, or null items, an empty name is sent.
                    val deviceFound = ItemsFound(it).deviceAssociationItem
                    deviceRepository.basicCommandAction(
                        t.hashSerialNumber, deviceFound?.name ?: "",
                        BasicCommandRequest(
                            "${device.nodeDesc}_${device.endpointId}_0_${groupId}_${joiningDevice.nodeDesc}_${joiningDevice.endpointId}"
                        )
                    )
                }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                addDeviceAssociationProcess.value = ProcessState.Loading()
            }
            .doFinally {
                // doFinally runs after both success and failure, so the device refresh is
                // scheduled either way.
                addDeviceAssociationProcess.value = ProcessState.Final()
                // This runs on the main thread because it comes after observeOn, so the
                // no-argument Handler binds to the main looper.
                Handler().postDelayed({
                    getDevices(device)
                }, AddAssociationDeviceFragment.DELAY_GET_DEVICES_AFTER_TRIGGER_ASSOCIATION)
            }
            .subscribe({
                addDeviceAssociationProcess.value = ProcessState.Success(it)
                addedGroupId = groupId
                addedNodeId = device.nodeDesc ?: -1
            }, {
                it.printStackTrace()
                addDeviceAssociationProcess.value = ProcessState.Fail(it)
            })
        compositeDisposable.add(disposable)
    }

    private fun triggerDeviceAssociationGet(device: Device) {
        val disposable = hubRepository.requireHub
            .flatMap { t: Hub ->
                val deviceAssociationItem = ItemsFound(device.items ?: listOf()).deviceAssociationItem
                deviceRepository.basicCommandAction(
                    t.hashSerialNumber, deviceAssociationItem?.name ?: "",
                    BasicCommandRequest(
                        "${device.nodeDesc ?: ""}_${device.endpointId ?: ""}_GET"
                    )
                )
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The device list is fetched only after the repository's delay; a failed GET is
                // logged and triggers no reload.
                Handler().postDelayed({
                    callGetDevices()
                }, deviceRepository.delayAfterTriggerGroupCountAssociationScreen)
            }, {
                it.printStackTrace()
            })
        compositeDisposable.add(disposable)
    }

    fun getDevices(device: Device?) {
        // A null device is replaced by a default Device, so the GET command is still sent.
        triggerDeviceAssociationGet(device ?: Device())
    }

    private fun callGetDevices() {
        val disposable = hubRepository.requireHub
            .flatMap { t -> deviceRepository.getDevices(t.hashSerialNumber) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { it.printStackTrace() })
        compositeDisposable.add(disposable)
    }
}
