/*
 * Creates a new subscriber account. create checks the two form fields and asks the user to confirm
 * the email. It then creates a Firebase Auth user with a random password and writes the
 * subscriber's first records to the Realtime Database in one multi-path update. After a successful
 * write it fills GeneralHelper's shared general, grain, timesheet and subscription objects with
 * defaults bound to the new subscriber's paths. Two seconds later signUpUpdates sends a password
 * reset email, stores the login email and opens LoginActivity. Each failure path ends in an error
 * dialog.
 */
package com.milenia.farmsimple.login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.FuelUnits
import com.milenia.farmsimple.models.General
import com.milenia.farmsimple.models.PaddockUnits
import com.milenia.farmsimple.models.SiloUnits
import com.milenia.farmsimple.models.Subscription
import com.milenia.farmsimple.models.Units
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.settings.GrainSettings
import com.milenia.farmsimple.models.settings.TimesheetSettings
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.UUID

class SignUpActivity: AppCompatActivity() {

    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Holds the newly pushed subscribers/<key> location once auth succeeds. Every database path
     * and snapshot reference below is built from its key.
     */
    private var subscriptionRef: DatabaseReference? = null
    private var auth: FirebaseAuth? = FirebaseAuth.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.sign_up_button).setOnClickListener {
            GeneralHelper.hideSoftKeyboard(this)
            create()
        }

        findViewById<TextView>(R.id.terms_text_view).setOnClickListener {
            TermsOfUseFragment().show(supportFragmentManager, "dialog")
        }

        findViewById<TextView>(R.id.privacy_policy_text_view).setOnClickListener {
            PrivacyPolicyFragment().show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Checks the name before the email, so when both are empty only the name error appears.
     * Whitespace-only input passes these checks because only emptiness is tested.
     */
    fun create() {
        val subscriberName = findViewById<EditText>(R.id.subscriber_name_edit_text)
        val ownerEmail    = findViewById<EditText>(R.id.owner_email_edit_text)
        if (subscriberName.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The subscriber name was not specified")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        } else if (ownerEmail.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The owner email address was not specified")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Sign Up")
            builder.setMessage("You are signing up with the email\n'${ownerEmail.text}'.\n\nPlease check this is correct before continuing - an email will be sent to this account, which you will need to use to set your password")
            builder.setPositiveButton("OK") { _, _ ->
                val signUpForm = findViewById<LinearLayout>(R.id.sign_up_form)
                // The form stays hidden behind the progress view until a result arrives. The auth
                // failure branch and the write failure branch swap the two views back.
                signUpForm.visibility = View.GONE
                val signUpProgress = findViewById<RelativeLayout>(R.id.sign_up_progress)
                signUpProgress.visibility = View.VISIBLE

                // Create a random password
                val password = UUID.randomUUID().toString()
                // The random password is never shown, so the user can only get in through the
                // reset email that signUpUpdates sends. That is why the confirmation dialog asks
                // them to check the address. The email is trimmed here, in the user record and in
                // signUpUpdates, so all three use the same value.
                auth!!.createUserWithEmailAndPassword(ownerEmail.text.toString().trim(), password)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Sign up in database
                            subscriptionRef = db.child("subscribers").push()
                            // push() makes a new unique child key locally, without a server round
                            // trip. That key identifies the subscriber in every path below.
                            if (subscriptionRef != null) {
                                val user = auth!!.currentUser
                                if (user != null) {
                                    val userId = user.uid
                                    // All paths go into one map so that updateChildren writes the
                                    // general settings, the owner's user record and the users_pub
                                    // lookup from user id to subscriber key atomically. Either all
                                    // of them are stored or none are.
                                    val updates = HashMap<String, Any>()
                                    // General settings
                                    val generalVals = hashMapOf(
                                        "name" to subscriberName.text.toString(),
                                        "paddockUnits" to PaddockUnits.Hectares.ordinal,
                                        "fuelUnits"    to FuelUnits.Litres.ordinal,
                                        "siloUnits"    to SiloUnits.CubicMetres.ordinal,
                                        "units"        to Units.Metric.ordinal,
                                    )
                                    // Units are stored as enum ordinals, so reordering those enum
                                    // constants would change the meaning of values already saved.
                                    updates["subscribers/${subscriptionRef!!.key}/general"] = generalVals
                                    // First user to be owner
                                    val userVals = hashMapOf(
                                        "firstName"   to "",
                                        "lastName"    to "",
                                        "email"       to ownerEmail.text.toString().trim(),
                                        "permissions" to FsUserPermissions.Owner.raw,
                                    )
                                    // Add the subscriber user
                                    updates["subscribers/${subscriptionRef!!.key}/users/$userId"] = userVals
                                    // Add the public record
                                    updates["users_pub/$userId"] = subscriptionRef!!.key!!
                                    // Update children
                                    db.updateChildren(updates).addOnCompleteListener writeDone@{ writeTask ->
                                    if (!writeTask.isSuccessful) {
                                        // Remove the auth account so the same email can sign up again
                                        user.delete()
                                        // Puts the form back so the user can edit and retry after
                                        // the error dialog.
                                        signUpForm.visibility = View.VISIBLE
                                        signUpProgress.visibility = View.GONE
                                        signUpFailed()
                                        return@writeDone
                                    }
                                    // Set up the local library with default init
                                    GeneralHelper.general = General()
                                    // These objects are shared through GeneralHelper and replace
                                    // whatever was loaded before. Each snapshotRef points at the
                                    // new subscriber's node, so later saves land under
                                    // subscribers/<key>.
                                    GeneralHelper.general.name = subscriberName.text.toString()
                                    GeneralHelper.general.snapshotRef = db.child("subscribers/${subscriptionRef!!.key}/general")
                                    GeneralHelper.grainSettings = GrainSettings()
                                    GeneralHelper.grainSettings.snapshotRef = db.child("subscribers/${subscriptionRef!!.key}/grainSettings")
                                    GeneralHelper.timesheetSettings = TimesheetSettings()
                                    GeneralHelper.timesheetSettings.snapshotRef = db.child("subscribers/${subscriptionRef!!.key}/timesheetSettings")
                                    // Empty subscription to start with
                                    GeneralHelper.subscription = Subscription()
                                    GeneralHelper.subscription.id = subscriptionRef!!.key.toString()
                                    // The new subscription starts with a limit of 10 users and
                                    // otherwise keeps the defaults of Subscription().
                                    GeneralHelper.subscription.maxUsers = 10
                                    GeneralHelper.subscription.snapshotRef = db.child("subscribers/${subscriptionRef!!.key}/subscription")
                                    // Wait two seconds before finishing the sign-up
                                    val timer = java.util.Timer()
                                    // The Timer runs its task on a background thread, so the work
                                    // is posted back with runOnUiThread before it touches views or
                                    // starts activities. cancel and purge stop the timer thread
                                    // after this single run, and signUpUpdates follows about 2000
                                    // ms after the write completes.
                                    timer.schedule(object : java.util.TimerTask() {
                                        override fun run() {
                                            runOnUiThread {
                                                timer.cancel()
                                                timer.purge()
                                                signUpUpdates()
                                            }
                                        }
                                    }, 2000)
                                    }
                                }
                                else {
                                    // Reached when Auth reports success but has no current user.
                                    // Only the generic error dialog is shown.
                                    signUpFailed()
                                }
                            }
                            else {
                                signUpFailed()
                            }
                        }
                        else {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Error")
                            // Shows the message from the Firebase Auth exception, for example when
                            // the email is malformed or already in use.
                            builder.setMessage(task.exception?.localizedMessage.toString())
                            builder.setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            // Remove progress, re-enable form
                            signUpForm.visibility = View.VISIBLE
                            signUpProgress.visibility = View.GONE
                        }
                    }
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }
    }

    /**
     * Runs only after the database write has succeeded. It reads the email again from the form
     * field and trims it as create did, so the reset email and the stored login address match the
     * account.
     */
    fun signUpUpdates() {
        // Update the login activity to auto-populate email address
        val ownerEmail    = findViewById<EditText>(R.id.owner_email_edit_text)
        val loginEmail = ownerEmail.text.toString().trim()

        // Reset password, which will send an email to this account
        auth?.sendPasswordResetEmail(loginEmail)

        // The inner apply block only groups the puts, and the outer apply() commits them
        // asynchronously. The counter starts at 0 for the new account.
        getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
            .edit().apply {
                putString("loginEmailAddress", loginEmail)
                putInt("numLoginsWithoutVerification", 0)
            }.apply()

        // Mark the subscription as created
        GeneralHelper.didCreateSubscription()

        // Finishing after starting LoginActivity keeps the sign-up screen off the back stack.
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Generic error dialog for when the account or its database records could not be created. It
     * does not touch the form or progress views, so callers that need the form back restore it
     * themselves.
     */
    private fun signUpFailed() {
        // Show an error message
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage("Creation of your FarmSimple account failed.\n\nPlease try again or contact support")
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

}
