/*
 * Sends the hub a Wi-Fi name and password typed on screen, then closes on success, or shows the
 * error message and stays. The request runs on an IO thread and reports on the main thread, and a
 * CompositeDisposable ties it to the activity's life.
 */
package com.vq.vesta.views.setuphub

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vq.vesta.R
import com.vq.vesta.data.source.HubRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_setup_hub.*
import org.koin.android.ext.android.inject

/** Sets the hub up; [Action.RESET_WIFI] sends it the Wi-Fi network to join. */
class SetupHubActivity : AppCompatActivity() {

    enum class Action { RESET_WIFI }

    private val hubRepository: HubRepository by inject()
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_hub)
        toolbar_setup_hub.setOnBackClickListener { finish() }
        button_send_wifi.setOnClickListener { sendWifi() }
    }

    private fun sendWifi() {
        // The name is trimmed, but the password is kept as typed.
        val ssid = edit_text_wifi_name.text.toString().trim()
        val password = edit_text_wifi_password.text.toString()
        // An empty or all-blank name stops here with no request.
        if (ssid.isEmpty()) {
            Toast.makeText(this, R.string.wifi_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // requireHub comes first, since resetWifi needs the hub's serial hash.
        compositeDisposable.add(
            hubRepository.requireHub
                .flatMap { hub -> hubRepository.resetWifi(hub.hashSerialNumber, ssid, password) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Toast.makeText(this, R.string.wifi_sent, Toast.LENGTH_SHORT).show()
                    finish()
                }, { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() })
        )
    }

    override fun onDestroy() {
        // Clearing disposes a pending request, so its callbacks never toast or finish on a
        // destroyed activity.
        compositeDisposable.clear()
        super.onDestroy()
    }

    companion object {
        const val ACTION = "ACTION"
    }
}
