/*
 * Keeps the app's settings in a private preferences file and reports facts about the phone for
 * diagnostics. Until a value is saved, each URL getter falls back to its string resource.
 * HubRepository and UserRepository open the same file under their own keys.
 */
package com.vq.vesta.data.source

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.vq.vesta.R

/** The app's own settings, kept in preferences. */
class AppRepository(private val context: Context) {

    /**
     * PREFERENCES is public so the other repositories open this same file, which means every key
     * across them must stay distinct.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Address of the hub's cloud API. */
    var serverUrl: String
        get() = preferences.getString(KEY_SERVER_URL, null) ?: context.getString(R.string.server_url)
        set(value) = preferences.edit().putString(KEY_SERVER_URL, value).apply()

    /** Address of the hub's MQTT broker. */
    var mqttUrl: String
        get() = preferences.getString(KEY_MQTT_URL, null) ?: context.getString(R.string.mqtt_url)
        set(value) = preferences.edit().putString(KEY_MQTT_URL, value).apply()

    /** Developer option: switch devices are shown as unknown devices. */
    var isMockUnknownDeviceEnable: Boolean
        get() = preferences.getBoolean(KEY_MOCK_UNKNOWN_DEVICE, false)
        set(value) = preferences.edit().putBoolean(KEY_MOCK_UNKNOWN_DEVICE, value).apply()

    /**
     * False until setDeveloperMode has stored a value.
     */
    fun isDeveloperMode() = preferences.getBoolean(KEY_DEVELOPER_MODE, false)

    fun setDeveloperMode(isDeveloperMode: Boolean) =
        preferences.edit().putBoolean(KEY_DEVELOPER_MODE, isDeveloperMode).apply()

    fun getDeviceModel() = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getOSVersion() = "Android ${Build.VERSION.RELEASE}"

    fun getScreenResolution(windowManager: WindowManager): String {
        val metrics = DisplayMetrics()
        // Real metrics measure the whole display with its system bars, so a phone gives for
        // example "1080x2340" and not the smaller app window.
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    companion object {
        const val PREFERENCES = "vesta_settings"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_MQTT_URL = "mqtt_url"
        private const val KEY_MOCK_UNKNOWN_DEVICE = "mock_unknown_device"
        private const val KEY_DEVELOPER_MODE = "developer_mode"
    }
}
