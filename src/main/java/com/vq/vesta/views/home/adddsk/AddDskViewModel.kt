/*
 * Posts each DSK submission's progress to addDskProcess as ProcessState: Loading, then Success or
 * Fail, then Final.
 */
package com.vq.vesta.views.home.adddsk

import androidx.lifecycle.MutableLiveData
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.views.BaseViewModel
import com.vq.vesta.views.model.ProcessState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AddDskViewModel(
    private val hubRepository: HubRepository,
    private val deviceRepository: DeviceRepository
) : BaseViewModel() {

    val addDskProcess = MutableLiveData<ProcessState>()

    /** Sends the whole DSK of the device being included to the hub. */
    fun addDsk(dsk: String) {
        // requireHub supplies the serial hash the DSK call needs. doOnSubscribe runs on the
        // caller's thread, so addDsk must be called on the main thread for setValue. doFinally
        // follows the result, so Final comes last.
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub -> deviceRepository.addDsk(hub.hashSerialNumber, dsk) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { addDskProcess.value = ProcessState.Loading() }
                .doFinally { addDskProcess.value = ProcessState.Final() }
                .subscribe({ addDskProcess.value = ProcessState.Success(it) }, { addDskProcess.value = ProcessState.Fail(it) })
        )
    }
}
