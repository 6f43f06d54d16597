/*
 * Shows the privacy policy page in a WebView inside an alert dialog and records whether the user
 * accepts it. Accept writes the current privacy id and the time in seconds through
 * GeneralHelper.general, reports true to the optional listener, then closes. Decline opens a
 * second confirmation dialog and reports false only if that choice is confirmed. The binding
 * exists from onCreateDialog until onDestroyView.
 */
package com.milenia.farmsimple.login

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentTermsOfUseBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper
import java.util.Date

class AcceptPrivacyPolicyFragment(private val mListener: OnPrivacyPolicyAcceptedListener? = null) : BaseDialogFragment() {

    interface OnPrivacyPolicyAcceptedListener {
        fun onPrivacyPolicyAcceptedChange(accepted: Boolean)
    }

    private var _binding: FragmentTermsOfUseBinding? = null
    // This property is only valid between onCreateDialog and onDestroyView.
    private val binding: FragmentTermsOfUseBinding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentTermsOfUseBinding.inflate(layoutInflater)
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())

        builder.setView(binding.root)
        builder.setTitle("Privacy Policy")

        // The spinner shows until the WebView reports that the page has finished loading.
        binding.loadingProgressBar.visibility = View.VISIBLE
        binding.webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Goes through the nullable field so that a page finishing after onDestroyView
                // does not touch a cleared binding.
                _binding?.loadingProgressBar?.visibility = View.GONE
            }
        }
        binding.webView.loadUrl("https://publisher.example/privacy-policy")

        // The buttons are added with null handlers and wired in the show listener, because
        // getButton only returns them once the dialog is shown. Setting the click listener
        // directly replaces the auto-dismiss, so the dialog closes only where the code calls
        // dismiss.
        builder.setNegativeButton("Decline", null)
        builder.setPositiveButton("Accept", null)
        val dialog = builder.create()

        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                val declineBuilder = android.app.AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                declineBuilder.setTitle("Decline Privacy Policy")
                declineBuilder.setMessage(
                    "Are you sure you wish to decline the privacy policy?\n\n" +
                            "This will log you out and cancel your account"
                )

                declineBuilder.setNegativeButton("Cancel") { declineDialog, _ ->
                    declineDialog.dismiss()
                }
                // Confirming reports false and closes both dialogs, while Cancel closes only the
                // confirmation and leaves the policy dialog open.
                declineBuilder.setPositiveButton("Decline") { declineDialog, _ ->
                    mListener?.onPrivacyPolicyAcceptedChange(false)
                    declineDialog.dismiss()
                    dialog.dismiss()
                }

                declineBuilder.create().show()
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Milliseconds are divided by 1000 as a double, so 1500 ms is stored as 1.5
                // seconds. If general is null, nothing is stored, but the listener is still told
                // true.
                GeneralHelper.general?.update(hashMapOf(
                    "privacyAgreedId" to GeneralHelper.commonSettings.currentPrivacyId,
                    "privacyAgreedDate" to Date().time.toDouble() / 1_000
                ))
                mListener?.onPrivacyPolicyAcceptedChange(true)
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
