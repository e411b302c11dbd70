/*
 * One switch for a stored developer flag: it shows appRepository.isMockUnknownDeviceEnable and
 * writes each toggle straight back, while the toolbar's back button pops this screen.
 */
package com.vq.vesta.views.developer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.R
import com.vq.vesta.views.BaseFragment
import kotlinx.android.synthetic.main.fragment_developer.*
import org.koin.android.ext.android.inject

/** Developer options: showing switch devices as unknown devices. */
class DeveloperFragment : BaseFragment() {

    private val appRepository: AppRepository by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_developer, container, false)

    override fun setupUI() {
        // Read from the stored value each time the view is built, so the switch keeps its state
        // across leaving and reopening the screen.
        switch_mock_unknown_device.isChecked = appRepository.isMockUnknownDeviceEnable
    }

    override fun setupUiEvents() {
        // Pops the activity's top back-stack entry, which is this screen when it was added with
        // addToBackStack.
        toolbar_developer.setOnBackClickListener { navigator.popFragment(requireActivity().supportFragmentManager) }
        switch_mock_unknown_device.setOnCheckedChangeListener { _, isChecked ->
            appRepository.isMockUnknownDeviceEnable = isChecked
        }
    }

    companion object {
        fun newInstance() = DeveloperFragment()
    }
}
