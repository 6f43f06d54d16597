/*
 * Shows one farm user's details and either edits an existing record field by field or collects a
 * new user and creates their sign-in account. onCreate fills the form from the FsUser passed in
 * the intent, or from a blank one in add mode, and wires each editable field through
 * setupEditTextListeners so that a changed value is written with user.update when editing
 * finishes. onStart loads the user's qualifications from the database into the list adapter, with
 * a 2-second timer that shows the empty state if nothing arrives. In add mode, doneAction checks
 * the form, creates the account on a second FirebaseAuth, then writes the database records and
 * sends a password reset email.
 */
package com.milenia.farmsimple.assets.users

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.login.EnterPasswordFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.personnel.Qualification
import com.milenia.farmsimple.personnel.qualifications.QualificationsDetailActivity
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.ktx.Firebase
import java.security.SecureRandom
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Also acts as the EnterPasswordFragment listener, so a password check started by an email change
 * returns through onFragmentInteraction.
 */
class UserDetailActivity : BaseActivity(),EnterPasswordFragment.OnFragmentInteractionListener {

    /**
     * Intent extra keys. The value under ARG_USER_ID is read as a Parcelable FsUser, not a plain
     * id, and ARG_CURRENT_EMAILS holds the list of emails checked for duplicates in doneAction.
     */
    companion object {
        const val ARG_USER_ID = "item_id"
        const val ARG_CURRENT_EMAILS = "current_user_emails"
    }

    /**
     * The field that currently has focus, as tracked by setupEditTextListeners, so that onStop can
     * clear its focus and run its save-on-blur path.
     */
    private var activeField: EditText? = null
    /**
     * True when no FsUser was passed in. It switches on the add-user layout, hides the
     * qualifications list and shows the done menu item.
     */
    private var addUser: Boolean = false
    private lateinit var auth: FirebaseAuth
    /**
     * Set once in onCreate and never null afterwards, which the user!! uses throughout depend on.
     */
    private var user: FsUser? = null
    /**
     * May be null when the launching intent has no such extra; the duplicate check in doneAction
     * is then skipped.
     */
    private var currentEmails: ArrayList<String>? = null
    /**
     * Root reference; every path used here (qualifications, users, users_pub) is built from it
     * with child or the keys given to updateChildren.
     */
    private val db = FirebaseDatabase.getInstance().reference
    /**
     * Background timer that shows the empty-qualifications state if no child arrives within 2000
     * ms; both its own task and onChildAdded cancel it.
     */
    var qualificationsTimer: Timer? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Tapping a qualification opens its detail screen in read-only mode.
     */
    private val adapter = UserQualificationsRecyclerViewAdapter(object : OnListInteractionListener {
        override fun onListInteractionListener(item: Qualification) {
            val intent = Intent(this@UserDetailActivity,
                    QualificationsDetailActivity::class.java)
            // The Qualification is sent whole as a Parcelable under "qualification_id", not as an
            // id string.
            intent.putExtra("qualification_id", item as Parcelable?)
            intent.putExtra("qualification_readonly", true)
            startActivity(intent)
        }
    }
    )

    interface OnListInteractionListener {
        fun onListInteractionListener(item: Qualification)
    }

    /**
     * Fills the form from the intent's user and sets each field to editable or read-only depending
     * on who is signed in (GeneralHelper.user) and whose record is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = Firebase.auth

        setContentView(R.layout.activity_user_detail)

        recyclerView = findViewById(R.id.user_qualifications_list)

        // The launching intent must carry extras; the !! throws if the bundle is absent, even in
        // add mode.
        user = intent.extras!!.getParcelable(ARG_USER_ID)
        currentEmails = intent.extras!!.getStringArrayList(ARG_CURRENT_EMAILS)
        // No user passed means add mode: a fresh FsUser is edited, and the qualifications section
        // is hidden because there is no id to query by.
        if (user == null) {
            user = FsUser()
            addUser = true
            setActivityTitle("Add User")
            findViewById<LinearLayout>(R.id.qualifications_header).visibility = View.GONE
            findViewById<TextView>(R.id.user_no_qualifications_text_view).visibility = View
                    .GONE
            recyclerView!!.visibility = View.GONE
        } else
            setActivityTitle("User")

        user?.let {
            val firstName = findViewById<EditText>(R.id.user_first_name_edit_text)
            firstName.setText(it.firstName)
            val lastName = findViewById<EditText>(R.id.user_last_name_edit_text)
            lastName.setText(it.lastName)

            val userPermissionsLayout = findViewById<LinearLayout>(R.id.user_permissions_layout)
            val individualPermissionsLayout =
                    findViewById<LinearLayout>(R.id.individual_permissions_layout)
            // An Owner's level cannot be changed or restricted, so both permission sections are
            // hidden for an Owner record.
            if (it.permissions() == FsUserPermissions.Owner) {
                userPermissionsLayout.visibility = View.GONE
                individualPermissionsLayout.visibility = View.GONE
            } else {
                userPermissionsLayout.visibility = View.VISIBLE
                individualPermissionsLayout.visibility = View.VISIBLE

                val userTypeIconImageButton =
                        findViewById<ImageButton>(R.id.user_type_icon_image_button)
                userTypeIconImageButton.setBackgroundResource(it.permissions().icon())
                userTypeIconImageButton.backgroundTintList = ColorStateList.valueOf(
                        this.getColor(it.permissions().colour(true))
                )
                val userTypeIconButton = findViewById<Button>(R.id.user_type_icon_button)
                userTypeIconButton.text = it.permissions().string()

                val editButton = findViewById<TextView>(R.id.edit_permissions_button)
                val viewButton = findViewById<TextView>(R.id.view_permissions_button)
                val farmButton = findViewById<TextView>(R.id.farm_permissions_button)

                // The permission level is only selectable when viewing someone else's record and
                // the signed-in user may add or edit users; you cannot change your own level.
                if (it.id != GeneralHelper.user.id && GeneralHelper.user.addEditUsersEnabled()) {
                    userTypeIconImageButton.isEnabled = true
                    userTypeIconImageButton.setOnClickListener {
                        selectUserIcon()
                    }
                    userTypeIconButton.isEnabled = true
                    userTypeIconButton.setTextColor(getColor(R.color.button_blue))
                    userTypeIconButton.setOnClickListener {
                        selectUserIcon()
                    }
                } else {
                    userTypeIconImageButton.isEnabled = false
                    userTypeIconButton.isEnabled = false
                    userTypeIconButton.setTextColor(Color.DKGRAY)
                }

                // Each permission dialog receives the same FsUser instance this screen edits.
                editButton.setOnClickListener  {
                    val dialogFragment = SelectEditPermissionsFragment.newInstance(user!!)
                    dialogFragment.show(supportFragmentManager, "dialog")
                }

                viewButton.setOnClickListener  {
                    val dialogFragment = SelectViewPermissionsFragment.newInstance(user!!)
                    dialogFragment.show(supportFragmentManager, "dialog")
                }

                farmButton.setOnClickListener  {
                    val dialogFragment = SelectFarmPermissionsFragment.newInstance(user!!)
                    dialogFragment.show(supportFragmentManager, "dialog")
                }
            }

            val email = findViewById<EditText>(R.id.user_email_edit_text)
            email.setText(it.email)
            val userEmailInfo = findViewById<TextView>(R.id.user_email_info_text_view)
            // The email is editable only when adding a user or on your own record, because
            // changing an existing account's email needs that account's password.
            if (addUser || GeneralHelper.user.id == it.id) {
                userEmailInfo.visibility = View.GONE
                email.setOnFocusChangeListener { c, g ->
                    if (!g) {
                        val newValue = (c as EditText)
                        if (addUser) {
                            // In add mode nothing is re-authenticated; a changed email is simply
                            // written to the new user object on blur.
                            if (newValue.text.toString() != it!!.email) {
                                it.update(hashMapOf(
                                        "email" to email.text.toString()
                                ))
                            }
                        } else {
                            // An existing user's email cannot be blanked. The old value is
                            // restored and a toast is shown near the top of the screen (100 px
                            // offset).
                            if (newValue.text.isEmpty()) {
                                newValue.setText(it.email)
                                val toast = Toast.makeText(applicationContext,
                                        "The user email address must be specified",
                                        Toast.LENGTH_SHORT)
                                toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP, 0,
                                        100)
                                toast.show()
                            } else if (newValue.text.toString() != it.email) {
                                // A changed email on your own record first asks for the password;
                                // onFragmentInteraction then applies or reverts the change.
                                val dialogFragment = EnterPasswordFragment()
                                dialogFragment.show(supportFragmentManager, "dialog")
                            }
                        }
                    }
                }
            } else {
                email.isEnabled = false
                email.setTextColor(Color.DKGRAY)
                userEmailInfo.visibility = View.VISIBLE
            }

            val phone = findViewById<EditText>(R.id.user_phone_edit_text)
            phone.setText(it.phoneNumber)

            // The "Change Password" button is either hidden (if the user isn't the current user),
            // or has its click handler set if they are.
            val changePassword = findViewById<Button>(R.id.change_password_button)
            if (!addUser) {
                if (it!!.id == GeneralHelper.user.id) {
                    changePassword.setOnClickListener  {
                        val dialogFragment = ChangePasswordFragment()
                        dialogFragment.show(supportFragmentManager, "dialog")
                    }
                } else {
                    // You can only change your own password, so hide the change button if
                    // it isn't their record
                    changePassword.visibility = View.GONE
                }
            } else {
                changePassword.visibility = View.GONE
            }

            //region Address

            val streetLine1 = findViewById<EditText>(R.id.user_street_line1_edit_text)
            streetLine1.setText(it.streetLine1)
            val streetLine2 = findViewById<EditText>(R.id.user_street_line2_edit_text)
            streetLine2.setText(it.streetLine2)
            val suburb = findViewById<EditText>(R.id.user_suburb_edit_text)
            suburb.setText(it.suburb)
            val state = findViewById<EditText>(R.id.user_state_edit_text)
            state.setText(it.state)
            val postcode = findViewById<EditText>(R.id.user_postcode_edit_text)
            postcode.setText(it.postcode)
            val country = findViewById<EditText>(R.id.user_country_edit_text)
            country.setText(it.country)

            //endregion

            //region Set data field listeners

            if (GeneralHelper.user.permissions() != FsUserPermissions.Owner &&
                    !GeneralHelper.user.addEditUsersEnabled()) {
                // Reached when the signed-in user is neither Owner nor allowed to add or edit
                // users, so every detail field is shown greyed and disabled.
                firstName.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                lastName.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                phone.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                streetLine1.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                streetLine2.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                suburb.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                state.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                postcode.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                country.apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
            } else {
                // Each field writes under its own database key. Only lastName passes a descriptor,
                // which makes it the only field here that cannot be saved blank.
                firstName.let { field ->
                    setupEditTextListeners(field,"firstName",it.firstName,null) }
                // With descriptor "last name", clearing this field on an existing user reverts it
                // and shows "The user last name must be specified".
                lastName.let { field ->
                    setupEditTextListeners(field,"lastName",it.lastName,"last name") }
                phone.let { field ->
                    setupEditTextListeners(field,"phoneNumber",it.phoneNumber,null) }
                streetLine1.let { field ->
                    setupEditTextListeners(field,"streetLine1",it.streetLine1,null) }
                streetLine2.let { field ->
                    setupEditTextListeners(field,"streetLine2",it.streetLine2,null) }
                suburb.let { field ->
                    setupEditTextListeners(field,"suburb",it.suburb,null) }
                postcode.let { field ->
                    setupEditTextListeners(field,"postcode",it.postcode,null) }
                state.let { field ->
                    setupEditTextListeners(field,"state",it.state,null) }
                country.let { field ->
                    setupEditTextListeners(field,"country",it.country,null) }
            }
            //endregion

        }

        // The local adapter property belongs to the RecyclerView inside with(it), so the
        // activity's field must be named through the qualified this.
        recyclerView?.let {
            with(it) {
                layoutManager = LinearLayoutManager(this@UserDetailActivity)
                adapter = this@UserDetailActivity.adapter
            }

        }

        setupActionBar()
    }

    /**
     * Runs on each start, so the list is cleared first and a fresh listener and fallback timer are
     * created each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()

        if (!addUser) {
            // Qualifications are stored per subscription, not per user; the user filter is applied
            // by the query below.
            val dbPath = "subscribers/${GeneralHelper.subscription.id}/qualifications"
            qualificationsTimer = Timer()
            // The timer fires on a background thread, so its view changes are posted to the UI
            // thread. After 2000 ms with no child it shows the "no qualifications" text and stops
            // the timer.
            qualificationsTimer?.schedule(timerTask() {
                this@UserDetailActivity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.qualifications_progress_bar)
                            .visibility = View.GONE
                    findViewById<TextView>(R.id.user_no_qualifications_text_view)
                            .visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.user_qualifications_list)
                            .visibility = View.GONE

                    qualificationsTimer?.cancel()
                    qualificationsTimer?.purge()
                }
            }, 2000)
            // Clearing before attaching the listener keeps a restart from listing each
            // qualification twice when onChildAdded replays the existing children.
            adapter.clearItems()
            val dbRef = db.child(dbPath)
            val userQualificationsListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val key: String = dataSnapshot.key!!
                    // The snapshot key becomes the Qualification's id, and the !! relies on every
                    // child snapshot having a key.
                    val item = Qualification(key, dataSnapshot)

                    adapter.addItem(item)
                    // The first matching child arrives before the timeout, so the timer is stopped
                    // and never switches to the empty state.
                    qualificationsTimer?.let {
                        it.cancel()
                        it.purge()
                    }
                    adapter.notifyDataSetChanged()
                    findViewById<ProgressBar>(R.id.qualifications_progress_bar)
                            .visibility = View.GONE
                    findViewById<TextView>(R.id.user_no_qualifications_text_view)
                            .visibility = View.GONE
                    findViewById<RecyclerView>(R.id.user_qualifications_list)
                            .visibility = View.VISIBLE
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            // Only qualifications whose operatorId equals this user's id are delivered to the
            // listener.
            dbRef.orderByChild("operatorId").equalTo(user!!.id)
                    .addChildEventListener(userQualificationsListener)
            // Registers the reference and listener with the base activity through
            // appendChildFirebaseObserver.
            appendChildFirebaseObserver(dbRef,userQualificationsListener)
        } else {
            // In add mode there is nothing to load, so the spinner, empty text and list all stay
            // hidden.
            findViewById<ProgressBar>(R.id.qualifications_progress_bar)
                    .visibility = View.GONE
            findViewById<TextView>(R.id.user_no_qualifications_text_view)
                    .visibility = View.GONE
            findViewById<RecyclerView>(R.id.user_qualifications_list)
                    .visibility = View.GONE
        }
    }

    /**
     * Clearing focus triggers the field's focus-lost handler, which writes any pending edit before
     * the screen stops.
     */
    override fun onStop() {
        super.onStop()

        activeField?.clearFocus()
    }

    /**
     * A non-null descriptor makes the field required. For an existing user, an empty entry is
     * reverted to the last saved value with a toast. In add mode, an empty entry is left as it is
     * and nothing is written. A value is written under key only when it differs from the last
     * saved value, which starts as currentValue.
     */
    private fun setupEditTextListeners(editText: EditText,key: String,currentValue: String,
                                       descriptor: String?) {
        // Shared by both listeners below, so a value saved by the Done action is not written again
        // when focus is later lost. For example, the field starts at "Smith", the user enters
        // "Smyth" and presses Done, which writes "Smyth" and saves it; a blur that follows sees no
        // change.
        var savedValue = currentValue
        editText.setOnEditorActionListener { b, c, _ ->
            var eaten = false
            // Only the IME Done action is handled; any other action returns false and is left to
            // the default handling.
            if (c == EditorInfo.IME_ACTION_DONE) {
                val newValue = (b as EditText)
                // A required field left blank on an existing user reverts to the last saved value.
                // In add mode it stays blank, and doneAction enforces the last name instead.
                if (newValue.text.isEmpty() && descriptor != null) {
                    if (!addUser) {
                        newValue.setText(savedValue)
                        Toast.makeText(applicationContext,
                                "The user $descriptor must be specified",
                                Toast.LENGTH_SHORT).show()
                    }
                } else if (newValue.text.isNotEmpty()) {
                    // Writes only when the text differs from the last saved value, then records it
                    // so that repeated Done presses write once.
                    if (newValue.text.toString() != savedValue) {
                        user!!.update(hashMapOf(
                                key to newValue.text.toString()
                        ))
                        savedValue = newValue.text.toString()
                    }
                    // The action is consumed only for non-empty text; a blank field, even when
                    // reverted, returns false.
                    eaten = true
                }
            }
            eaten
        }
        // Losing focus saves in the same way as Done, except that an optional field cleared to
        // blank is written as an empty string, which Done never does. Gaining focus records the
        // field in activeField for onStop.
        editText.setOnFocusChangeListener { e, f ->
            if (!f) {
                activeField = null
                val newValue = (e as EditText)
                if (newValue.text.isEmpty() && descriptor != null) {
                    if (!addUser) {
                        newValue.setText(savedValue)
                        Toast.makeText(applicationContext,
                                "The user $descriptor must be specified",
                                Toast.LENGTH_SHORT).show()
                    }
                } else if (newValue.text.toString() != savedValue) {
                    // Same update-and-remember step as the Done path, so both paths keep
                    // savedValue in step with what was last written.
                    user!!.update(hashMapOf(
                            key to newValue.text.toString()
                    ))
                    savedValue = newValue.text.toString()
                }
            } else
                activeField = e as EditText
        }
    }

    /**
     * Offers the three levels that can be assigned (User, Admin, Advisor), since Owner is never
     * offered and Owner records hide this control.
     */
    private fun selectUserIcon() {
        val permissions = arrayOf(
                FsUserPermissions.User,
                FsUserPermissions.Admin,
                FsUserPermissions.Advisor
        )

        val permissionsList = ArrayList<String>()
        // Defaults to the first entry (User) when the current level is not among the three. The
        // loop runs over indexes 0..2, matching the array's three entries.
        var selection = 0
        for (p in 0..2) {
            if (permissions[p] == user!!.permissions())
                selection = p
            permissionsList.add(permissions[p].string())
        }

        val alpha = AlertDialog.Builder(this)
        alpha.setTitle("User Permissions")
        // The checked index is only remembered here and nothing is written until OK is pressed.
        alpha.setSingleChoiceItems(permissionsList.toTypedArray(),selection)
        {_,it -> selection = it }
        // OK writes the chosen level, then refreshes the icon, tint and label to match without
        // reloading the user.
        alpha.setPositiveButton("OK")
        { dialog,_ ->
            val permission = permissions[selection]
            // The level is stored as its raw code, which FsUserPermissions.valueOf reads back.
            user!!.update(hashMapOf(
                    "permissions" to permission.raw
            ))
            val userTypeIconImageButton =
                    findViewById<ImageButton>(R.id.user_type_icon_image_button)
            userTypeIconImageButton.setBackgroundResource(permission.icon())
            userTypeIconImageButton.backgroundTintList = ColorStateList.valueOf(
                    this.getColor(permission.colour(true))
            )
            val userTypeIconButton = findViewById<Button>(R.id.user_type_icon_button)
            userTypeIconButton.text = permission.string()
            dialog.dismiss()
        }
        alpha.setNegativeButton("Cancel")
        { dialog, _ ->
            dialog.dismiss()
        }
        alpha.create()
        alpha.show()
    }

    private fun setupActionBar() {
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Called back by EnterPasswordFragment. A correct password moves the sign-in email first and
     * the database copy second; a wrong one or a cancel puts the stored email back in the field.
     */
    override fun onFragmentInteraction(authenticated: Boolean) {
        val email = findViewById<EditText>(R.id.user_email_edit_text)
        if (authenticated) {
            // If no one is signed in, the ?. chain skips the update and the field keeps the new
            // text.
            auth.currentUser?.updateEmail(email.text.toString())?.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    val alpha = AlertDialog.Builder(this)
                    alpha.setTitle("Error")
                    alpha.setMessage(task.exception!!.localizedMessage)
                    alpha.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    alpha.create()
                    alpha.show()
                } else {
                    // The database email changes only after the authentication email has changed,
                    // so the two do not diverge when the auth update fails.
                    user!!.update(hashMapOf(
                            "email" to email.text.toString()
                    ))
                }
            }
        } else
            email.setText(user!!.email)
    }

    /**
     * Only add mode shows the done item; returning false for existing users shows no options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (addUser) {
            menuInflater.inflate(R.menu.main_done,menu)
            return true
        }
        return false
    }

    /**
     * Up finishes the screen, then still passes the item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates a new user in three checked stages: form validation, account creation with a random
     * password (24 random bytes as 48 hex characters), then the database records and a reset
     * email. Touches are blocked for the duration and restored on each end path.
     */
    fun doneAction(item: MenuItem) {

        //region Validate fields

        val lastName = findViewById<EditText>(R.id.user_last_name_edit_text)
        val email = findViewById<EditText>(R.id.user_email_edit_text)

        // Checks run in order, so only the first problem is reported: last name, then email, then
        // duplicate email.
        if (lastName.text.isEmpty()) {
            val alpha = AlertDialog.Builder(this)
            alpha.setTitle("Error")
            alpha.setMessage("A user last name was not specified")
            alpha.setPositiveButton("OK")
            { dialog, _ ->
                dialog.dismiss()
            }
            alpha.create()
            alpha.show()
            return
        } else if (email.text.isEmpty()) {
            val alpha = AlertDialog.Builder(this)
            alpha.setTitle("Error")
            alpha.setMessage("A user email address was not specified")
            alpha.setPositiveButton("OK")
            { dialog, _ ->
                dialog.dismiss()
            }
            alpha.create()
            alpha.show()
            return
        } else if (currentEmails?.isNullOrEmpty() == false) {
            val eStr = email.text.toString().trim().lowercase(Locale.ROOT)
            if (currentEmails!!.contains(eStr)) {
                val alpha = AlertDialog.Builder(this)
                alpha.setTitle("Error")
                alpha.setMessage("Email already allocated to this account")
                alpha.setPositiveButton("OK")
                { dialog, _ ->
                    dialog.dismiss()
                }
                alpha.create()
                alpha.show()
                return
            }
        }

        //endregion

        // Block all touches
        window.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE)
        // Shows the progress overlay while the account is created.
        findViewById<View>(R.id.add_user_progress_layout).visibility = View.VISIBLE

        //region Create a new user object with the fields

        val fName = findViewById<EditText>(R.id.user_first_name_edit_text)
        // Copies every field from the form into the user object, because in add mode fields are
        // not required to have been blurred before Done is pressed.
        user!!.firstName = fName.text.toString()
        user!!.lastName = lastName.text.toString()
        // The stored email is trimmed, but createUserWithEmailAndPassword below is given the
        // untrimmed field text.
        user!!.email = email.text.toString().trim()
        val phone = findViewById<EditText>(R.id.user_phone_edit_text)
        user!!.phoneNumber = phone.text.toString()
        val streetLine1 = findViewById<EditText>(R.id.user_street_line1_edit_text)
        user!!.streetLine1 = streetLine1.text.toString()
        val streetLine2 = findViewById<EditText>(R.id.user_street_line2_edit_text)
        user!!.streetLine2 = streetLine2.text.toString()
        val suburb = findViewById<EditText>(R.id.user_suburb_edit_text)
        user!!.suburb = suburb.text.toString()
        val state = findViewById<EditText>(R.id.user_state_edit_text)
        user!!.state = state.text.toString()
        val postcode = findViewById<EditText>(R.id.user_postcode_edit_text)
        user!!.postcode = postcode.text.toString()
        val country = findViewById<EditText>(R.id.user_country_edit_text)
        user!!.country = country.text.toString()

        //endregion

        // Generate a dummy password to create the user account
        val password = ByteArray(24).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }

        // A sign-up signs the new account in, so it is made through a second FirebaseAuth bound to
        // its own FirebaseApp, leaving the admin signed in to auth.
        val creator = FirebaseAuth.getInstance(FirebaseApp.getApps(this).firstOrNull { it.name == "userCreation" }
                ?: FirebaseApp.initializeApp(this, FirebaseApp.getInstance().options, "userCreation"))

        // See if the user already has a Firebase authentication account
        creator.createUserWithEmailAndPassword(email.text.toString(),password)
                .addOnCompleteListener { authTask ->
                    if (!authTask.isSuccessful) {
                        // Any failure that is not a FirebaseAuthException yields an empty code and
                        // falls through to the generic error dialog.
                        val errorCode = (authTask.exception as? FirebaseAuthException)?.errorCode ?: ""

                        // They do. Check that they actually want to add them.
                        if (errorCode == "ERROR_EMAIL_ALREADY_IN_USE") {
                            // An existing account cannot be created again, so the choice is to
                            // link it to this subscription through a server function instead.
                            val alpha = AlertDialog.Builder(this)
                            alpha.setTitle("User Exists")
                            alpha.setMessage("A user with the supplied email already exists." +
                                    "\n\nDo you wish to add them to your subscription?")
                            // Declining hides the overlay and leaves the form open for editing.
                            alpha.setNegativeButton("No") { dialog, _ ->
                                dialog.dismiss()
                                findViewById<View>(R.id.add_user_progress_layout).visibility =
                                        View.GONE
                            }
                            // The payload mirrors the fields written for a new user, with the raw
                            // permissions field rather than the permissions() value.
                            alpha.setPositiveButton("Yes") { dialog, _ ->
                                val userPayload = hashMapOf(
                                        "firstName" to user!!.firstName,
                                        "lastName" to user!!.lastName,
                                        "permissions" to user!!.permissions,
                                        "email" to user!!.email,
                                        "phoneNumber" to user!!.phoneNumber,
                                        "streetLine1" to user!!.streetLine1,
                                        "streetLine2" to user!!.streetLine2,
                                        "suburb" to user!!.suburb,
                                        "state" to user!!.state,
                                        "postcode" to user!!.postcode,
                                        "country" to user!!.country
                                )
                                // Tells the callable which account to attach (by email), which
                                // subscription to attach it to, and the record to store.
                                val data = hashMapOf(
                                        "user_email" to user!!.email,
                                        "subscriber_id" to GeneralHelper.subscription.id,
                                        "subscriber_name" to GeneralHelper.general.name,
                                        "user_payload" to userPayload
                                )
                                // The payload map holds mixed value types, so it is cast to
                                // HashMap<String, Any> for sendHttpsCallable.
                                @Suppress("UNCHECKED_CAST")
                                GeneralHelper.sendHttpsCallable("addToUsersSubList",
                                        data as HashMap<String, Any>)
                                        .addOnCompleteListener { task ->
                                            dialog.dismiss()
                                            // On failure, logs the function error code and details
                                            // when available, then hides the overlay and tells the
                                            // user; the form stays open.
                                            if (!task.isSuccessful) {
                                                task.exception?.let { ex ->
                                                    if (ex is FirebaseFunctionsException) {
                                                        Log.d("addToUsersSubList:Exception",
                                                                "${ex.code.toString()} : " +
                                                                        "${ex.details}")
                                                    }
                                                }
                                                Log.w("UserDetailActivity","addToUsersSubList:onFailure",
                                                        task.exception)
                                                findViewById<View>(R.id.add_user_progress_layout)
                                                        .visibility = View.GONE
                                                Toast.makeText(applicationContext,
                                                        "The user could not be added to the subscription",
                                                        Toast.LENGTH_LONG).show()
                                                return@addOnCompleteListener
                                            }

                                            // On success, the result is only logged and the screen
                                            // stays open.
                                            val result = task.result as HashMap<*, *>?
                                            Log.d("UserDetailActivity:addToUsersSubList","$result")

                                            findViewById<View>(R.id.add_user_progress_layout)
                                                    .visibility = View.GONE
                                        }
                            }
                            alpha.create()
                            alpha.show()

                            // Touches are restored as soon as the question is shown so that it can
                            // be answered, while the overlay stays until a button is chosen.
                            window.clearFlags(FLAG_NOT_TOUCHABLE)
                        } else {
                            // A non-duplicate email error has occurred. Just display the error.
                            val alpha = AlertDialog.Builder(this)
                            // Any other sign-up error, such as a malformed email, is shown as the
                            // exception's message and the form is left open.
                            alpha.setTitle("Error")
                            alpha.setMessage(authTask.exception!!.localizedMessage)
                            alpha.setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                            }
                            alpha.create()
                            alpha.show()
                            window.clearFlags(FLAG_NOT_TOUCHABLE)
                            findViewById<View>(R.id.add_user_progress_layout).visibility =
                                    View.GONE
                        }
                    } else {
                        // Firebase user object has been created; now create a record in the
                        // database and dispatch an email to allow them to set their password.
                        val newUid = authTask.result.user!!.uid
                        // Signing out of the second FirebaseAuth leaves the new account signed
                        // out, while auth keeps the admin's session.
                        creator.signOut()

                        val userPayload = hashMapOf(
                                "firstName" to user!!.firstName,
                                "lastName" to user!!.lastName,
                                "permissions" to user!!.permissions,
                                "email" to user!!.email,
                                "phoneNumber" to user!!.phoneNumber,
                                "streetLine1" to user!!.streetLine1,
                                "streetLine2" to user!!.streetLine2,
                                "suburb" to user!!.suburb,
                                "state" to user!!.state,
                                "postcode" to user!!.postcode,
                                "country" to user!!.country
                        )

                        // Both paths go in one updateChildren call, so the user record and its
                        // users_pub entry are written together.
                        val childUpdates = HashMap<String,Any?>()
                        childUpdates["subscribers/${GeneralHelper.subscription.id}/users" +
                                "/$newUid"] = userPayload
                        // users_pub maps the new uid to this subscription id.
                        childUpdates["users_pub/$newUid"] =
                                GeneralHelper.subscription.id

                        // The reset email is how the new user sets a real password, replacing the
                        // random one; it is sent once the records are written. The activity only
                        // finishes once the success dialog is acknowledged; if the write or the
                        // email fails the form stays open with touches restored.
                        db.updateChildren(childUpdates).continueWithTask { write ->
                            if (write.isSuccessful) auth.sendPasswordResetEmail(user!!.email) else write
                        }.addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                // Reached when either the write or the reset email failed, since a
                                // failed write is passed through as the chained task.
                                val alpha = AlertDialog.Builder(this)
                                alpha.setTitle("Error")
                                alpha.setMessage(task.exception!!.localizedMessage)
                                alpha.setPositiveButton("OK") { dialog, _ ->
                                    dialog.dismiss()
                                }
                                alpha.create()
                                alpha.show()
                                window.clearFlags(FLAG_NOT_TOUCHABLE)
                                findViewById<View>(R.id.add_user_progress_layout).visibility =
                                        View.GONE
                            } else {
                                // Touches are restored and the overlay hidden while the dialog
                                // waits, and the screen closes only when OK is pressed.
                                val alpha = AlertDialog.Builder(this)
                                alpha.setTitle("User Added")
                                alpha.setMessage("The user has been sent an email so their password " +
                                        "can be set.\n\nThey cannot log in until this has been " +
                                        "done")
                                alpha.setPositiveButton("OK") { dialog, _ ->
                                    dialog.dismiss()
                                    // Closing here returns to the previous screen with the new
                                    // user already stored.
                                    finish()
                                }
                                alpha.create()
                                alpha.show()
                                window.clearFlags(FLAG_NOT_TOUCHABLE)
                                findViewById<View>(R.id.add_user_progress_layout).visibility =
                                        View.GONE
                            }
                        }
                    }
                }
    }
}
