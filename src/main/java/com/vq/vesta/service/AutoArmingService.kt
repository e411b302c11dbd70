/*
 * A foreground service that compares each GPS fix with the hub place saved in HubRepository. It
 * arms only when the phone moves from inside the radius to outside it; the first fix only sets the
 * starting side. Arming fetches the hub and then sends the arm command on the IO scheduler.
 * onDestroy stops the updates and cancels pending requests.
 */
package com.vq.vesta.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.vq.vesta.R
import com.vq.vesta.data.source.HubRepository
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject

/**
 * Auto arming: follows the phone's location and arms the hub each time the phone goes from
 * within [RADIUS_METERS] of the hub's place to farther away.
 */
class AutoArmingService : Service() {

    private val hubRepository: HubRepository by inject()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Null until the first fix with a saved place, so starting the service while already away
     * never arms the hub.
     */
    private var wasInside: Boolean? = null

    private val locationListener = LocationListener { location -> onLocation(location) }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.auto_arming), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // without the location permission the service cannot run: it stops
        try {
            // The service enters the foreground before asking for updates. Fixes come at most
            // every 30 s and only after a move of at least 20 m.
            startForeground(
                NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle(getString(R.string.auto_arming))
                    .setContentText(getString(R.string.auto_arming_running))
                    .build()
            )
            (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MILLIS, UPDATE_DISTANCE_METERS, locationListener
            )
        } catch (noPermission: SecurityException) {
            stopSelf()
        }
    }

    private fun onLocation(location: Location) {
        // With no saved place the fix is ignored and wasInside keeps its value.
        val place = hubRepository.getHubPlace() ?: return
        val distance = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, place.latitude, place.longitude, distance)
        // For example, a fix 250 m away gives inside false. If the previous fix was 150 m away,
        // wasInside is true and the hub is armed once.
        val inside = distance[0] <= RADIUS_METERS
        if (wasInside == true && !inside) {
            compositeDisposable.add(
                hubRepository.requireHub.flatMap { hubRepository.armHub(it.hashSerialNumber) }
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, { it.printStackTrace() })
            )
        }
        // Updated after the check, so later fixes that stay outside do not arm the hub again.
        wasInside = inside
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        // clear disposes pending arm requests and leaves the container usable.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val RADIUS_METERS = 200f
        private const val CHANNEL_ID = "auto_arming"
        private const val NOTIFICATION_ID = 1
        private const val UPDATE_INTERVAL_MILLIS = 30_000L
        private const val UPDATE_DISTANCE_METERS = 20f
    }
}
