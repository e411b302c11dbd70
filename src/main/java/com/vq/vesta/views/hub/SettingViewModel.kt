/*
 * Backs a hub settings screen: it reads the current user's permissions, the auto-arming and
 * developer-mode flags, and runs hub commands, publishing results through LiveData for the view to
 * observe. Remote calls subscribe on the io scheduler and deliver on the main thread, and each
 * subscription is added to compositeDisposable from BaseViewModel. getHubDSK and resetDevices
 * first resolve the hub through requireHub and then use its hashSerialNumber. Both report Loading,
 * then Success or Fail, then Final.
 */
package com.vq.vesta.views.hub

import android.view.WindowManager

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.data.source.UserRepository
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SettingViewModel (private val appRepository: AppRepository,
    private val userRepository: UserRepository,
    private val hubRepository: HubRepository,
                        private val deviceRepository: DeviceRepository) : BaseViewModel() {


    val isAutoArmingEnable: MutableLiveData<Boolean> = MutableLiveData()
    val canManageHub : MutableLiveData<Boolean> = MutableLiveData()
    val canManageAutoArming : MutableLiveData<Boolean> = MutableLiveData()
    var firebaseId : String = ""
    val developerModeLiveData : MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Receives Loading, then Success carrying the DSK response's data.state or Fail with the
     * error, and always Final last.
     */
    val getHubDSKLiveData: MutableLiveData<ProcessState> = MutableLiveData()
    val resetDevicesLiveData: MutableLiveData<ProcessState> = MutableLiveData()

    fun getUser(){
        compositeDisposable.add(
            userRepository.currentUser
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The value is set directly because observeOn has already moved this
                        // callback to the main thread.
                        canManageHub.value = it.canManageHub()
                        // postValue defers the update to a later main-loop pass, so observers may
                        // see canManageHub change before canManageAutoArming.
                        canManageAutoArming.postValue(it.canManageAutoArming())
                    },
                    {
                        // On error both permission LiveData objects keep their previous values, or
                        // stay unset on the first call.
                        it.printStackTrace()
                    }
                )
        )
    }


    /**
     * Errors are dropped, so isAutoArmingEnable keeps its last value or stays unset.
     */
    fun getAutoArmingState(){
        compositeDisposable.add(
            hubRepository.isAutoArming().subscribe({ result ->
                isAutoArmingEnable.value = result
            }, {
            }))
    }

    fun enableAutoArming(){
        hubRepository.enableAutoArming()
    }

    fun disableAutoArming(){
        hubRepository.disableAutoArming()
    }

    fun checkDeveloperMode(){
        developerModeLiveData.value = appRepository.isDeveloperMode()
    }

    /**
     * Persists the flag first, then mirrors it into LiveData so observers update without another
     * checkDeveloperMode call.
     */
    fun enableDeveloperMode(){
        appRepository.setDeveloperMode(true)
        developerModeLiveData.value = true
    }

    fun disableDeveloperMode(){
        appRepository.setDeveloperMode(false)
        developerModeLiveData.value = false
    }

    fun getHubPlace():LatLng?{
        return hubRepository.getHubPlace()

    }

    fun sendDiagnosticDetails(windowManager: WindowManager){

        // Resolves the Firebase id first and passes it into sendDiagnostics with the device model,
        // OS version and screen resolution. The lambda parameter shadows the firebaseId field,
        // which this method does not write.
        compositeDisposable.add(userRepository.firebaseId.flatMap {
                    firebaseId: String ->
                run {
                    userRepository.sendDiagnostics(
                        firebaseId,
                        appRepository.getDeviceModel(),
                        appRepository.getOSVersion(),
                        appRepository.getScreenResolution(windowManager))
                }
            }
                .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                System.out.println()
            }
            .doFinally {
                System.out.println()
            }
            .subscribe({
                System.out.println()
            },{
                System.out.println()
            }))
    }


    /**
     * doFinally runs after either outcome, so a successful call emits Loading, Success, Final.
     * Observers should not read Final alone as success.
     */
    fun getHubDSK() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap {
                    // If requireHub fails, getHubDSK is never called and that error reaches Fail.
                    hubRepository.getHubDSK(it.hashSerialNumber) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { getHubDSKLiveData.value = ProcessState.Loading() }
                .doFinally { getHubDSKLiveData.value = ProcessState.Final() }
                .subscribe(
                    { getHubDSKLiveData.value = ProcessState.Success(it.data.state) }
                ) { getHubDSKLiveData.value = ProcessState.Fail(it) }
        )
    }

    fun resetDevices() {
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap {
                    // The same command string is sent both as the action argument and inside the
                    // request body.
                    deviceRepository.basicCommandAction(
                        it.hashSerialNumber,
                        "network_action_reset",
                        BasicCommandRequest("network_action_reset")
                    )
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { resetDevicesLiveData.value = ProcessState.Loading() }
                .doFinally { resetDevicesLiveData.value = ProcessState.Final() }
                .subscribe(
                    { resetDevicesLiveData.value = ProcessState.Success(true) }
                ) { resetDevicesLiveData.value = ProcessState.Fail(it) }
        )
    }
}
