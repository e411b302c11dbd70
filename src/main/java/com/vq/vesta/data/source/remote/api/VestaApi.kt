/*
 * Retrofit interface: each method is one HTTP call relative to the base URL set in AppModule, and
 * hubs are addressed by their hashed serial number in the path. Each call returns a Single that
 * emits once. An error response fails it with the IOException that AppModule's interceptor throws.
 */
package com.vq.vesta.data.source.remote.api

import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.Hub
import com.vq.vesta.data.model.User
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.data.source.remote.api.request.DiagnosticsRequest
import com.vq.vesta.data.source.remote.api.request.WifiRequest
import com.vq.vesta.data.source.remote.api.response.BaseResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The hub's cloud API. Its address is a setting: [com.vq.vesta.data.source.AppRepository.serverUrl]. */
interface VestaApi {

    @GET("hub")
    fun getHub(): Single<Hub>

    @GET("users/me")
    fun getCurrentUser(): Single<User>

    @GET("hubs/{hashSerialNumber}/dsk")
    fun getHubDSK(@Path("hashSerialNumber") hashSerialNumber: String): Single<BaseResponse<Device.Item>>

    @POST("hubs/{hashSerialNumber}/wifi")
    fun resetWifi(
        @Path("hashSerialNumber") hashSerialNumber: String,
        @Body wifiRequest: WifiRequest
    ): Single<BaseResponse<Any>>

    @POST("users/me/diagnostics")
    fun sendDiagnostics(@Body diagnosticsRequest: DiagnosticsRequest): Single<BaseResponse<Any>>

    /**
     * Lists every node, the controller included; DeviceRepository filters the controller out.
     */
    @GET("hubs/{hashSerialNumber}/devices")
    fun getDevices(@Path("hashSerialNumber") hashSerialNumber: String): Single<List<Device>>

    /**
     * One endpoint serves every command: commandType picks the action and the body carries its
     * value, for example hub_arming with ARMED.
     */
    @POST("hubs/{hashSerialNumber}/commands/{commandType}")
    fun basicCommandAction(
        @Path("hashSerialNumber") hashSerialNumber: String,
        @Path("commandType") commandType: String,
        @Body basicCommandRequest: BasicCommandRequest
    ): Single<BaseResponse<Any>>
}
