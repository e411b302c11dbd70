/*
 * Settings screen for a hub: it shows the app version, turns auto arming on and off, opens the
 * Wi-Fi reset, hub place, learn mode and developer screens, shows the hub DSK and runs a factory
 * reset. onViewCreated asks the view model to load the user, auto arming state and developer mode,
 * and observe() turns the resulting LiveData into row visibility, switch state and dialogs.
 * Long-running requests report through ProcessState values: Loading shows the loading dialog, and
 * Success or Fail hides it and shows a result or an error. Auto arming needs a saved hub place
 * first, so without one the switch goes through HubPlaceActivity and comes back through
 * onActivityResult with SET_HUB_PLACE_REQUEST_CODE.
 */
package com.vq.vesta.views.hub

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.vq.vesta.R
import com.vq.vesta.service.AutoArmingService
import com.vq.vesta.util.extension.get5FirstDSKNumber
import com.vq.vesta.util.extension.getPartialDSKNumber
import com.vq.vesta.util.extension.gone
import com.vq.vesta.util.extension.isVisible
import com.vq.vesta.util.extension.toNDigitsFormat
import com.vq.vesta.util.extension.visible
import com.vq.vesta.views.BaseFragment
import com.vq.vesta.views.Navigator
import com.vq.vesta.views.developer.DeveloperFragment
import com.vq.vesta.views.globalwaitingscreen.GlobalWaitingScreenFragment
import com.vq.vesta.views.hubplace.HubPlaceActivity
import com.vq.vesta.views.learnmode.LearnModeFragment
import com.vq.vesta.views.model.ProcessState
import com.vq.vesta.views.setuphub.SetupHubActivity

import kotlinx.android.synthetic.main.fragment_setting.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingFragment : BaseFragment() {

    /**
     * Resolved by Koin's viewModel() delegate on first access and scoped to this fragment.
     */
    private val viewModel : SettingViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These calls only start the loads; their results arrive through the LiveData observed in
        // observe().
        viewModel.getUser()
        viewModel.getAutoArmingState()
        viewModel.checkDeveloperMode()
        viewModel.sendDiagnosticDetails(requireActivity().windowManager)
    }

    override fun setupUI() {
        super.setupUI()
        text_app_version.text = "1.3.6-Pre-Alpha-19-26"
    }

    override fun setupUiEvents() {
        toolbar_hub.setOnBackClickListener {
            goBack()
        }

        // Code also sets isChecked, from the isAutoArmingEnable observer, the hub place dialog and
        // onActivityResult. The isPressed check ignores those changes, so only a real tap starts
        // or stops the service.
        switch_auto_arming.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                // With no hub place the switch stays in its tapped state until the dialog
                // resolves; cancelling it sets the switch back to false.
                if (viewModel.getHubPlace() == null) {
                    showDialogForAddHubPlace()
                } else {
                    if (isChecked) {
                        startAutoArming()
                    } else {
                        stopAutoArming()
                    }
                }
            }
        }

        text_reset_wifi.setOnClickListener {
            openResetWifiScreen()
        }

        layout_hub_place.setOnClickListener {
            openHubPlaceScreen()
        }

        text_learn_mode.setOnClickListener {
            openLearnModeScreen()
        }

        text_developer_mode.setOnClickListener {
            openDeveloperScreen()
        }

        text_show_hub_dsk.setOnClickListener {
            viewModel.getHubDSK()
        }

        text_factory_reset.setOnClickListener {
            showResetDevicesDialog()
        }
        handleEnableDisableDeveloperMode()
    }

    // Five taps on the version row within 3 seconds toggle developer mode
    private fun handleEnableDisableDeveloperMode() {
        // Both values are captured by the touch listener, so they persist across touches for as
        // long as the listener is set.
        var count = 0
        var timeStart = 0L
        layout_version.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val timeTouch = System.currentTimeMillis()
                // The 3000 ms window is measured from the first tap, not the last. With taps at t,
                // t+500, t+1000, t+1500 and t+2000, count goes 1 to 5 and the mode toggles. A tap
                // at t+3100 resets count to 1 with a new start. A sixth tap inside the same window
                // makes count 6 and does nothing.
                if (timeStart != 0L && timeTouch - timeStart <= 3000) {
                    count++
                } else {
                    count = 1
                    timeStart = timeTouch
                }
                if (count == 5) {
                    // The current mode is read from the developer row's visibility, which the
                    // developerModeLiveData observer keeps in step.
                    if (text_developer_mode.isVisible) {
                        viewModel.disableDeveloperMode()
                    } else {
                        viewModel.enableDeveloperMode()
                        Toast.makeText(requireContext(), "You are now a developer!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the layout's other touch handling
            // still runs.
            return@setOnTouchListener false
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the row refreshes after returning from HubPlaceActivity.
        // With no saved place, or for a user who cannot manage auto arming, the row is hidden.
        viewModel.getHubPlace()?.let {
            text_lat_long.text = it.latitude.toNDigitsFormat(6) + " , " + it.longitude.toNDigitsFormat(6)
            // The != false test treats a null value, before the permission has loaded, as allowed,
            // so the row shows until the LiveData reports false.
            if (viewModel.canManageAutoArming.value != false) layout_hub_place.visible()
        } ?: run {
            layout_hub_place.gone()
        }
    }

    override fun observe() {
        super.observe()
        // These permission observers only hide rows when the value is false. Nothing here shows
        // the rows again, so a hidden row stays hidden for the life of this view.
        viewModel.canManageHub.observe(this, Observer {
            if (!it) {
                text_reset_wifi.gone()
                reset_wifi_divider.gone()
            }
        })
        viewModel.canManageAutoArming.observe(this, Observer {
            if (!it) {
                layout_auto_arming.gone()
                layout_hub_place.gone()
                divider_auto_arming.gone()
            }
        })

        viewModel.isAutoArmingEnable.observe(this, Observer {isEnable ->
            switch_auto_arming.isChecked = isEnable
        })

        viewModel.developerModeLiveData.observe(this, Observer { isDeveloper ->
            if (isDeveloper) {
                text_developer_mode.visible()
                developer_mode_divider.visible()
            } else {
                text_developer_mode.gone()
                developer_mode_divider.gone()
            }
        })

        // Only Loading, Success and Fail are handled; any other ProcessState is ignored.
        viewModel.getHubDSKLiveData.observe(this, Observer {
            if (it is ProcessState.Loading) showLoadingDialog()
            else if (it is ProcessState.Success) {
                hideLoadingDialog()
                val hubDSKNumber = it.data.toString()
                // The part from get5FirstDSKNumber is wrapped in <u> tags, and the rest from
                // getPartialDSKNumber is appended without markup.
                val message = "<u>${hubDSKNumber.get5FirstDSKNumber()}</u>" + hubDSKNumber.getPartialDSKNumber()
                showSuccessfulDialog(
                    getString(R.string.title_hub_dsk),
                    message,
                   DialogInterface.OnClickListener { _, _ ->  }
                )
            }
            else if (it is ProcessState.Fail) {
                hideLoadingDialog()
                showSnackBarError(it.error)
            }
        })

        viewModel.resetDevicesLiveData.observe(this, Observer {
            if (it is ProcessState.Loading) showLoadingDialog()
            else if (it is ProcessState.Fail) {
                hideLoadingDialog()
                showSnackBarError(it.error)
            }
            else if (it is ProcessState.Success) {
                hideLoadingDialog()
                openWaitingScreen()
            }
        })
    }

    /**
     * The service is started before the enabled state is recorded in the view model;
     * stopAutoArming mirrors this order.
     */
    private fun startAutoArming() {
        startAutoArmingService()
        viewModel.enableAutoArming()
    }

    private fun stopAutoArming() {
        stopAutoArmingService()
        viewModel.disableAutoArming()
    }

    /**
     * Confirm opens HubPlaceActivity for a result. The negative button, or dismissing the dialog
     * with back or outside touch, unchecks the switch.
     */
    private fun showDialogForAddHubPlace() {
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.confirm))
            .setMessage(getString(R.string.msg_confirm_add_hub_location))
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                openHubPlaceScreenForResult()
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                switch_auto_arming.isChecked = false
            }
            .setOnCancelListener { switch_auto_arming.isChecked = false }
            .show()
    }

    private fun startAutoArmingService() {
        val intent = Intent(requireContext(), AutoArmingService::class.java)
        // From API 26 this uses startForegroundService, which requires AutoArmingService to call
        // startForeground soon after starting.
        ContextCompat.startForegroundService(requireContext(), intent)
    }

    private fun stopAutoArmingService() {
        val intent = Intent(requireContext(), AutoArmingService::class.java)
        requireContext().stopService(intent)
    }

    private fun openResetWifiScreen() {
        navigator.openSetupHub(requireActivity(), SetupHubActivity.Action.RESET_WIFI)
    }

    private fun openLearnModeScreen() {
        navigator.addFragment(
            requireActivity().supportFragmentManager,
            R.id.frame_container,
            LearnModeFragment.newInstance(),
            "LearnModeFragment",
            true,
            Navigator.AnimationType.RIGHT_LEFT
        )
    }

    private fun openDeveloperScreen() {
        navigator.addFragment(
            requireActivity().supportFragmentManager,
            R.id.frame_container,
            DeveloperFragment.newInstance(),
            "DeveloperFragment",
            true,
            Navigator.AnimationType.RIGHT_LEFT
        )
    }

    /**
     * Passing this fragment as the caller sends the result to this fragment's onActivityResult
     * with request code 111.
     */
    private fun openHubPlaceScreenForResult() {
        navigator.startActivityForResult(
            null,
            this,
            HubPlaceActivity::class.java,
            null,
            SET_HUB_PLACE_REQUEST_CODE
        )
    }

    /**
     * No result is expected here; onResume reads the hub place again when this screen comes back.
     */
    private fun openHubPlaceScreen() {
        navigator.startActivity(requireActivity(), HubPlaceActivity::class.java)
    }

    /**
     * The wait is TIME_WAIT_HUB_REBOOTED_AFTER_HUB_RESET, that is 240000 ms or four minutes. The
     * trailing lambda shows the factory reset success dialog.
     */
    private fun openWaitingScreen() {
        navigator.addFragment(
            requireActivity().supportFragmentManager,
            R.id.frame_container,
            GlobalWaitingScreenFragment.newInstance(
                TIME_WAIT_HUB_REBOOTED_AFTER_HUB_RESET,
                TAG,
                detail = getString(R.string.please_wait)
            ) {
                showSuccessfulDialog(
                    getString(R.string.factory_reset),
                    getString(R.string.msg_factory_reset_success),
                    DialogInterface.OnClickListener { _, _ ->  }
                )
            },
            "GlobalWaitingScreenFragment",
            true,
            Navigator.AnimationType.RIGHT_LEFT
        )
    }

    private fun goBack() {
        navigator.popFragment(requireActivity().supportFragmentManager)
    }

    /**
     * Proceed calls resetDevices, whose progress comes back through resetDevicesLiveData. Cancel
     * only closes the dialog.
     */
    private fun showResetDevicesDialog() {
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.title_factory_reset_confirmation))
            .setMessage(getString(R.string.msg_factory_reset_confirmation))
            .setPositiveButton(getString(R.string.proceed)) { _, _ ->
                viewModel.resetDevices()
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->

            }
            .show()
    }

    /**
     * RESULT_OK starts auto arming straight away, without checking the hub place again. Any other
     * result, including back from HubPlaceActivity, unchecks the switch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SET_HUB_PLACE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startAutoArming()
            } else {
                switch_auto_arming.isChecked = false
            }
        }
    }

    companion object {
        const val TAG = "SettingFragment"
        /**
         * Arbitrary code that identifies the hub place request in onActivityResult.
         */
        const val SET_HUB_PLACE_REQUEST_CODE = 111
        /**
         * 4 * 60 * 1000 = 240000 ms, the time the waiting screen is given for the hub to come back
         * after a factory reset.
         */
        const val TIME_WAIT_HUB_REBOOTED_AFTER_HUB_RESET = 4 * 60 * 1000L

        /**
         * Takes no arguments, so no Bundle is attached to the fragment.
         */
        fun newInstance():SettingFragment{
            return SettingFragment()
        }
    }

}
