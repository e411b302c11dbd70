/*
 * A dialog that joins five typed digits to the DSK suffix from its arguments and hands the result
 * to AddDskViewModel. The ProcessState stream drives the button and the error text; success posts
 * an EventBus event and closes the dialog.
 */
package com.vq.vesta.views.home.adddsk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.vq.vesta.R
import com.vq.vesta.data.model.MessageEvent
import com.vq.vesta.util.extension.disable
import com.vq.vesta.util.extension.enable
import com.vq.vesta.util.extension.setOnSafeClickListener
import com.vq.vesta.util.extension.visible
import com.vq.vesta.views.model.ProcessState
import kotlinx.android.synthetic.main.fragment_add_dsk.*
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/** Asks for the first five digits of the DSK of the device being included and sends the whole DSK. */
class AddDskFragment : DialogFragment() {

    private val viewModel: AddDskViewModel by viewModel()
    private val eventBus: EventBus by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_add_dsk, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the argument the suffix is empty, and only the five digits are sent.
        val dskSuffix = requireArguments().getString(DSK_SUFFIX) ?: ""
        text_dsk_suffix.text = getString(R.string.dsk_suffix, dskSuffix)
        button_submit_dsk.setOnSafeClickListener {
            val pin = edit_text_dsk_pin.text.toString()
            // Exactly five digits are needed: "12345" sends 12345 followed by the suffix, while
            // "1234" or "12a45" shows the error instead.
            if (pin.length == 5 && pin.all { it.isDigit() }) viewModel.addDsk(pin + dskSuffix)
            else showError(getString(R.string.dsk_pin_invalid))
        }
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed and never reach
        // removed views.
        viewModel.addDskProcess.observe(viewLifecycleOwner, Observer {
            // Loading disables the button against double submits; Final, which comes after Success
            // or Fail, enables it again.
            when (it) {
                is ProcessState.Loading -> button_submit_dsk.disable()
                is ProcessState.Success -> {
                    // Other screens learn of the new DSK through EventBus; this dialog keeps no
                    // reference to them.
                    eventBus.post(MessageEvent.DSKAddedEvent())
                    dismiss()
                }
                is ProcessState.Fail -> showError(it.error.message ?: getString(R.string.error_unknown))
                is ProcessState.Final -> button_submit_dsk?.enable()
            }
        })
    }

    private fun showError(message: String) {
        text_dsk_error.text = message
        text_dsk_error.visible()
    }

    companion object {
        private const val DSK_SUFFIX = "DSK_SUFFIX"

        /**
         * The suffix travels in the arguments, so it is still there when the system recreates the
         * dialog.
         */
        fun newInstance(dskSuffix: String) = AddDskFragment().apply {
            arguments = Bundle().apply { putString(DSK_SUFFIX, dskSuffix) }
        }
    }
}
