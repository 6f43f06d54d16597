/*
 * Runs the email and password sign-in screen and, once a Firebase user is known, loads that user's
 * data from the Realtime Database before moving on to the next screen. Every start runs
 * checkForLoggedInUser, which either reuses a persisted session or waits for logIn to sign in and
 * then calls it again. A found user leads to loginUser, which chains listeners: the public user
 * record supplies a subscription id, which is then used to watch common settings, general data,
 * subscription data and the subscriber's user record, storing each result in GeneralHelper. The
 * user record cancels the 10 second timeout and, after a one second pause, calls showMainView. All
 * listeners are recorded in two parallel lists so onStop and the timeout dialog can detach them
 * together.
 */
package com.milenia.farmsimple.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.ActivityLoginBinding
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.models.General
import com.milenia.farmsimple.models.Subscription
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.settings.CommonSettings
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Timer
import java.util.TimerTask

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * The key is read from the launching intent in onCreate and forwarded unchanged to
     * MainActivity by showMainView.
     */
    companion object {
        // Auxiliary arguments
        const val ARG_LOGIN_MESSAGE = "login_message_arg"
    }

    private lateinit var binding: ActivityLoginBinding

    /**
     * Set only by checkForLoggedInUser, and cleared to null by the failure and sign-out paths.
     * loginUser and its listeners dereference it with !!, so it must be non-null before loginUser
     * runs.
     */
    var currentUser: FirebaseUser? = null
    /**
     * The timeout for loading the user record. Each loginUser call creates a new one, and it is
     * cancelled by userVEL, by onStop or by its own task.
     */
    var loginTimer: Timer? = null
    var auth: FirebaseAuth = FirebaseAuth.getInstance()
    var db: DatabaseReference = FirebaseDatabase.getInstance().reference

    private var loginMessage = ""
    /**
     * firebaseRefs and firebaseHandles are parallel lists: entry i of one belongs to entry i of
     * the other, and appendFirebaseObserver keeps them in step.
     */
    private val firebaseRefs = ArrayList<DatabaseReference>()
    private val firebaseHandles = ArrayList<ValueEventListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set up the login form.
        loginMessage = ""
        // The extra is optional. Without it loginMessage stays empty, and that empty string is
        // what showMainView forwards.
        if (intent.extras != null && intent.extras!!.containsKey(ARG_LOGIN_MESSAGE))
            loginMessage = intent.extras!!.getString(ARG_LOGIN_MESSAGE) ?: ""
        GeneralHelper.firebaseInitialised = true
        // Pressing done or enter on the password field only hides the keyboard and consumes the
        // event; it does not start a login.
        binding.password.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                GeneralHelper.hideSoftKeyboard(this);         // Code here executes on main thread after user presses button
                true
            } else
                false
        }
        binding.logInButton.setOnClickListener {
            GeneralHelper.hideSoftKeyboard(this);
            logIn()          // Code here executes on main thread after user presses button
        }
        binding.forgotPasswordTextView.setOnClickListener {
            forgotPasswordButton()
        }
        binding.loginSignUpTextView.setOnClickListener {
            signUp()
        }
        binding.loginTermsTextView.setOnClickListener {
            showTermsOfUse()
        }
        binding.loginPrivacyTextView.setOnClickListener {
            showPrivacyPolicy()
        }

        // This is the same preferences file that checkForLoggedInUser and userVEL write.
        // loginEmailAddress is saved there once a user record loads, so a returning user gets the
        // email prefilled and focus moved to the password.
        val sharedPreferences = getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        val loginEmailAddress = (sharedPreferences.getString("loginEmailAddress", "") ?: "")
        if (loginEmailAddress.isNotEmpty()) {
            binding.email.setText(loginEmailAddress)
            binding.password.requestFocus()
        }
    }

    /**
     * Runs on every start, including after onStop has removed all listeners, so a user who is
     * still signed in goes through loginUser again.
     */
    override fun onStart() {
        super.onStart()
        checkForLoggedInUser()
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private fun logIn() {
        // Reset errors.
        binding.email.error = null
        binding.password.error = null

        // Store values at the time of the login attempt.
        val email = binding.email.text.toString()
        val password = binding.password.text.toString()

        // The checks below run in order and stop at the first failure, so at most one field shows
        // an error and gets focus. For example, an empty email hides any password problem until
        // the email is fixed.
        var cancel = false
        var focusView: View? = null

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            binding.email.error = getString(R.string.error_field_required)
            focusView = binding.email
            cancel = true
        } else if (!isEmailValid(email)) {
            binding.email.error = getString(R.string.error_invalid_email)
            focusView = binding.email
            cancel = true
        } else if (TextUtils.isEmpty(password)) {
            binding.password.error = getString(R.string.error_field_required)
            focusView = binding.password
            cancel = true
        } else if (!isPasswordValid(password)) {
            binding.password.error = getString(R.string.error_invalid_password)
            focusView = binding.password
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // The button stays disabled and the progress stays shown until the failure dialog's
            // OK, or a path inside loginUser, re-enables them.
            binding.logInButton.isEnabled = false
            showProgress(true)
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // checkForLoggedInUser picks up auth.currentUser here. onStart has already set
                    // hasLaunchedOnce by now, so the new session is kept rather than signed out.
                    checkForLoggedInUser()
                } else {
                    // If sign in fails, display a message to the user.
                    // Builder
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                    builder.setTitle("Log In")
                    builder.setMessage(task.exception!!.localizedMessage)
                    // Add the buttons
                    builder.setPositiveButton("OK") { dialog, _ ->
                        currentUser = null
                        binding.logInButton.isEnabled = true
                        showProgress(false)
                        dialog.dismiss()
                    }

                    // Create and show the AlertDialog
                    builder.create().show()
                }
            }
        }
    }

    private fun forgotPasswordButton() {
        // Store values at the time of the login attempt.
        val email = binding.email.text.toString()
        // Uses the same email rules as logIn but moves no focus. An invalid email only shows the
        // field error and no dialog opens.
        var cancel = false

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            binding.email.error = getString(R.string.error_field_required)
            cancel = true
        } else if (!isEmailValid(email)) {
            binding.email.error = getString(R.string.error_invalid_email)
            cancel = true
        }

        if (!cancel) {
            // Builder
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Forgot Password")
            builder.setMessage("Are you sure you wish to reset your password?")
            // Add the buttons
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                showProgress(true)
                // The progress view is shown while the request runs and is hidden only when the
                // user confirms the result dialog, whether the request succeeded or failed.
                auth.sendPasswordResetEmail(email).addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Builder
                        val resultBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                        resultBuilder.setTitle("Forgot Password")
                        resultBuilder.setMessage("Password reset request successful.\n\nPlease check your email to complete the reset")
                        // Add the buttons
                        resultBuilder.setPositiveButton("OK") { innerDialog, _ ->
                            showProgress(false)
                            innerDialog.dismiss()
                        }

                        // Create and show the AlertDialog
                        resultBuilder.create().show()
                    } else {
                        // Builder
                        val resultBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                        resultBuilder.setTitle("Forgot Password")
                        resultBuilder.setMessage(task.exception!!.localizedMessage)
                        // Add the buttons
                        resultBuilder.setPositiveButton("OK") { innerDialog, _ ->
                            showProgress(false)
                            innerDialog.dismiss()
                        }

                        // Create and show the AlertDialog
                        resultBuilder.create().show()
                    }

                }
            }

            // Create and show the AlertDialog
            builder.create().show()
        }
    }

    private fun signUp() {
        // Starts sign-up on top of this activity without finishing it, so returning lands here and
        // onStart checks again for a session.
        startActivity(Intent(this, SignUpActivity::class.java))
    }

    private fun showTermsOfUse() {
        // Both fragments are shown under the same tag, "dialog".
        val frag = TermsOfUseFragment()
        frag.show(supportFragmentManager, "dialog")
    }

    private fun showPrivacyPolicy() {
        val frag = PrivacyPolicyFragment()
        frag.show(supportFragmentManager, "dialog")
    }

    /**
     * Accepts any text containing @: "a@" passes and "ab.com" fails.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    /**
     * Requires at least six characters: "12345" fails and "123456" passes.
     */
    private fun isPasswordValid(password: String): Boolean {
        return password.length > 5
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        // Visibility is set at once and set again when each fade ends. When showing, the form
        // fades to alpha 0 and the progress to 1; when hiding, the reverse.
        binding.loginForm.visibility = if (show) View.GONE else View.VISIBLE
        binding.loginForm.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 0 else 1).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        binding.loginForm.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })

        binding.loginProgress.visibility = if (show) View.VISIBLE else View.GONE
        binding.loginProgress.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        binding.loginProgress.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * Decides whether a usable session exists. hasLaunchedOnce is read before it is written, so
     * the first call after install sees false: any persisted session is signed out and the flag is
     * then saved. For example, a reinstall that restores a signed-in user still shows the form
     * once. On later calls a non-null auth.currentUser becomes currentUser and starts loginUser.
     */
    private fun checkForLoggedInUser() {
        currentUser = null
        val sharedPreferences = getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
        val hasLaunchedOnce = sharedPreferences.getBoolean("hasLaunchedOnce", false)
        val user = auth.currentUser
        if (user != null) {
            if (hasLaunchedOnce) {
                currentUser = user
            } else {
                // First launch since installing. This user was already logged in
                try {
                    // Sign-out errors are swallowed; the flag below is written either way.
                    auth.signOut()
                } catch (_: Throwable) {
                }
            }
        }
        if (!hasLaunchedOnce) {
            // Set up preferences for first launch
            val editor = sharedPreferences.edit()
            editor.putBoolean("hasLaunchedOnce", true)
            editor.apply()
        }
        if (currentUser != null) {
            binding.logInButton.isEnabled = false
            showProgress(true)
            loginUser()
        }
    }

    private fun loginUser() {
        // Start a time out
        loginTimer = Timer()
        // The timeout fires after 10,000 ms (10 s) on the Timer's own thread, not the main thread,
        // so showLoginTimeout hands the dialog to the UI thread. It is cancelled only when the
        // subscriber user record arrives in userVEL.
        loginTimer!!.schedule(object : TimerTask() {
            override fun run() {
                showLoginTimeout()
                loginTimer!!.cancel()
                loginTimer!!.purge()
            }
        }, 10000)

        // Get user details
        var fbRef = db.child("users_pub/" + currentUser!!.uid)
        // fbRef is one variable shared with the callbacks below, which reassign it to each child
        // path. The registration at the end of loginUser reads it before any callback can run, so
        // there it still points at users_pub.
        fbRef.keepSynced(true)
        val userPublicVEL = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Get subscription id
                if (dataSnapshot.value == null)
                    // Without a public record nothing further loads, and userVEL never cancels
                    // loginTimer, so the timeout dialog ends the attempt.
                    return
                // The value is cast directly to String, so the public record must be a plain
                // string holding the subscription id.
                val subscriptionId = dataSnapshot.value as String

                // Common settings
                fbRef = db.child("common")
                // Each time the public record changes, this callback runs again and attaches four
                // new listeners, all appended to the observer lists.
                val commonVEL = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value == null)
                            return
                        GeneralHelper.commonSettings = CommonSettings(dataSnapshot)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.w("LoginActivity", "loadItem:onCancelled", databaseError.toException())
                    }
                }
                // This listener stays attached and updates GeneralHelper.commonSettings on every
                // later change until removeAllFirebaseObservers detaches it.
                fbRef.addValueEventListener(commonVEL)
                appendFirebaseObserver(fbRef, commonVEL)

                // General data
                fbRef = db.child("subscribers/$subscriptionId/general")
                val generalVEL = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value == null)
                            return
                        GeneralHelper.general = General(dataSnapshot)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.w("LoginActivity", "loadItem:onCancelled", databaseError.toException())
                    }
                }
                fbRef.addValueEventListener(generalVEL)
                appendFirebaseObserver(fbRef, generalVEL)

                // Subscription data
                fbRef = db.child("subscribers/$subscriptionId/subscription")
                val generalVEL2 = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value == null)
                            return
                        // Subscription keeps the id read from the public record alongside its
                        // snapshot.
                        GeneralHelper.subscription = Subscription(subscriptionId, dataSnapshot)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.w("LoginActivity", "loadItem:onCancelled", databaseError.toException())
                    }
                }
                fbRef.addValueEventListener(generalVEL2)
                appendFirebaseObserver(fbRef, generalVEL2)

                // Getting user details
                fbRef = db.child("subscribers/$subscriptionId/users/" + currentUser!!.uid)
                fbRef.keepSynced(true)
                val userVEL = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value == null)
                            return
                        // The first non-empty user record stops the timer here, even if the steps
                        // below then block the login.
                        if (loginTimer != null) {
                            loginTimer!!.cancel()
                            loginTimer!!.purge()
                        }
                        // Persist this user
                        GeneralHelper.user = FsUser(currentUser!!.uid, dataSnapshot)

                        // Check if user has verified their email address
                        if (GeneralHelper.user.permissions() == FsUserPermissions.Owner && !currentUser!!.isEmailVerified) {
                            // Only Owner users whose email is unverified reach this branch; every
                            // other user takes the else branch.
                            val sharedPreferences = getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
                            var emailVerificationCheck = sharedPreferences.getInt("numLoginsWithoutVerification", 0)
                            // The stored value counts logins allowed without verification. Values
                            // 0 through 9 pass and are incremented, so the eleventh such login,
                            // which reads 10, is blocked by this dialog.
                            if (emailVerificationCheck >= 10) {
                                // Builder
                                val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                                builder.setTitle("Log In")
                                builder.setMessage("Your email address needs to be verified.\n\nA verification email has been sent to your account, please use this to validate your email address.\n\nIf you would like the verification email re-sent, please press \"Re-send\" below")
                                // Add the buttons
                                builder.setNegativeButton("OK") { dialog, _ ->
                                    try {
                                        // Both buttons sign out and restore the form but leave the
                                        // counter unchanged, so each later attempt by this
                                        // unverified owner shows this dialog again.
                                        auth.signOut()
                                    } catch (_: Throwable) {
                                    }
                                    currentUser = null
                                    binding.logInButton.isEnabled = true
                                    showProgress(false)
                                    dialog.dismiss()
                                }
                                // Re-send requests the verification email for the current session
                                // before signing out, because after signOut auth.currentUser no
                                // longer refers to that user.
                                builder.setPositiveButton("Re-send") { dialog, _ ->
                                    auth.currentUser!!.sendEmailVerification()
                                    try {
                                        auth.signOut()
                                    } catch (_: Throwable) {
                                    }
                                    currentUser = null
                                    binding.logInButton.isEnabled = true
                                    showProgress(false)
                                    dialog.dismiss()
                                }
                                // Create and show the AlertDialog
                                builder.create().show()
                                // Returning here skips the timer, so showMainView is never reached
                                // for a blocked owner.
                                return
                            }

                            // Allow to log in but remind the user to do their verification
                            emailVerificationCheck += 1
                            val editor = sharedPreferences.edit()
                            editor.putInt("numLoginsWithoutVerification", emailVerificationCheck)
                            // Saves the field's current text, which after a restored session is
                            // either the prefilled value or empty.
                            editor.putString("loginEmailAddress", binding.email.text.toString())
                            editor.apply()

                            // Pause for a bit
                            val timer = Timer()
                            // The task runs on the Timer's own thread after 1000 ms, then cancels
                            // its Timer so that thread ends.
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    timer.cancel()
                                    timer.purge()
                                    showMainView()
                                }
                            }, 1000)
                        } else {
                            val sharedPreferences = getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
                            val editor = sharedPreferences.edit()
                            editor.putString("loginEmailAddress", binding.email.text.toString())
                            editor.apply()

                            // Only this branch clears GeneralHelper.cultivars; the unverified
                            // owner path leaves it as it was.
                            GeneralHelper.cultivars.clear()

                            // Pause for a bit
                            val timer = Timer()
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    timer.cancel()
                                    timer.purge()
                                    showMainView()
                                }
                            }, 1000)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.w("LoginActivity", "loadItem:onCancelled", databaseError.toException())
                    }
                }
                fbRef.addValueEventListener(userVEL)
                appendFirebaseObserver(fbRef, userVEL)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("LoginActivity", "loadItem:onCancelled", databaseError.toException())
            }
        }
        // Registering this outer listener starts the whole chain. It is recorded like the inner
        // ones, so onStop detaches it too.
        fbRef.addValueEventListener(userPublicVEL)
        appendFirebaseObserver(fbRef, userPublicVEL)
    }

    override fun onStop() {
        super.onStop()
        // Listeners and the login timeout are removed on every stop. onStart then calls
        // checkForLoggedInUser again and re-registers them if a user is still signed in.
        removeAllFirebaseObservers()
        loginTimer?.cancel()
        loginTimer?.purge()
    }

    fun showMainView() {
        // There are three exits, and each finishes this activity. A newly created subscription
        // goes to SignedUpActivity. Otherwise, a stored versionKey other than "7.4.5" (on a fresh
        // install the default "") saves the new key and goes once to WhatsNewActivity. Only when
        // the key already matches does MainActivity open with loginMessage.
        if (GeneralHelper.subscriptionCreatedStatus()) {
            // This is the first time into a newly created subscription
            startActivity(Intent(this, SignedUpActivity::class.java))
            finish()
        } else {
            val sharedPreferences = getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE)
            val versionKey = sharedPreferences.getString("versionKey", "") ?: ""
            if (versionKey != "7.4.5") {
                        // First launch with new version, show changes
                val editor = sharedPreferences.edit()
                editor.putString("versionKey", "7.4.5")
                editor.apply()
                startActivity(Intent(this, WhatsNewActivity::class.java))
                finish()
            } else {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra(ARG_LOGIN_MESSAGE, loginMessage)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * The dialog is built on the Timer thread, shown on the UI thread, and skipped if the activity
     * is finishing. Its OK detaches every listener before signing out, so a user record arriving
     * later no longer reaches userVEL.
     */
    private fun showLoginTimeout() {
        // Main error is likely to be a bad network connection
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage("A network error (such as a timeout, interrupted connection or unreachable host) has occurred.\n\nPlease check your network connection")
        builder.setPositiveButton("OK") { dialog, _ ->
            removeAllFirebaseObservers()
            auth.signOut()
            currentUser = null
            binding.logInButton.isEnabled = true
            showProgress(false)
            dialog.dismiss()
        }
        runOnUiThread {
            if (!this.isFinishing) {
                // Display the dialog
                builder.create().show()
            }
        }
    }

    /**
     * Must be called after each addValueEventListener. The two lists grow together, so index i
     * pairs a reference with its listener.
     */
    fun appendFirebaseObserver(ref: DatabaseReference, handle: ValueEventListener) {
        firebaseRefs.add(ref)
        firebaseHandles.add(handle)
    }

    private fun removeAllFirebaseObservers() {
        // Counts by firebaseHandles and indexes both lists, relying on their equal length. With
        // empty lists the loop does nothing.
        val numRefs = firebaseHandles.size
        for (i in 0 until numRefs)
            firebaseRefs[i].removeEventListener(firebaseHandles[i])
        // The lists are cleared afterwards, so a second call removes nothing; for example, a
        // timeout OK followed by onStop.
        firebaseRefs.clear()
        firebaseHandles.clear()
    }
}
