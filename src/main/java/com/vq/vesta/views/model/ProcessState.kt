package com.vq.vesta.views.model

/** The steps of a request as screens observe them: Loading, then Success or Fail, then Final. */
abstract class ProcessState {
    class Loading : ProcessState()
    class Success(val data: Any?) : ProcessState()
    class Fail(val error: Throwable) : ProcessState()
    class Final : ProcessState()
}
