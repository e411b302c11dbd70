/*
 * Reads the hub from the cloud and sends it arming, DSK and Wi-Fi requests. It also keeps the auto
 * arming flag and the hub's saved place in the app's shared preferences file. AutoArmingService
 * reads that place on each location update and arms the hub through this class.
 */
package com.vq.vesta.data.source

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.Hub
import com.vq.vesta.data.source.remote.api.VestaApi
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.data.source.remote.api.request.WifiRequest
import com.vq.vesta.data.source.remote.api.response.BaseResponse
import io.reactivex.Single

class HubRepository(private val api: VestaApi, context: Context) {

    /**
     * This is the same file as AppRepository's, kept under keys of its own.
     */
    private val preferences = context.getSharedPreferences(AppRepository.PREFERENCES, Context.MODE_PRIVATE)

    /** The user's hub; fails when the cloud has none. */
    val requireHub: Single<Hub>
        get() = api.getHub()

    /** Auto arming: the phone arms the hub when it leaves the hub's place. */
    fun isAutoArming(): Single<Boolean> = Single.just(preferences.getBoolean(KEY_AUTO_ARMING, false))

    fun enableAutoArming() = preferences.edit().putBoolean(KEY_AUTO_ARMING, true).apply()

    fun disableAutoArming() = preferences.edit().putBoolean(KEY_AUTO_ARMING, false).apply()

    /** Where the hub is, or null before the user saved a place. */
    fun getHubPlace(): LatLng? {
        // Only latitude is checked, because setHubPlace writes both keys in one edit and so
        // longitude is present whenever latitude is.
        if (!preferences.contains(KEY_LATITUDE)) return null
        return LatLng(
            preferences.getString(KEY_LATITUDE, null)!!.toDouble(),
            preferences.getString(KEY_LONGITUDE, null)!!.toDouble()
        )
    }

    fun setHubPlace(place: LatLng) = preferences.edit()
        .putString(KEY_LATITUDE, place.latitude.toString())
        .putString(KEY_LONGITUDE, place.longitude.toString())
        .apply()

    /** Success carries the DSK as the item's state. */
    fun getHubDSK(hashSerialNumber: String): Single<BaseResponse<Device.Item>> = api.getHubDSK(hashSerialNumber)

    /**
     * Sends ARMED to the hub_arming command, the same endpoint that device commands use.
     */
    fun armHub(hashSerialNumber: String) =
        api.basicCommandAction(hashSerialNumber, COMMAND_ARMING, BasicCommandRequest(ARMED))

    fun resetWifi(hashSerialNumber: String, ssid: String, password: String) =
        api.resetWifi(hashSerialNumber, WifiRequest(ssid, password))

    companion object {
        const val COMMAND_ARMING = "hub_arming"
        const val ARMED = "ARMED"
        private const val KEY_AUTO_ARMING = "auto_arming"
        private const val KEY_LATITUDE = "hub_latitude"
        private const val KEY_LONGITUDE = "hub_longitude"
    }
}
