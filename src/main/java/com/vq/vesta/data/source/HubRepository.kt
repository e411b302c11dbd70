package com.vq.vesta.data.source

import com.vq.vesta.data.model.Hub
import com.vq.vesta.data.source.remote.api.VestaApi
import io.reactivex.Single

class HubRepository(private val api: VestaApi) {

    /** The user's hub; fails when the cloud has none. */
    val requireHub: Single<Hub>
        get() = api.getHub()
}
