/*
 * Lets the user link one device to another through a numbered association group. newInstance packs
 * the source device and the candidate devices into the fragment arguments, and onCreate unpacks
 * them. setupUI then fills two spinners, and the add button passes the chosen target and group to
 * the view model. observe turns process states into a loading dialog, an error or an instructions
 * dialog. After a fixed wait, a delayed task on the shared handler closes the screen and posts a
 * completion event, and onDestroyView clears any such pending task.
 */
package com.vq.vesta.views.home.adddeviceassociation

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.lifecycle.Observer
import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.MessageEvent
import com.vq.vesta.util.extension.setOnSafeClickListener
import com.vq.vesta.util.widget.LoadingButton
import com.vq.vesta.util.widget.MyToolbar
import com.vq.vesta.views.BaseFragment
import com.vq.vesta.views.home.supporteddevice.adapter.SupportedDeviceAdapter
import com.vq.vesta.views.model.ProcessState
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class AddAssociationDeviceFragment : BaseFragment() {

    lateinit var adapter: SupportedDeviceAdapter

    private val viewModel by lazy { getViewModel<AddAssociationDeviceViewModel>() }
    /**
     * Resolved lazily from the Koin root scope; here it only posts the completion event once the
     * wait ends.
     */
    private val eventBus by lazy { getKoin().rootScope.get<EventBus>() }

    private var device: Device? = null

    private var associationsList: ArrayList<Device>? = null

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, and the
     * delayed close from showDeviceAssociationInstructions is queued on it.
     */
    private val handler = Handler()

    private fun goBack() {
        hideKeyboard()
        navigator.popFragment(requireActivity().supportFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            device = bundle.getParcelable(DEVICE)
            // If this list is missing, associationsList stays null and the association spinner
            // gets no adapter, so its selection stays null.
            val association = bundle.getParcelableArrayList<Device>(DEVICE_ASSOCIATIONS)
            association?.let { list ->
                associationsList = ArrayList(list.filter {
                    // Drops the source device by uid so it cannot be offered as its own target;
                    // for example, candidates [A, B, C] with source B become [A, C].
                    it.uid != device?.uid
                })
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_add_device_association, container, false)


    override fun setupUI() {
        super.setupUI()

        // set device association spinner
        associationsList?.let {
            val associationsAdapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item, it
            )
            associationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            (requireView().findViewById<Spinner>(R.id.spinner_device_association)).apply {
                this.adapter = associationsAdapter
            }
        }
        // set group spinner
        val groupList = ArrayList<Int>()
        // Group numbers run from 1 to the count inclusive, so a count of 3 gives [1, 2, 3]. A
        // count of 0, a null count or a null device leaves the list empty, and a click then asks
        // for a group.
        device?.supportedAssociationGroupCount?.let { groupCount ->
            (1..groupCount).forEach { newID ->
                groupList.add(newID)
            }
        }
        val groupAdapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, groupList)
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (requireView().findViewById<Spinner>(R.id.spinner_group)).apply {
            this.adapter = groupAdapter
        }
    }

    override fun setupUiEvents() {
        requireView().findViewById<MyToolbar>(R.id.toolbar_add_association_device).apply {
            setOnBackClickListener {
                goBack()
            }
        }

        requireView().findViewById<LoadingButton>(R.id.button_add).apply {
            setOnSafeClickListener {
                val selectedDevice =
                    requireView().findViewById<Spinner>(R.id.spinner_device_association).selectedItem
                val selectedGroup = requireView().findViewById<Spinner>(R.id.spinner_group)
                // Spinner.selectedItem is null when its adapter is empty or missing, so this check
                // keeps the casts below from running on nothing.
                if (selectedGroup.selectedItem != null && selectedDevice != null) {
                    // valid
                    val selectedTargetDevice =
                        (requireView().findViewById<Spinner>(R.id.spinner_device_association)).selectedItem as Device
                    val groupID = selectedGroup.selectedItem as Int

                    device?.let {
                        viewModel.addAssociationDevice(
                            it,
                            groupID,
                            selectedTargetDevice
                        )
                    } ?: showSnackBarError(getString(R.string.please_select_group))
                } else {
                    // invalid
                    if (selectedDevice == null) {
                        // The device check comes first, so when both spinners are empty only the
                        // device message is shown.
                        showSnackBarError(getString(R.string.please_select_device_association))
                    } else {
                        showSnackBarError(getString(R.string.please_select_group))
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // A null token removes every pending callback, so a queued close cannot dismiss dialogs or
        // pop the fragment after the view is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun observe() {
        super.observe()
        // The fragment itself is the lifecycle owner here. The states are tested independently, so
        // Loading opens the loading dialog and only Final hides it.
        viewModel.addDeviceAssociationProcess.observe(this, Observer<ProcessState> {
            if (it is ProcessState.Loading) showLoadingDialog(getString(R.string.please_wait))
            if (it is ProcessState.Fail) showSnackBarError(it.error)
            if (it is ProcessState.Success) {
                showDeviceAssociationInstructions()
            }
            if (it is ProcessState.Final) {
                hideLoadingDialog()
            }
        })
    }

    private fun showDeviceAssociationInstructions() {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(getString(R.string.device_association))
        dialogBuilder.setMessage(getString(R.string.device_association_instructions))
        // Pressing OK only reopens the loading dialog; closing the screen is left to the delayed
        // task below.
        dialogBuilder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            showLoadingDialog(getString(R.string.please_wait))
        }
        // Without this, back or an outside tap could dismiss the dialog, but the delayed task
        // would still close the screen when the wait ends.
        dialogBuilder.setCancelable(false)
        val instructionsDialog = dialogBuilder.create()
        instructionsDialog.show()

        // This runs after the fixed wait whether or not OK was pressed, unless the screen's view is
        // gone by then. It closes both dialogs, leaves the screen, and posts the completion event
        // so listeners can react.
        handler.postDelayed({
            instructionsDialog.dismiss()
            hideLoadingDialog()
            goBack()
            eventBus.post(MessageEvent.DeviceAssociationAddActionCompletedEvent())
        }, ADD_DEVICE_ASSOCIATION_WAITING_TIME)

    }

    companion object {
        private const val DEVICE = "DEVICE"
        private const val DEVICE_ASSOCIATIONS = "DEVICE_ASSOCIATIONS"

        /**
         * The argument keys match those read in onCreate. The list is stored as given, and the
         * source device is filtered out only when it is read back.
         */
        fun newInstance(
            device: Device,
            deviceAssociations: ArrayList<Device>
        ): AddAssociationDeviceFragment {
            val fragment = AddAssociationDeviceFragment()
            val args = Bundle()
            args.putParcelable(DEVICE, device)
            args.putParcelableArrayList(DEVICE_ASSOCIATIONS, deviceAssociations)
            fragment.arguments = args
            return fragment
        }

        const val TAG = "AddAssociationDeviceFragment"

        /**
         * Delay in milliseconds, 18000 ms or 18 seconds, between showing the instructions and the
         * automatic close.
         */
        private const val ADD_DEVICE_ASSOCIATION_WAITING_TIME: Long = 18000
        const val DELAY_GET_DEVICES_AFTER_TRIGGER_ASSOCIATION: Long = 2000
    }

}
