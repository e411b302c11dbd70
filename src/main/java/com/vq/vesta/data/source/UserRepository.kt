/*
 * Gives the current user from the API and an installation id kept in the shared preferences file.
 * It also sends the phone's diagnostics to the API.
 */
package com.vq.vesta.data.source

import android.content.Context
import com.vq.vesta.data.model.User
import com.vq.vesta.data.source.remote.api.VestaApi
import com.vq.vesta.data.source.remote.api.request.DiagnosticsRequest
import io.reactivex.Single
import java.util.UUID

class UserRepository(private val api: VestaApi, context: Context) {

    private val preferences = context.getSharedPreferences(AppRepository.PREFERENCES, Context.MODE_PRIVATE)

    val currentUser: Single<User>
        get() = api.getCurrentUser()

    /** This installation's id, made once and kept in preferences. */
    val firebaseId: Single<String>
        get() = Single.fromCallable {
            // Runs on each subscription. The first call makes a random UUID and saves it, and
            // later calls read it back, so every call gives the same id while the app's data is
            // kept.
            preferences.getString(KEY_INSTALLATION_ID, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_INSTALLATION_ID, it).apply() }
        }

    fun sendDiagnostics(firebaseId: String, deviceModel: String, osVersion: String, screenResolution: String) =
        api.sendDiagnostics(DiagnosticsRequest(firebaseId, deviceModel, osVersion, screenResolution))

    companion object {
        private const val KEY_INSTALLATION_ID = "installation_id"
    }
}
