/*
 * Lets the user send a raw parameter command to one device, either writing a value (set) or
 * reading one back (get), and then polls until the device reports its configuration. Save
 * validates and builds an underscore-joined request, and the view model sends it. The two LiveData
 * observers then drive each next step. A set is followed by one get and a return to the previous
 * screen. A get is repeated on a schedule of delays, then followed by device fetches until a state
 * arrives or the schedule runs out. All delayed steps go through one Handler and share an attempt
 * counter and a set flag that every submit resets.
 */
package com.vq.vesta.views.home.devicesettings

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton

import androidx.constraintlayout.widget.ConstraintLayout

import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.local.DeviceLocalDataSource
import com.vq.vesta.data.source.remote.api.request.BasicCommandRequest
import com.vq.vesta.util.extension.gone
import com.vq.vesta.util.extension.visible
import com.vq.vesta.util.widget.LoadingButton
import com.vq.vesta.util.widget.MyToolbar
import com.vq.vesta.views.BaseFragment
import com.vq.vesta.views.model.ProcessState

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class DeviceSettingsFragment : BaseFragment() {
    private lateinit var device: Device
    private val viewModel: DeviceSettingsViewModel by viewModel()
    private val deviceLocalRepository: DeviceLocalDataSource by inject()
    private val eventBus: EventBus by inject()

    private var dialogInstruction: AlertDialog? = null

    /**
     * Delays used while resending the get command; its size is how many get commands are sent
     * before polling switches to fetching the device.
     */
    private var DELAY_GET_DEVICE_CONFIGURATION: MutableList<Long> = mutableListOf()
    /**
     * The get-command delays followed by the device-fetch delays, indexed by the attempt counter,
     * so its size bounds the total number of polling steps.
     */
    private val DELAY_GET_CONFIGURATIONS_PER_ATTEMPTS: MutableList<Long> = mutableListOf()
    /**
     * Becomes true once the verifying get after a set has been sent, so the next successful update
     * ends the flow instead of sending another get.
     */
    private var isCallGetAfterCallSet = false
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment, where every delayed step runs.
     */
    private val handler = Handler()

    /**
     * Attempt index into both delay lists; it is read when a step is posted and incremented only
     * when that step runs.
     */
    private var getConfigurationDeviceCounter = 0

    companion object {
        const val TAG = "DeviceSettingsFragment"
        private const val DEVICE = "DEVICE"
        private const val DELAY_CALL_GET_CONFIGURATION: Long = 2000
        const val DELAY_SUBMIT_CONFIGURATION: Long = 500

        fun newInstance(device: Device): DeviceSettingsFragment {
            return DeviceSettingsFragment().apply {
                arguments = Bundle().apply { putParcelable(DEVICE, device) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device is assigned only when the arguments hold one; otherwise it stays
        // uninitialized.
        arguments?.getParcelable<Device>(DEVICE)?.also { device = it }
        // Delay lists are read from local storage once per fragment creation, before any submit
        // can index them.
        configureDelay()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_settings, container, false)
    }

    override fun onDestroyView() {
        // Drops every pending step so no delayed request or navigation runs after the view is
        // gone, where requireView would throw.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun observe() {
        super.observe()
        viewModel.updateDeviceConfigurationsLiveData.observe(this) {
            when (it) {
                is ProcessState.Fail -> {
                    hideLoadingDialog()
                    showSnackBarError(it.error)
                }

                is ProcessState.Success -> {
                    postSubmitAction()
                }
            }
        }

        viewModel.getDevicesLiveData.observe(this) {
            when (it) {
                is ProcessState.Success -> {
                    // A response that is not a Device replaces the stored device with an empty one
                    // rather than keeping the old one.
                    device = it.data as? Device ?: Device()
                    processGetDeviceResponse(device)
                }

                is ProcessState.Fail -> {
                    hideLoadingDialog()
                    showSnackBarError(it.error)
                }
            }
        }
    }

    override fun setupUiEvents() {
        requireView().findViewById<MyToolbar>(R.id.toolbar_device_settings)
            .setOnBackClickListener {
                goBack()
            }
        requireView().findViewById<LoadingButton>(R.id.button_save_settings).setOnClickListener {
            // The request is built and validated with the set flag taken from rb_set, the same one
            // later sent.
            if (viewModel.validateConfigurationRequest(getParameter(requireView().findViewById<RadioButton>(R.id.rb_set).isChecked))) {
                if (requireView().findViewById<RadioButton>(R.id.rb_get).isChecked)
                    // Only the get path shows the loading dialog at once; the set path shows it
                    // when the instruction dialog is confirmed.
                    callUpdateDeviceSettings(isSet = false, true)
                else
                    showDialogInstruction()
            } else showDialogParameterNotValid()
        }

        requireView().findViewById<RadioButton>(R.id.rb_set)
            .setOnCheckedChangeListener { radioButton, isChecked ->
                onRadioButtonChecked(radioButton, isChecked)
            }
        requireView().findViewById<RadioButton>(R.id.rb_get)
            .setOnCheckedChangeListener { radioButton, isChecked ->
                onRadioButtonChecked(radioButton, isChecked)
            }
    }

    private fun configureDelay() {
        DELAY_GET_DEVICE_CONFIGURATION = deviceLocalRepository.delayGetConfigurationDevice.toMutableList()
        val delayGetDevices = deviceLocalRepository.delayGetDevices
        DELAY_GET_CONFIGURATIONS_PER_ATTEMPTS.clear()
        // Get-command delays come first and device-fetch delays second, matching the order in
        // which executeNextActionWithDelay uses them.
        if (DELAY_GET_DEVICE_CONFIGURATION.isNotEmpty()) {
            DELAY_GET_CONFIGURATIONS_PER_ATTEMPTS.apply {
                addAll(DELAY_GET_DEVICE_CONFIGURATION)
            }
        }
        DELAY_GET_CONFIGURATIONS_PER_ATTEMPTS.apply {
            addAll(delayGetDevices)
        }
    }

    private fun onRadioButtonChecked(radioButton: CompoundButton, isChecked: Boolean) {

        // The two buttons are kept mutually exclusive by hand: checking one unchecks the other,
        // and that unchecking call does nothing here because isChecked is false.
        if (radioButton == requireView().findViewById<RadioButton>(R.id.rb_set) && isChecked) {
            requireView().findViewById<ConstraintLayout>(R.id.layout_param_value).visible()
            requireView().findViewById<ConstraintLayout>(R.id.layout_param_size).visible()
            requireView().findViewById<EditText>(R.id.edit_text_param_value_value).setText("")
            requireView().findViewById<EditText>(R.id.edit_text_param_size_value).setText("")
            requireView().findViewById<RadioButton>(R.id.rb_get).isChecked = false
        }

        if (radioButton == requireView().findViewById<RadioButton>(R.id.rb_get) && isChecked) {
            requireView().findViewById<ConstraintLayout>(R.id.layout_param_value).gone()
            requireView().findViewById<ConstraintLayout>(R.id.layout_param_size).gone()
            // Get mode hides size and value but fills them with "0" so validation and the request
            // string still have both fields.
            requireView().findViewById<EditText>(R.id.edit_text_param_value_value).setText("0")
            requireView().findViewById<EditText>(R.id.edit_text_param_size_value).setText("0")
            requireView().findViewById<RadioButton>(R.id.rb_set).isChecked = false
        }
    }

    private fun processUpdateDeviceSettings(isSet: Boolean) {
        viewModel.updateDeviceSettings(device, getParameter(isSet))
    }

    private fun executeNextActionWithDelay() {
        // Example with get delays [a, b] and fetch delays [c, d]: counter 0 posts with a and
        // resends get, counter 1 posts with b and resends, counter 2 posts with c and fetches the
        // device, counter 3 posts with d and fetches again.
        handler.postDelayed({
            if (getConfigurationDeviceCounter < DELAY_GET_DEVICE_CONFIGURATION.size) {
                processUpdateDeviceSettings(false)
            } else {
                viewModel.getDevices(device)
            }
            getConfigurationDeviceCounter++
        }, DELAY_GET_CONFIGURATIONS_PER_ATTEMPTS[getConfigurationDeviceCounter])
    }

    private fun postSubmitAction() {
        if (requireView().findViewById<RadioButton>(R.id.rb_set).isChecked) {
            // The second successful update of a set flow is the verifying get, so this branch
            // waits, closes the dialogs and returns.
            if (isCallGetAfterCallSet) {
                handler.postDelayed({
                    hideLoadingDialog()
                    dialogInstruction?.cancel()
                    goBack()
                }, DELAY_CALL_GET_CONFIGURATION)
            } else {
                // The first successful update after a set waits, then reads the same parameter
                // back once with the set flag cleared.
                handler.postDelayed({
                    processUpdateDeviceSettings(isSet = false)
                    isCallGetAfterCallSet = true
                }, DELAY_CALL_GET_CONFIGURATION)
            }
        } else {
            // In get mode every successful update, including each resend, advances the polling
            // schedule by one step.
            executeNextActionWithDelay()
        }
    }

    private fun processGetDeviceResponse(device: Device) {
        // When the device has no items, nothing further is done with the response.
        device.items?.also {
            // A missing configuration item has a null state, which passes both checks below, so it
            // is shown as ready with the no-data text.
            val data = Device.ItemsFound(it)
            // A state of "NULL" or an empty state means the configuration is not available yet
            if (data.deviceConfigurationItem?.state != "NULL" && data.deviceConfigurationItem?.state?.isEmpty() != true) {
                hideLoadingDialog()
                showSuccessfulDialog(
                    device.name,
                    data.deviceConfigurationItem?.getItemStateNoData(requireContext())
                        ?: getString(R.string.no_data),
                    { _, _ -> }
                )
                return
            }
            // With four scheduled delays, a fourth unready response leaves the counter at 4 and
            // ends polling with the fallback message.
            if (getConfigurationDeviceCounter < DELAY_GET_CONFIGURATIONS_PER_ATTEMPTS.size) {
                executeNextActionWithDelay()
            } else {
                hideLoadingDialog()
                showSuccessfulDialog(
                    device.name,
                    getString(R.string.msg_battery_device_configuration_get),
                    { _, _ -> }
                )
            }
        }
    }

    private fun showDialogInstruction() {
        // The set request is scheduled before the dialog appears and is sent whether or not OK is
        // pressed.
        handler.postDelayed(
            { callUpdateDeviceSettings(isSet = true) },
            DELAY_SUBMIT_CONFIGURATION
        )

        // The dialog is kept so the set flow can cancel it when it finishes.
        dialogInstruction = AlertDialog.Builder(context)
            .setTitle(getString(R.string.next_step))
            .setMessage(getString(R.string.device_settings_press_device_instruction))
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.cancel()
                showLoadingDialog(getString(R.string.wait))
            }.create()
        dialogInstruction?.show()
    }

    private fun showDialogParameterNotValid() {
        showSuccessfulDialog(
            getString(R.string.device_settings),
            getString(R.string.device_settings_parameter_not_valid),
            { _, _ -> }
        )
    }

    /**
     * Resetting the counter and the flag makes every new submit start from the first scheduled
     * delay, and a set from its verifying get.
     */
    private fun callUpdateDeviceSettings(isSet: Boolean, isUseLoading: Boolean = false) {
        if (isUseLoading) showLoadingDialog(getString(R.string.wait))
        // Resetting the counter and the flag here means a submit made during an earlier flow
        // restarts the schedule from its first delay.
        getConfigurationDeviceCounter = 0
        isCallGetAfterCallSet = false
        processUpdateDeviceSettings(isSet)
    }

    private fun getParameter(isSet: Boolean): BasicCommandRequest {
        // With nodeDesc 5, endpointId 1, number 10, size 2 and value 3, a set gives
        // "5_1_10_2_3_1"; a missing nodeDesc becomes 0.
        val parameter =
            "${device.nodeDesc ?: 0}_" +
                    "${device.endpointId}_" +
                    "${requireView().findViewById<EditText>(R.id.edit_text_param_number_value).text}_" +
                    "${requireView().findViewById<EditText>(R.id.edit_text_param_size_value).text}_" +
                    "${requireView().findViewById<EditText>(R.id.edit_text_param_value_value).text}_" +
                    "${if (isSet) 1 else 0}"
        return BasicCommandRequest(parameter)
    }

    private fun goBack() {
        navigator.popFragment(requireActivity().supportFragmentManager)
    }
}
