/*
 * Asks the signed-in user for their password and reauthenticates them with an email credential
 * through FirebaseAuth, then reports the result to the host activity. onAttach requires the
 * activity to implement the listener. onCreateDialog builds the dialog, and onResume replaces the
 * OK button's handler so the dialog stays open while the input is checked and the request runs.
 * While the request runs, the entry layout is hidden and a progress layout is shown. Failure shows
 * the error and restores the entry layout; success reports true and closes the dialog, and Cancel
 * reports false.
 */
package com.milenia.farmsimple.login

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

class EnterPasswordFragment : DialogFragment() {

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Takes the default FirebaseAuth instance when the fragment object is constructed.
     */
    private var auth: FirebaseAuth? = FirebaseAuth.getInstance()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.fragment_enter_password, null)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Enter Password")
        builder.setView(dialogLayout)
        builder.setNegativeButton("Cancel") {dialog, _ ->
            mListener?.onFragmentInteraction(false)
            dialog.dismiss()
        }
        builder.setPositiveButton("OK", null)

        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Throws if the host does not implement the listener, so an attached fragment always has one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else throw RuntimeException(
            "$context must implement OnFragmentInteractionListener"
        )
    }

    /**
     * Once the listener is cleared on detach, the mListener?. calls made by later completions do
     * nothing.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * The buttons exist only after the dialog is shown, which is why the handler is attached here.
     * onResume can run more than once, and each run sets the handler again.
     */
    override fun onResume() {
        super.onResume()
        val dialog = dialog as AlertDialog

        // Passing the listener like this allows the positive button to not dismiss the dialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val passwordView = dialog.findViewById<EditText>(R.id.enter_password_edit_text)
            val password = passwordView.text
            // An empty field shows a toast near the top, 80 px down, and leaves the dialog
            // unchanged for another try.
            if (password.isEmpty()) {
                val password_error = Toast.makeText(context, "A password was not specified", Toast.LENGTH_SHORT)
                password_error.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, 80)
                password_error.show()
            } else {
                dialog.findViewById<View>(R.id.password_entry_layout).visibility = View.GONE
                dialog.findViewById<View>(R.id.password_progress_layout).visibility = View.VISIBLE

                // Requires a signed-in user who has an email address; the credential uses the text
                // currently in the field.
                val user = auth?.currentUser!!
                val authLogin = EmailAuthProvider.getCredential(user.email!!, passwordView.text.toString())
                user.reauthenticate(authLogin)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Error")
                            // The error dialog shows the failure's localized message, and the
                            // entry layout comes back so the user can retry.
                            builder.setMessage(task.exception!!.localizedMessage)
                            builder.setPositiveButton("OK") { dialogErr, _ -> dialogErr.dismiss()}
                            builder.create().show()

                            dialog.findViewById<View>(R.id.password_entry_layout).visibility = View.VISIBLE
                            dialog.findViewById<View>(R.id.password_progress_layout).visibility = View.GONE
                        } else {
                            // On success the host is told true and the dialog is closed by code,
                            // since OK no longer dismisses it by itself.
                            mListener?.onFragmentInteraction(true)
                            dialog.dismiss()
                        }
                    }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(authenticated: Boolean)
    }
}
