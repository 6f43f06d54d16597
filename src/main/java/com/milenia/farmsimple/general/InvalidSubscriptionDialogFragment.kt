/*
 * Shows a modal alert built from the invalid-subscription layout, with a single OK button that
 * only dismisses it.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.milenia.farmsimple.R

class InvalidSubscriptionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Inflated with no parent because the AlertDialog becomes the view's container once
        // setView attaches it.
        val v = requireActivity().layoutInflater
            .inflate(R.layout.fragment_invalid_subscription, null)

        // Styled with AlertDialogTheme; requireActivity above has already thrown if the fragment
        // were detached, so the activity used here is present.
        val builder = AlertDialog.Builder(activity as Context?, R.style.AlertDialogTheme)
            .setView(v)
            .setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }

        return builder.create()
    }

}
