/*
 * Lists the hub's devices through LocationDeviceAdapter and reloads them on swipe, after each
 * command and whenever the back stack empties. Rows forward switch, button and tap events here:
 * switch and button go to DashboardViewModel, and a tap opens a dialog leading to the device's
 * screens. Every screen is added to the activity's fragment manager, the same one that holds the
 * dashboard, so back-stack changes reach its listener.
 */
package com.vq.vesta.views.home.dashboard

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.vq.vesta.R
import com.vq.vesta.data.model.Device
import com.vq.vesta.data.source.AppRepository
import com.vq.vesta.views.BaseFragment
import com.vq.vesta.views.Navigator
import com.vq.vesta.views.home.deviceassociation.DeviceAssociationFragment
import com.vq.vesta.views.home.devicesettings.DeviceSettingsFragment
import com.vq.vesta.views.home.room.adapter.LocationDeviceAdapter
import com.vq.vesta.views.hub.SettingFragment
import com.vq.vesta.views.model.ProcessState
import kotlinx.android.synthetic.main.fragment_dashboard.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/** The first screen: the hub's devices. */
class DashboardFragment : BaseFragment(), LocationDeviceAdapter.Listener {

    private val viewModel: DashboardViewModel by viewModel()
    private val appRepository: AppRepository by inject()
    /**
     * Built in setupUI; observe writes into it, so it must exist before the first result arrives.
     */
    private lateinit var adapter: LocationDeviceAdapter
    /**
     * The last loaded list, kept only to hand the association screen every device.
     */
    private var devices = listOf<Device>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dashboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads on every new view, including one rebuilt after a configuration change.
        viewModel.getDevices()
    }

    override fun setupUI() {
        adapter = LocationDeviceAdapter(this, appRepository)
        recycler_view_devices.layoutManager = LinearLayoutManager(requireContext())
        recycler_view_devices.adapter = adapter
    }

    /** The devices are read again when the user comes back from the screens above. */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // The dashboard has no entry of its own, so a count of zero means every screen above it is
        // gone.
        if (parentFragmentManager.backStackEntryCount == 0) viewModel.getDevices()
    }

    override fun setupUiEvents() {
        swipe_refresh_devices.setOnRefreshListener { viewModel.getDevices() }
        // Added with a back-stack entry, so back returns here and the empty-stack listener reloads
        // the devices.
        toolbar_dashboard.setOnRightActionClickListener {
            navigator.addFragment(
                requireActivity().supportFragmentManager, R.id.frame_container, SettingFragment.newInstance(),
                SettingFragment.TAG, true, Navigator.AnimationType.RIGHT_LEFT
            )
        }
        // Added for each view and removed in onDestroyView, so a listener never outlives the views
        // it refreshes.
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDestroyView() {
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
    }

    override fun observe() {
        viewModel.devicesLiveData.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is ProcessState.Loading -> if (!swipe_refresh_devices.isRefreshing) {
                    recycler_view_devices.showLoadingView(progress_loading)
                }
                is ProcessState.Success -> {
                    // Success on this LiveData always carries DashboardData, as
                    // DashboardViewModel.load posts it.
                    val data = result.data as DashboardViewModel.DashboardData
                    devices = data.devices
                    adapter.setDevices(data.devices, data.canManage)
                    if (data.devices.isEmpty()) recycler_view_devices.showEmptyView(layout_empty)
                    else recycler_view_devices.hideEmptyView()
                }
                is ProcessState.Fail -> showSnackBarError(result.error)
                is ProcessState.Final -> {
                    // Final clears both spinners, whichever one the request started.
                    recycler_view_devices.hideLoadingView()
                    swipe_refresh_devices.isRefreshing = false
                }
            }
        })
    }

    override fun onSwitchChanged(device: Device, position: Int, isChecked: Boolean) {
        viewModel.switchDevice(device, isChecked)
    }

    override fun onBasicCommandButtonPressed(position: Int, item: Device.Item) {
        viewModel.sendBasicCommand(item)
    }

    /** The device's screens, in a plain list. */
    override fun onDeviceClicked(device: Device) {
        // Each entry holds a title, a tag and a factory, so only the chosen screen is built.
        val screens = listOf(
            Triple(R.string.device_settings, DeviceSettingsFragment.TAG) { DeviceSettingsFragment.newInstance(device) },
            Triple(R.string.device_association, DeviceAssociationFragment.TAG) {
                DeviceAssociationFragment.newInstance(device, ArrayList(devices))
            }
        )
        // which indexes screens in the same order the titles were listed.
        AlertDialog.Builder(requireContext())
            .setTitle(device.label)
            .setItems(screens.map { getString(it.first) }.toTypedArray()) { _, which ->
                navigator.addFragment(
                    requireActivity().supportFragmentManager, R.id.frame_container,
                    screens[which].third(), screens[which].second, true, Navigator.AnimationType.RIGHT_LEFT
                )
            }
            .show()
    }

    companion object {
        /**
         * The tag the dashboard is added under in MainActivity.
         */
        const val TAG = "DashboardFragment"
    }
}
