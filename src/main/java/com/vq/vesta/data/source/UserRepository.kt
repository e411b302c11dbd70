package com.vq.vesta.data.source

import com.vq.vesta.data.model.User
import com.vq.vesta.data.source.remote.api.VestaApi
import io.reactivex.Single

class UserRepository(private val api: VestaApi) {

    val currentUser: Single<User>
        get() = api.getCurrentUser()
}
