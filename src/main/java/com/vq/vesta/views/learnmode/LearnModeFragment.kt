/*
 * Runs the learn-mode screen. When the view is created it asks the view model whether devices
 * exist, then shows either a learn-enabled or a scan-only button state and subscribes to DSK
 * messages. Each LiveData observer maps the ProcessState Loading, Fail, Success and Final cases
 * onto the shared loading dialog, snackbars, dialogs and navigation. An incoming DSK follows one
 * of two paths, chosen by whether the learn button is enabled: it is either held in fullDSK for
 * the learn-mode dialog chain or passed straight to the add-DSK dialog. EventBus stays registered
 * from onStart to onStop, and the DSK subscription is dropped in onDestroyView.
 */
package com.vq.vesta.views.learnmode

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.vq.vesta.R
import com.vq.vesta.data.model.MessageEvent
import com.vq.vesta.mqtt.response.DSKResponse
import com.vq.vesta.util.extension.disable
import com.vq.vesta.util.extension.enable
import com.vq.vesta.util.extension.get5FirstDSKNumber
import com.vq.vesta.util.extension.getPartialDSKNumber
import com.vq.vesta.util.extension.isVisible
import com.vq.vesta.util.extension.visible
import com.vq.vesta.views.BaseFragment
import com.vq.vesta.views.home.adddsk.AddDskFragment
import com.vq.vesta.views.model.ProcessState
import kotlinx.android.synthetic.main.fragment_learn_mode.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LearnModeFragment : BaseFragment() {
    companion object {
        fun newInstance() = LearnModeFragment()
        const val TAG = "LearnModeFragment"
    }

    private val eventBus: EventBus by inject()
    private val viewModel: LearnModeViewModel by viewModel()
    /**
     * Kept so the DSK observer can tell whether the next-step dialog is still on screen; stays
     * null until showDialogNextStep runs.
     */
    private var dialogMessageAfterLearnModeClicked: AlertDialog? = null
    /**
     * Latest DSK suffix received in the learn UI, read when OK is pressed on the next-step dialog;
     * while it is null that OK press shows nothing.
     */
    private var fullDSK: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_learn_mode, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the chain: the result arrives in checkHasDevicesLiveData, whose Success branch
        // picks the UI and then subscribes to DSK messages.
        viewModel.checkHasDevices()
    }

    override fun onStart() {
        super.onStart()
        eventBus.register(this)
    }

    override fun observe() {
        super.observe()
        viewModel.checkHasDevicesLiveData.observe(this, Observer {
            when (it) {
                is ProcessState.Loading -> showLoadingDialog(getString(R.string.wait))
                is ProcessState.Fail -> showSnackBarError(it.error)
                is ProcessState.Success -> {
                    // true selects the scan UI with the learn button disabled; false or null
                    // selects the learn UI.
                    if (it.data == true) scanUI() else learnModeUI()
                    // Subscribes only after the button state is set, because the DSK observer
                    // routes each response by button_learn.isEnabled.
                    viewModel.subscribeToDSK()
                }
                is ProcessState.Final -> hideLoadingDialog()
            }
        })

        viewModel.dskProcess.observe(this, Observer {
            if (it is ProcessState.Success) {
                val response = it.data as DSKResponse
                // The learn UI (learn button enabled) keeps the DSK for the next-step dialog; the
                // scan UI adds it right away
                if (button_learn.isEnabled) {
                    fullDSK = response.body.dskSuffix
                    // Only a dismissed dialog triggers this: if the dialog was never created, null
                    // == false is false, so the DSK waits in fullDSK; if the dialog is still
                    // showing, it waits for the OK press.
                    if (dialogMessageAfterLearnModeClicked?.isShowing == false) {
                        showFullDSK(response.body.dskSuffix)
                    }
                } else {
                    // The scan observer has no Success or Final branch, so the loading dialog
                    // opened for scanDevices is closed here when a DSK arrives.
                    hideLoadingDialog()
                    openAddDSKDialog(response.body.dskSuffix)
                }
            }
        })
        viewModel.enableLearnModeLiveData.observe(this, Observer {
            when (it) {
                is ProcessState.Loading -> showLoadingDialog(getString(R.string.wait))
                is ProcessState.Fail -> showSnackBarError(it.error)
                is ProcessState.Success -> {
                    // The same enableLearnMode call is used to turn learn mode on and off; if the
                    // view model still reports learn mode, the screen returns home; otherwise the
                    // DSK dialog chain begins.
                    if (viewModel.isLearnMode()) {
                        goBackToHomeScreen()
                    } else {
                        showDialogNextStep()
                    }
                }
                is ProcessState.Final -> hideLoadingDialog()
            }
        })
        // Only Loading and Fail are handled; on success the loading dialog stays up until a DSK
        // response hides it.
        viewModel.scanDevicesLiveData.observe(this, Observer {
            when (it) {
                is ProcessState.Loading -> showLoadingDialog(getString(R.string.wait))
                is ProcessState.Fail -> {
                    hideLoadingDialog()
                    showSnackBarError(it.error)
                }
            }
        })
        viewModel.removeDevicesLiveData.observe(this, Observer {
            when (it) {
                is ProcessState.Loading -> showLoadingDialog(getString(R.string.wait))
                is ProcessState.Fail -> showSnackBarError(it.error)
                is ProcessState.Final -> hideLoadingDialog()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the DSK subscription that the Success branch of checkHasDevicesLiveData started.
        viewModel.unSubscribe()
    }

    override fun onStop() {
        super.onStop()
        eventBus.unregister(this)
    }

    override fun setupUiEvents() {
        button_learn.setOnClickListener {
            // When learn mode is active, enableLearnMode is reached only after the confirmation
            // and information dialogs are both accepted.
            if (viewModel.isLearnMode()) {
                showRemoveLearnModeConfirmation()
            } else {
                viewModel.enableLearnMode()
            }
        }
        button_scan.setOnClickListener { viewModel.scanDevices() }
        button_remove.setOnClickListener { viewModel.removeDevices() }
        toolbar_learn_mode.setOnBackClickListener { goBack() }
    }

    private fun learnModeUI() {
        button_learn.visible()
        button_learn.enable()
        button_learn.setTextColor(requireContext().getColor(R.color.white))
    }

    private fun scanUI() {
        button_learn.visible()
        button_learn.disable()
        button_learn.setTextColor(requireContext().getColor(R.color.greyish))
    }

    private fun showFullDSK(fullDSK: String) {
        // Wraps the get5FirstDSKNumber part in underline tags and appends the getPartialDSKNumber
        // part; OK moves on to the dismiss dialog.
        showSuccessfulDialog(getString(R.string.dsk_information), "<u>${fullDSK.get5FirstDSKNumber()}</u>${fullDSK.getPartialDSKNumber()}",
            DialogInterface.OnClickListener { _, _ ->
                showDismissFullDSKDialog()
            })
    }

    private fun showRemoveLearnModeConfirmation() {
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.confirm))
            .setMessage(getString(R.string.msg_learn_mode_removal_warning))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok))
            { _, _ ->
                showLearnModeRemovalInformation()
            }
            .setNegativeButton(getString(R.string.cancel))
            { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    private fun showLearnModeRemovalInformation() {
        // The title is empty and false is passed as the last argument; OK sends enableLearnMode,
        // and its Success then goes home through the isLearnMode branch.
        showSuccessfulDialog("", getString(R.string.msg_learn_mode_removal_information),
            DialogInterface.OnClickListener { _, _ ->
                viewModel.enableLearnMode()
            }, false)
    }

    private fun showDismissFullDSKDialog() {
        showSuccessfulDialog(getString(R.string.dsk_information), getString(R.string.learn_mode_dismiss_full_dsk_message),
            DialogInterface.OnClickListener { _, _ ->
                eventBus.post(MessageEvent.LearnModeStarted())
                goBackToHomeScreen()
            })
    }

    private fun showDialogNextStep() {
        // Stored so the DSK observer can check isShowing; each call replaces the earlier
        // reference.
        dialogMessageAfterLearnModeClicked = AlertDialog.Builder(context)
            .setTitle(getString(R.string.title_learn_mode))
            .setMessage(getString(R.string.msg_after_learn_mode_clicked))
            .setPositiveButton(getString(R.string.ok))
            { _, _ ->
                fullDSK?.let {
                    showFullDSK(it)
                }
            }
            .show()
    }

    private fun openAddDSKDialog(dskSuffix: String) {
        navigator.showDialogFragment(
            requireActivity().supportFragmentManager,
            AddDskFragment.newInstance(dskSuffix),
            "AddDskFragment"
        )
    }

    private fun goBack() {
        hideKeyboard()
        navigator.popFragment(requireActivity().supportFragmentManager)
    }

    private fun goBackToHomeScreen() {
        // Skips navigation when a late callback arrives after the fragment has been detached,
        // where requireActivity would throw.
        if (activity != null && isAdded) {
            // Pops the back stack back to the entry tagged DashboardFragment inside
            // frame_container.
            navigator.popFragmentUntilTag(
                requireActivity().supportFragmentManager,
                R.id.frame_container,
                "DashboardFragment"
            )
        }
    }

    /**
     * Delivered on the main thread, so the dialog is built on the UI thread, and only while
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDSKAddedEvent(event: MessageEvent.DSKAddedEvent) {
        showSuccessfulDialog(
            getString(R.string.title_learn_mode),
            getString(R.string.learn_mode_post_submit_dsk_message),
            DialogInterface.OnClickListener { _, _ ->
                goBackToHomeScreen()
            })
    }
}
