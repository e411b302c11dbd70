/*
 * Base of the screens. Once the view exists it calls setupUI, setupUiEvents and observe in that
 * order, so listeners and observers can rely on views set up first. It holds at most one loading
 * dialog, dismissed with the view. It also gives snackbar and dialog helpers tied to the current
 * view.
 */
package com.vq.vesta.views

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.vq.vesta.R
import org.koin.android.ext.android.inject

abstract class BaseFragment : Fragment() {

    val navigator: Navigator by inject()

    private var loadingDialog: ProgressDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        setupUiEvents()
        observe()
    }

    override fun onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view it belongs to.
        hideLoadingDialog()
        super.onDestroyView()
    }

    open fun setupUI() {}

    open fun setupUiEvents() {}

    open fun observe() {}

    fun showLoadingDialog(message: String? = null) {
        // Any earlier dialog is dismissed first, so repeated calls never leave an unreferenced
        // dialog on screen.
        hideLoadingDialog()
        loadingDialog = ProgressDialog(requireContext()).apply {
            setMessage(message ?: getString(R.string.please_wait))
            setCancelable(false)
            show()
        }
    }

    fun hideLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun showSnackBarError(message: String) {
        // requireView throws once the view is destroyed, so call this only between onViewCreated
        // and onDestroyView.
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    fun showSnackBarError(error: Throwable) {
        showSnackBarError(error.message ?: getString(R.string.error_unknown))
    }

    /** The message is HTML, so parts of it can be underlined or bold. */
    fun showSuccessfulDialog(
        title: String?,
        message: String,
        listener: DialogInterface.OnClickListener,
        cancelable: Boolean = true
    ) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(getString(R.string.ok), listener)
            .setCancelable(cancelable)
            .show()
    }

    fun hideKeyboard() {
        val inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the fragment's root view, so no focused view has to be found.
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
    }
}
