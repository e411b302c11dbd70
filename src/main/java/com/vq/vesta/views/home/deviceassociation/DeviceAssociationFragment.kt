/*
 * Shows which nodes a target device is associated with, grouped by association group, and lets the
 * user add or remove those associations. The device list comes in through the fragment arguments
 * and is refreshed by the view model's getDevices. Its Loading, Success, Fail and Final states
 * drive the spinners, and each Success rebuilds itemList for the adapter. Removal runs from an
 * adapter click to a confirmation dialog to removeDeviceAssociation, whose states drive a loading
 * dialog and an instructions dialog. A refresh starts from the opening guide dialog's listener, on
 * pull-to-refresh, and on an add-completed EventBus event received while the fragment is started.
 */
package com.vq.vesta.views.home.deviceassociation

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.vq.vesta.R
import com.vq.vesta.data.model.AssociationItem
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.model.MessageEvent
import com.vq.vesta.views.BaseFragment
import com.vq.vesta.views.Navigator
import com.vq.vesta.views.home.adddeviceassociation.AddAssociationDeviceFragment
import com.vq.vesta.views.home.deviceassociation.adapter.DeviceAssociationAdapter
import com.vq.vesta.views.model.ProcessState

import kotlinx.android.synthetic.main.fragment_device_association.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class DeviceAssociationFragment : BaseFragment() {

    /**
     * Assigned only in setupUI; createItemList calls notifyDataSetChanged on it, so rebuilding the
     * list before setupUI has run throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DeviceAssociationAdapter //Device association adapter
    /**
     * Starts as the argument list with the controller prepended, then is replaced on each
     * successful fetch; it serves both as the name lookup for association rows and as the source
     * of the list handed to the add screen.
     */
    private var allDevices: ArrayList<Device>? = null //All devices in the network
    private var device: Device? = null //Holds the target device of association management

    private val viewModel: DeviceAssociationViewModel by lazy {
        getViewModel<DeviceAssociationViewModel>()
    }  //Association view model
    private val itemList = mutableListOf<AssociationItem>() //Association items list
    /**
     * Fetched from Koin's root scope on first use and kept, so register in onStart and unregister
     * in onStop act on the same instance.
     */
    private val eventBus: EventBus by lazy { getKoin().rootScope.get<EventBus>() }

    //call newInstance method to create a fragment
    companion object {

        /**
         * Bundle keys that newInstance writes and onCreate reads back.
         */
        private const val DEVICE = "DEVICE"
        private const val DEVICES = "DEVICES"
        const val TAG = "DeviceAssociationFragment"

        //Time to wait before hiding the loading dialog after an association removal request
        private const val REMOVE_DEVICE_ASSOCIATION_WAITING_TIME: Long = 18000
        const val DELAY_TO_CALL_ASSOCIATION_TRIGGER: Long = 2000

        fun newInstance(device: Device, devices: ArrayList<Device>): DeviceAssociationFragment {

            val args = Bundle()
            args.putParcelable(DEVICE, device)
            args.putParcelableArrayList(DEVICES, devices)

            val fragment = DeviceAssociationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, device and allDevices stay null, so the add screen never opens and
        // getDevices receives null.
        arguments?.run {
            device = getParcelable(DEVICE)
            allDevices = getParcelableArrayList(DEVICES)
            //The controller itself is listed first
            allDevices?.add(0, Device(netId = "Controller", nodeId = 1, status = 0))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_association, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showDeviceAssociationGuide()
    }

    override fun onStart() {
        super.onStart()
        eventBus.register(this)
    }

    override fun onStop() {
        super.onStop()
        eventBus.unregister(this)
    }

    override fun setupUI() {
        super.setupUI()
        // The adapter wraps the same itemList that createItemList fills, and a row click hands the
        // tapped AssociationItem to the removal confirmation.
        view!!.recycler_view_device_associations.run {

            layoutManager = LinearLayoutManager(this@DeviceAssociationFragment.context)
            this@DeviceAssociationFragment.adapter = DeviceAssociationAdapter(itemList) {

                showRemoveAssociationDeviceDialogConfirmation(it)
            }
            view!!.recycler_view_device_associations.addItemDecoration(
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            )
            view!!.recycler_view_device_associations.adapter = this@DeviceAssociationFragment.adapter
        }
    }

    override fun setupUiEvents() {

        view!!.toolbar_device_associations.setOnBackClickListener {

            navigator.popFragment(requireActivity().supportFragmentManager)
        }
        view!!.toolbar_device_associations.setOnRightActionClickListener {

            openAddDeviceAssociationScreen()
        }

        // Pull-to-refresh leaves its own spinner running until the Final state clears it.
        view!!.swipe_refresh_device_associations.setOnRefreshListener {

            viewModel.getDevices(device)
        }
    }

    override fun observe() {
        super.observe()

        viewModel.getDevicesLiveData.observe(this, Observer { result ->

            when (result) {
                is ProcessState.Loading -> {
                    // While the refresh spinner is already showing, the recycler's loading view is
                    // skipped, so only one indicator appears.
                    if (!view!!.swipe_refresh_device_associations.isRefreshing) {
                        view!!.recycler_view_device_associations.showLoadingView(
                            view!!.progress_loading
                        )
                    }

                }
                is ProcessState.Success -> {

                    // A result that is not an ArrayList leaves allDevices null, so createItemList
                    // drops every node row because no names can be found. This also replaces the
                    // list built in onCreate; the fetch keeps the hub's controller, so its rows
                    // stay.
                    allDevices = result.data as? ArrayList<Device>
                    // The target device is reassigned from the fresh list before the rows are
                    // rebuilt, because createItemList reads the associations of whatever device it
                    // is given.
                    device = Device.getCurrentDevice(allDevices, device)

                    createItemList(device)
                }
                is ProcessState.Fail -> {

                    showSnackBarError(result.error)
                }
                is ProcessState.Final -> {

                    // Final clears both indicators, whichever one Loading showed.
                    view!!.recycler_view_device_associations.hideLoadingView()
                    view!!.swipe_refresh_device_associations.isRefreshing = false
                }
            }
        })

        // Loading shows a modal dialog that Final hides; Success then opens the instructions
        // dialog, which starts its own timed loading dialog.
        viewModel.removeDeviceAssociationProcess.observe(this,
            Observer { result ->

                when (result) {
                    is ProcessState.Loading -> showLoadingDialog(getString(R.string.please_wait))
                    is ProcessState.Success -> showRemoveDeviceAssociationInstructions()
                    is ProcessState.Fail -> showSnackBarError(result.error)
                    is ProcessState.Final -> hideLoadingDialog()
                }
            })
    }

    private fun openAddDeviceAssociationScreen() {

        // Local copies shadow the fields, giving non-null values; if either field is null the
        // method returns without navigating.
        val device = device ?: return
        val allDevices = allDevices ?: return
        // Only devices whose isFailedNode() is false are offered; the filtered List is copied into
        // an ArrayList for newInstance.
        navigator.addFragment(
            requireActivity().supportFragmentManager,
            R.id.frame_container, AddAssociationDeviceFragment.newInstance(
                device, ArrayList(allDevices.filter { it.isFailedNode().not() })
            ),
            "AddAssociationDeviceFragment",
            true, Navigator.AnimationType.RIGHT_LEFT
        )
    }

    //Create adapter items based on the devices associations groups
    private fun createItemList(device: Device?) {

        // Cleared first, so each fetch rebuilds the rows from scratch instead of appending to
        // them.
        itemList.clear()
        //Create the list by merging the devices that uses the same association group
        device?.run {

            associations?.forEach { association ->

                if (association?.nodeIds?.size ?: 0 > 0) {
                    itemList.add(
                        //Add association group header
                        AssociationItem(
                            association?.groupId ?: 0, -1, true, ""
                        )
                    )
                    //Add devices in the association group
                    association?.nodeIds?.forEach {

                        // Nodes without a name are dropped. For example, for group 3 with nodeIds
                        // [1, 7], if getNodeName returns a name for node 1 but null for node 7,
                        // the list gets header (3, -1) and row (3, 1) only.
                        val nodeName = getNodeName(allDevices?.toList(), it)

                        if (!nodeName.isNullOrEmpty())
                            itemList.add(
                                AssociationItem(association.groupId ?: 0, it ?: 0, false, nodeName)
                            )
                    }
                }
            }
        }

        // An empty result swaps in layout_empty.
        if (itemList.isEmpty())
            view!!.recycler_view_device_associations.showEmptyView(
                view!!.layout_empty
            )
        else {
            adapter.notifyDataSetChanged()
            view!!.recycler_view_device_associations.hideEmptyView()
        }
    }

    //Show dialog that confirms removal action of a device from the association group
    private fun showRemoveAssociationDeviceDialogConfirmation(association: AssociationItem) {

        AlertDialog.Builder(context)
            .setTitle(getString(R.string.confirmation))
            .setMessage(getString(R.string.remove_device_association))
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->

                val associationDevice = Device(nodeId = association.nodeId, status = 0)
                // If no target device is known, confirming does nothing.
                device?.let {

                    // When allDevices has no entry for the node, a bare Device carrying only its
                    // nodeId and status 0 is sent instead.
                    val removedDevice =
                        it.getDevice(allDevices, association.nodeId) ?: associationDevice
                    viewModel.removeDeviceAssociation(
                        it, removedDevice,
                        association.groupId
                    )
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->}
            .show()
    }

    //Show instructions for removing a association from a device
    private fun showRemoveDeviceAssociationInstructions() {

        // The dialog is not cancelable, so it closes only through OK.
        AlertDialog.Builder(context).run {
            setTitle(getString(R.string.device_association))
            setMessage(getString(R.string.device_association_instructions))
            setPositiveButton(getString(R.string.ok)) { _, _ ->

                showLoadingDialog(getString(R.string.removing))
                // Tapping OK shows a removing dialog that is hidden 18000 ms later.
                Handler().postDelayed({

                    hideLoadingDialog()
                }, REMOVE_DEVICE_ASSOCIATION_WAITING_TIME)
            }
            setCancelable(false)
            create().show()
        }

        // This timer starts when the instructions appear, not when OK is tapped, and also calls
        // hideLoadingDialog after 18000 ms; the two delays are counted from different moments.
        Handler().postDelayed({

            hideLoadingDialog()
        }, REMOVE_DEVICE_ASSOCIATION_WAITING_TIME)
    }

    //Show initial instructions on device association
    private fun showDeviceAssociationGuide() {

        val title = getString(R.string.device_association)
        val content = getString(R.string.device_association_guide)
        // The first fetch runs from this dialog's listener, so the list stays unfilled until the
        // guide dialog is answered.
        showSuccessfulDialog(title, content, DialogInterface.OnClickListener { _, _ ->

            viewModel.getDevices(device)
        })
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop, when the fragment is
     * registered; it reloads devices so that an association added on the add screen appears here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceAssociationAddCompleted(event: MessageEvent.DeviceAssociationAddActionCompletedEvent) {

        viewModel.getDevices(device)
    }
}
