/*
 * ViewModel for a learn-mode screen. Each action first resolves the required hub, then calls the
 * device repository with the hub's hashSerialNumber on an IO thread. It reports progress on that
 * action's own LiveData on the main thread: Loading, then Success or Fail, then Final.
 * checkHasDevices also stores whether the device list holds a learn-mode controller, which
 * isLearnMode returns afterwards. DSK responses arrive over MQTT on the "scan/<hashSerialNumber>"
 * topic through one shared listener, registered by subscribeToDSK and removed by unSubscribe.
 * Every chain goes into compositeDisposable.
 */
package com.vq.vesta.views.learnmode

import androidx.lifecycle.MutableLiveData

import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.mqtt.MqttData
import com.vq.vesta.mqtt.MqttManager
import com.vq.vesta.mqtt.response.DSKResponse
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class LearnModeViewModel(
    private val deviceRepository: DeviceRepository,
    private val hubRepository: HubRepository,
    private val mqttManager: MqttManager
) : BaseViewModel() {

    private var isDestroyed = false

    /**
     * Written only by a successful checkHasDevices; it stays false before that call completes or
     * when it fails.
     */
    private var isLearnModeController = false

    var checkHasDevicesLiveData: MutableLiveData<ProcessState> = MutableLiveData()
    var enableLearnModeLiveData: MutableLiveData<ProcessState> = MutableLiveData()
    val scanDevicesLiveData: MutableLiveData<ProcessState> = MutableLiveData()
    val removeDevicesLiveData: MutableLiveData<ProcessState> = MutableLiveData()
    val dskProcess: MutableLiveData<ProcessState> = MutableLiveData()

    fun checkHasDevices() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    deviceRepository.getDevices(hub.hashSerialNumber, false)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // doOnSubscribe sits below subscribeOn, so it runs on the thread that calls
                    // checkHasDevices. Because setValue is used, callers must be on the main
                    // thread.
                    checkHasDevicesLiveData.value = ProcessState.Loading()
                }
                .doFinally {
                    // doFinally runs after the success or error handler, so Final is posted after
                    // the result, not before it.
                    checkHasDevicesLiveData.value = ProcessState.Final()
                }
                .subscribe({ list ->
                    isLearnModeController = Device.isLearnModeController(list)
                    // True only when the list has a master controller and no learn-mode
                    // controller. For example, a master controller plus a learn-mode controller
                    // gives true and not false, which is false.
                    val result = Device.isMasterController(list).and(!isLearnModeController)
                    checkHasDevicesLiveData.value = ProcessState.Success(result)
                }, { error ->
                    error.printStackTrace()
                    checkHasDevicesLiveData.value = ProcessState.Fail(error)
                })
        )
    }

    /**
     * Loading, Success or Fail, and Final are posted to enableLearnModeLiveData in the same order
     * as in checkHasDevices().
     */
    fun enableLearnMode() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    deviceRepository.enableLearnMode(hub.hashSerialNumber)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    enableLearnModeLiveData.value = ProcessState.Loading()
                }
                .doFinally {
                    enableLearnModeLiveData.value = ProcessState.Final()
                }
                .subscribe({ result ->
                    enableLearnModeLiveData.value = ProcessState.Success(result)
                }, { error ->
                    error.printStackTrace()
                    enableLearnModeLiveData.value = ProcessState.Fail(error)
                })
        )
    }

    /**
     * Same pattern as checkHasDevices, but calls includeDevices and posts the repository response
     * unchanged.
     */
    fun scanDevices() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    deviceRepository.includeDevices(hub.hashSerialNumber)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    scanDevicesLiveData.value = ProcessState.Loading()
                }
                .doFinally {
                    scanDevicesLiveData.value = ProcessState.Final()
                }
                .subscribe({ response ->
                    scanDevicesLiveData.value = ProcessState.Success(response)
                }, { error ->
                    error.printStackTrace()
                    scanDevicesLiveData.value = ProcessState.Fail(error)
                })
        )
    }

    /**
     * Same pattern again, with removeDevice on the hub's hashSerialNumber.
     */
    fun removeDevices() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub ->
                    deviceRepository.removeDevice(hub.hashSerialNumber)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    removeDevicesLiveData.value = ProcessState.Loading()
                }
                .doFinally {
                    removeDevicesLiveData.value = ProcessState.Final()
                }
                .subscribe({ response ->
                    removeDevicesLiveData.value = ProcessState.Success(response)
                }, { error ->
                    error.printStackTrace()
                    removeDevicesLiveData.value = ProcessState.Fail(error)
                })
        )
    }

    /**
     * Kept as one instance so unSubscribe can pass the same object that subscribeToDSK registered.
     * Each MQTT message is converted to DSKResponse and posted as Success. dskProcess never
     * receives Loading, Fail or Final.
     */
    private var dskListener: Consumer<MqttData> = Consumer<MqttData> {
        val response = it.convert(DSKResponse::class.java)
        dskProcess.value = ProcessState.Success(response)
    }

    fun subscribeToDSK() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMapCompletable {
                    // This topic string must match the one built in unSubscribe, or the listener
                    // is never removed.
                    val topic = "scan/${it.hashSerialNumber}"

                    mqttManager.subscribe(topic,dskListener)
                }.subscribe({
                },{
                    // Subscribe errors are only printed; no state reaches dskProcess, so observers
                    // see nothing.
                    it.printStackTrace()
                })
        )
    }

    /**
     * Resolves the hub again to rebuild the topic, then detaches dskListener from it.
     */
    fun unSubscribe() {
        isDestroyed = true

        compositeDisposable.add(
            hubRepository.requireHub
                .flatMapCompletable {
                    val topic = "scan/${it.hashSerialNumber}"

                    mqttManager.unsubscribe(topic, dskListener)
                }.subscribe({

                },{
                    it.printStackTrace()
                })
        )
    }

    /**
     * Reflects the last successful checkHasDevices result; before that it returns false.
     */
    fun isLearnMode(): Boolean {
        return isLearnModeController
    }

    companion object {
        const val TAG = "LearnModeViewModel"
    }
}
