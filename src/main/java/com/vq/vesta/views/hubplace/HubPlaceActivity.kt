/*
 * Edits the stored hub place as typed coordinates: prefilled from hubRepository, checked for
 * range, saved, then returned as RESULT_OK. After a save it asks for location permission unless
 * already granted, and closes on the answer, whatever it is.
 */
package com.vq.vesta.views.hubplace

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.vq.vesta.R
import com.vq.vesta.data.source.HubRepository
import kotlinx.android.synthetic.main.activity_hub_place.*
import org.koin.android.ext.android.inject

/** The hub's place, typed as latitude and longitude (no map runs here). */
class HubPlaceActivity : AppCompatActivity() {

    private val hubRepository: HubRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub_place)
        // The fields stay empty when no place is stored.
        hubRepository.getHubPlace()?.let {
            edit_text_latitude.setText(it.latitude.toString())
            edit_text_longitude.setText(it.longitude.toString())
        }
        toolbar_hub_place.setOnBackClickListener { finish() }
        button_save_hub_place.setOnClickListener { save() }
    }

    private fun save() {
        // Text that is not a number parses to null and fails the check below.
        val latitude = edit_text_latitude.text.toString().toDoubleOrNull()
        val longitude = edit_text_longitude.text.toString().toDoubleOrNull()
        // The ranges are inclusive: 90.0 and -180.0 pass, while 90.1 fails.
        if (latitude == null || longitude == null || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
            Toast.makeText(this, R.string.hub_place_not_valid, Toast.LENGTH_SHORT).show()
            return
        }
        hubRepository.setHubPlace(LatLng(latitude, longitude))
        // Set before the permission request, so the caller sees success whether or not location is
        // granted.
        setResult(Activity.RESULT_OK)
        // auto arming follows the phone's location: the screen asks for it before it closes
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            finish()
        } else {
            // Request code 0 is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Closes on grant and on denial alike.
        finish()
    }
}
