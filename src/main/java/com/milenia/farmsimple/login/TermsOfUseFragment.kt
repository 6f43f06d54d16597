/*
 * Shows the terms of use web page in an alert dialog built on an inflated
 * FragmentTermsOfUseBinding. A progress bar stays visible until the WebView's client reports that
 * the page has finished loading. Owners also get a line with the stored terms acceptance date,
 * with the WebView's bottom margin widened to make room for it. The binding is created in
 * onCreateDialog and cleared in onDestroyView.
 */
package com.milenia.farmsimple.login

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog

import com.milenia.farmsimple.databinding.FragmentTermsOfUseBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.utils.GeneralHelper

import kotlin.math.roundToInt

class TermsOfUseFragment: BaseDialogFragment() {

    private var _binding: FragmentTermsOfUseBinding? = null
    private val binding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        _binding = FragmentTermsOfUseBinding.inflate(layoutInflater)

        // Build the dialog and set up the button click handlers
        val builder = AlertDialog.Builder(requireActivity())

        builder.setView(binding.root)
        builder.setTitle("Terms of Use")
        binding.loadingProgressBar.visibility = View.VISIBLE
        if (GeneralHelper.user.permissions() == FsUserPermissions.Owner) {
            val scale = context?.resources?.displayMetrics?.density
            // Turns 30 dp into pixels and rounds. For example, a density of 3.0 gives exactly 90
            // px, and a density of 2.625 gives 78.75, which rounds to 79 px.
            val margin = (30 * scale!!).roundToInt()
            val layoutParams = binding.webView.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.setMargins(0, 0, 0, margin)
            binding.webView.layoutParams = layoutParams
            binding.acceptedDateTextView.visibility = View.VISIBLE
            binding.acceptedDateTextView.text =
                "Accepted date: ${GeneralHelper.getShortDateTimeString(GeneralHelper.general.termsAgreedDate)}"
        }
        else {
            binding.acceptedDateTextView.visibility = View.GONE
        }
        binding.webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Uses the nullable field because loading can finish after onDestroyView has set
                // the binding to null, and the non-null getter would then throw.
                _binding?.loadingProgressBar?.visibility = View.GONE
            }
        }
        binding.webView.loadUrl("https://vendor.example/app-terms-of-use")
        builder.setPositiveButton("OK", null)

        // Create and return the dialog
        val dialog = builder.create()
        // getButton returns the positive button only after the dialog is shown, so the click
        // handler that dismisses it is set inside the show listener.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                dialog.dismiss()
            }
        }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

}
