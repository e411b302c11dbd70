/*
 * JSON body of the diagnostics report about the phone.
 */
package com.vq.vesta.data.source.remote.api.request

data class DiagnosticsRequest(
    val firebaseId: String,
    val deviceModel: String,
    val osVersion: String,
    val screenResolution: String
)
