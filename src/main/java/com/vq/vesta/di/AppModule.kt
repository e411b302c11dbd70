/*
 * Declares the Koin graph: one shared instance each for the event bus, navigator, repositories,
 * API and MQTT manager, plus a viewModel entry for each screen. Koin resolves each get() by type,
 * so adding a ViewModel dependency means adding a get() to its line.
 */
package com.vq.vesta.di

import com.google.gson.JsonParser
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.data.source.DeviceRepository
import com.vq.vesta.data.source.HubRepository
import com.vq.vesta.data.source.UserRepository
import com.vq.vesta.data.source.local.DeviceLocalDataSource
import com.vq.vesta.data.source.remote.api.VestaApi
import com.vq.vesta.mqtt.MqttManager
import com.vq.vesta.views.Navigator
import com.vq.vesta.views.home.adddsk.AddDskViewModel
import com.vq.vesta.views.home.adddeviceassociation.AddAssociationDeviceViewModel
import com.vq.vesta.views.home.dashboard.DashboardViewModel
import com.vq.vesta.views.home.deviceassociation.DeviceAssociationViewModel
import com.vq.vesta.views.home.devicesettings.DeviceSettingsViewModel
import com.vq.vesta.views.hub.SettingViewModel
import com.vq.vesta.views.learnmode.LearnModeViewModel
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

val appModule = module {
    single { EventBus.builder().build() }
    single { Navigator() }
    single { AppRepository(androidContext()) }
    single {
        // An error answer becomes an IOException carrying the server's message, which screens show.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            if (!response.isSuccessful) {
                val body = response.body()?.string().orEmpty()
                // The body can be read only once, and it is read here. The message comes from the
                // JSON object's message field; otherwise it is for example "HTTP 500" when the
                // body is empty, is not JSON, or has no such string.
                val message = runCatching { JsonParser.parseString(body).asJsonObject.get("message").asString }
                    .getOrDefault("HTTP ${response.code()}")
                // Thrown inside the interceptor, it makes Retrofit fail the Single, and
                // BaseFragment.showSnackBarError then shows its message.
                throw IOException(message)
            }
            response
        }.build()
        // serverUrl is read once, when this single is first built, so a changed server setting
        // takes effect only in a new process.
        Retrofit.Builder()
            .baseUrl(get<AppRepository>().serverUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            // asynchronous calls: some requests are subscribed to on the main thread
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(VestaApi::class.java)
    }
    single { DeviceRepository(get()) }
    single { DeviceLocalDataSource() }
    // The broker address works the same way: the manager keeps the URL it was built with.
    single { MqttManager(get<AppRepository>().mqttUrl) }
    single { HubRepository(get(), androidContext()) }
    single { UserRepository(get(), androidContext()) }
    viewModel { DashboardViewModel(get(), get(), get()) }
    viewModel { DeviceAssociationViewModel(get(), get()) }
    viewModel { AddAssociationDeviceViewModel(get(), get()) }
    viewModel { DeviceSettingsViewModel(get(), get()) }
    viewModel { LearnModeViewModel(get(), get(), get()) }
    viewModel { AddDskViewModel(get(), get()) }
    viewModel { SettingViewModel(get(), get(), get(), get()) }
}
