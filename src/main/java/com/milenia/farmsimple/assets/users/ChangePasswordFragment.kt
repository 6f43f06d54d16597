/*
 * Lets the signed-in Firebase user change their password from a dialog with current, new and
 * confirm fields. onCreateDialog builds the dialog and leaves OK without a handler. onResume
 * attaches the OK handler, which checks the fields, swaps the entry layout for the progress layout
 * and re-authenticates with the email and current password. handleReauthentication receives that
 * result and, on success, calls updatePassword. Any failure shows an error dialog and brings the
 * entry layout back.
 */
package com.milenia.farmsimple.assets.users

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class ChangePasswordFragment : DialogFragment() {

    /**
     * Read only by the OK handler, which takes currentUser from it; the handler requires a
     * signed-in user.
     */
    private var auth: FirebaseAuth? = FirebaseAuth.getInstance()

    companion object {

        // Being in the companion, it has no fragment instance of its own, so the fragment, dialog,
        // user and new-password field are passed in from the OK handler.
        private fun handleReauthentication(
            fragment: ChangePasswordFragment,
            alertDialog: AlertDialog,
            user: FirebaseUser,
            newPasswordEditText: EditText,
            res: Task<Void>) {

            if (!res.isSuccessful) {

                // The task may finish after the fragment has lost its context; then no error
                // dialog is shown, but the layouts are still restored.
                if (fragment.context != null) {
                    val builder = AlertDialog.Builder(fragment.context!!)
                    builder.setTitle("Error")
                    builder.setMessage(res.exception!!.localizedMessage)
                    builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    builder.create().show()
                }
                // Putting the entry fields back lets the user correct the current password and
                // press OK again.
                alertDialog.findViewById<View>(R.id.password_entry_layout).visibility = View.VISIBLE
                alertDialog.findViewById<View>(R.id.password_progress_layout).visibility = View.GONE
            } else {
                // Re-authenticated, so the new password can now be set
                user.updatePassword(newPasswordEditText.text.toString())
                    .addOnCompleteListener {

                        // A failed update, for example a password the server rejects, gets the
                        // same error handling as a failed re-authentication.
                        if (!it.isSuccessful) {

                            if (fragment.context != null) {
                                val builder = AlertDialog.Builder(fragment.context!!)
                                builder.setTitle("Error")
                                builder.setMessage(it.exception!!.localizedMessage)
                                builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                                builder.create().show()
                            }
                            alertDialog.findViewById<View>(R.id.password_entry_layout).visibility =
                                View.VISIBLE
                            alertDialog.findViewById<View>(R.id.password_progress_layout).visibility =
                                View.GONE
                        } else {
                            val builder = AlertDialog.Builder(fragment.context)
                            builder.setTitle("Change Password")
                            builder.setMessage("Password changed")
                            // The password dialog is dismissed only when the user confirms the
                            // success message, and the entry layout is restored underneath it
                            // first.
                            builder.setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                                alertDialog.dismiss()
                            }
                            builder.create().show()
                            alertDialog.findViewById<View>(R.id.password_entry_layout).visibility =
                                View.VISIBLE
                            alertDialog.findViewById<View>(R.id.password_progress_layout).visibility =
                                View.GONE
                        }
                    }
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragment: View = requireActivity().layoutInflater.inflate(R.layout.fragment_change_password, null)
        fragment.findViewById<View>(R.id.current_password_edit_text).requestFocus()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Change Password")
        builder.setView(fragment)
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        // The click listener is set in onResume so the dialog stays open on validation errors
        builder.setPositiveButton("OK", null)
        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        // By onResume the dialog has been shown, so getButton returns the real OK button whose
        // listener is replaced here.
        val alertDialog = dialog as AlertDialog

        val self = this
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val currentPasswordEditText = alertDialog.findViewById<EditText>(R.id.current_password_edit_text)
            val newPasswordEditText = alertDialog.findViewById<EditText>(R.id.new_password_edit_text)
            val confirmNewPasswordEditText = alertDialog.findViewById<EditText>(R.id.confirm_password_edit_text)

            // The checks run in order and only the first failure is reported, each as a toast. For
            // example, new "abc" with confirm "abd" reports the mismatch, and "abc" in all three
            // fields reports the same-password message.
            if (currentPasswordEditText.text.toString().isEmpty()) {
                Toast.makeText(self.context, "The current password was not specified", Toast.LENGTH_SHORT).show()
            } else if (newPasswordEditText.text.toString().isEmpty()) {
                Toast.makeText(self.context, "The new password was not specified", Toast.LENGTH_SHORT).show()
            } else if (confirmNewPasswordEditText.text.toString().isEmpty()) {
                Toast.makeText(self.context, "The confirm password was not specified", Toast.LENGTH_SHORT).show()
            } else if (newPasswordEditText.text.toString() != confirmNewPasswordEditText.text.toString()) {
                Toast.makeText(self.context, "The new and confirm new password do not match", Toast.LENGTH_SHORT).show()
            } else if (newPasswordEditText.text.toString() == currentPasswordEditText.text.toString()) {
                Toast.makeText(self.context, "The new password is the same as the current password", Toast.LENGTH_SHORT).show()
            } else {
                // Hide the entry fields and show progress while the password is changed
                alertDialog.findViewById<View>(R.id.password_entry_layout).visibility = View.GONE
                // These two views are restored by every completion path in handleReauthentication,
                // so a failure never leaves only the progress layout showing.
                alertDialog.findViewById<View>(R.id.password_progress_layout).visibility = View.VISIBLE

                // Re-authenticate the current user with the current sign in credentials
                val user = self.auth?.currentUser!!
                // The credential pairs the account's email with the typed current password, so
                // this user must have an email.
                val credential = EmailAuthProvider.getCredential(user.email!!, currentPasswordEditText.text.toString())

                // The new-password field is handed over rather than its text, so updatePassword
                // reads whatever it holds when re-authentication completes.
                user.reauthenticate(credential)
                    .addOnCompleteListener { res -> handleReauthentication(self, alertDialog, user, newPasswordEditText, res) }
            }
        }
    }
}
