/*
 * Displays the terms of use page in a WebView inside an alert dialog and captures whether the user
 * accepts the terms. On Accept, the current terms id and the time in seconds are written through
 * GeneralHelper.general, the optional listener receives true, and the dialog closes. On Decline, a
 * second dialog asks for confirmation, and false is reported only when the user confirms. The
 * binding is valid from onCreateDialog to onDestroyView.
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

class AcceptTermsOfUseFragment(private val mListener: OnTermsAcceptedListener? = null) : BaseDialogFragment() {

    interface OnTermsAcceptedListener {
        fun onTermsAcceptedChange(accepted: Boolean)
    }

    private var _binding: FragmentTermsOfUseBinding? = null
    // This property is only valid between onCreateDialog and onDestroyView.
    private val binding: FragmentTermsOfUseBinding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentTermsOfUseBinding.inflate(layoutInflater)
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())

        builder.setView(binding.root)
        builder.setTitle("Terms of Use")

        // The progress bar stays visible until the WebView signals that the page has finished.
        binding.loadingProgressBar.visibility = View.VISIBLE
        binding.webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The nullable field is read here because the page can finish after onDestroyView
                // has cleared the binding.
                _binding?.loadingProgressBar?.visibility = View.GONE
            }
        }
        binding.webView.loadUrl("https://publisher.example/terms-of-use")

        // The null handlers keep the buttons from having their own actions; they get real
        // listeners in the show listener, after the buttons exist. A direct listener stops the
        // automatic dismiss, so the dialog closes only on explicit dismiss calls.
        builder.setNegativeButton("Decline", null)
        builder.setPositiveButton("Accept", null)
        val dialog = builder.create()

        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                val declineBuilder = android.app.AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                declineBuilder.setTitle("Decline Terms of Use")
                declineBuilder.setMessage(
                    "Are you sure you wish to decline the terms?\n\n" +
                            "This will log you out and cancel your account"
                )

                declineBuilder.setNegativeButton("Cancel") { declineDialog, _ ->
                    declineDialog.dismiss()
                }
                // Confirming the decline reports false and closes both dialogs; Cancel closes only
                // the confirmation.
                declineBuilder.setPositiveButton("Decline") { declineDialog, _ ->
                    mListener?.onTermsAcceptedChange(false)
                    declineDialog.dismiss()
                    dialog.dismiss()
                }

                declineBuilder.create().show()
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // The timestamp is stored as fractional seconds, so 2500 ms becomes 2.5. When
                // general is null, no update happens, yet true is still reported.
                GeneralHelper.general?.update(hashMapOf(
                    "termsAgreedId" to GeneralHelper.commonSettings.currentTermsId,
                    "termsAgreedDate" to Date().time.toDouble() / 1_000
                ))
                mListener?.onTermsAcceptedChange(true)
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
