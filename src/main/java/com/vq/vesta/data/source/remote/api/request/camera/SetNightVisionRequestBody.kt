/*
 * Bundles a user name, access token, device id and SetNightVisionRequestDeviceParam into a
 * BaseRequestBypassBody, with UserType set to 29 unless the caller supplies one.
 */
package com.vq.vesta.data.source.remote.api.request.camera

import com.vq.vesta.data.source.remote.api.request.camera.base.BaseRequestBypassBody

class SetNightVisionRequestBody(
    override val UserName: String,
    override val AccessToken: String,
    override val DeviceId: String,
    override val DeviceParam: SetNightVisionRequestDeviceParam,
    override val UserType: Int = 29
) : BaseRequestBypassBody
