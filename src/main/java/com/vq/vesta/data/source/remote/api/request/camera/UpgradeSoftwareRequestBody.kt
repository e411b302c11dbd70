/*
 * Bundles a user name, access token, device id and UpgradeSoftwareRequestDeviceParam into a
 * BaseRequestBypassBody, with UserType set to 29 unless the caller passes another value.
 */
package com.vq.vesta.data.source.remote.api.request.camera

import com.vq.vesta.data.source.remote.api.request.camera.base.BaseRequestBypassBody

class UpgradeSoftwareRequestBody(
    override val UserName: String,
    override val AccessToken: String,
    override val DeviceId: String,
    override val DeviceParam: UpgradeSoftwareRequestDeviceParam,
    override val UserType: Int = 29
) : BaseRequestBypassBody
