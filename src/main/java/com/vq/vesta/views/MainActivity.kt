/*
 * Hosts the screens in R.id.frame_container and puts the dashboard there first, with no animation
 * and no back-stack entry.
 */
package com.vq.vesta.views

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vq.vesta.R
import com.vq.vesta.views.home.dashboard.DashboardFragment
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity() {

    private val navigator: Navigator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the fragment manager restores the dashboard itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            navigator.addFragment(
                supportFragmentManager, R.id.frame_container, DashboardFragment(),
                DashboardFragment.TAG, false, Navigator.AnimationType.NONE
            )
        }
    }
}
