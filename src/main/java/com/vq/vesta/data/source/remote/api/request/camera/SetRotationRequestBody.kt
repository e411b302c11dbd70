/*
 * Bundles a user name, access token, device id and SetRotationRequestDeviceParam into a
 * BaseRequestBypassBody, with UserType set to 29 unless the caller overrides it.
 */
package com.vq.vesta.data.source.remote.api.request.camera

import com.vq.vesta.data.source.remote.api.request.camera.base.BaseRequestBypassBody

class SetRotationRequestBody(
    override val UserName: String,
    override val AccessToken: String,
    override val DeviceId: String,
    override val DeviceParam: SetRotationRequestDeviceParam,
    override val UserType: Int = 29
) : BaseRequestBypassBody
