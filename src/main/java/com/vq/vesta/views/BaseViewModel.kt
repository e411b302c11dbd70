/*
 * Gives each subclass one CompositeDisposable that onCleared empties, so subscriptions end with
 * the view model.
 */
package com.vq.vesta.views

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

abstract class BaseViewModel : ViewModel() {

    val compositeDisposable = CompositeDisposable()

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }
}
