/*
 * JSON body carrying the Wi-Fi name and password for the hub.
 */
package com.vq.vesta.data.source.remote.api.request

data class WifiRequest(val ssid: String, val password: String)
