/*
 * Shows one contractor's details in editable fields and saves them to the Firebase Realtime
 * Database. onCreate chooses between two modes by whether the launching intent carries extras.
 * With extras it shows an existing contractor, and for users allowed to edit,
 * setupEditTextListeners makes each changed field write only its own key through contractor.update
 * when the field loses focus or Done is pressed. Without extras it starts from an empty Contractor
 * and shows a done menu; doneAction then checks last name and email, copies every field into the
 * contractor and writes them all under a newly pushed key. onStop clears the focused field so that
 * field's pending edit goes through the same focus-loss save, and users without edit permission
 * get disabled grey fields.
 */
package com.milenia.farmsimple.assets.users

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.Contractor
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * An activity representing a single Contractor detail screen.
 */
class ContractorDetailActivity : BaseActivity() {
    /**
     * Root of the database; doneAction builds the subscriber's contractors path from here.
     */
    private val db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * Null only when extras exist but hold no contractor under ARG_ITEM_ID; onCreate then fills no
     * fields and attaches no listeners, while later code dereferences it with !!.
     */
    private var contractor: Contractor? = null
    /**
     * The field that currently has focus. The focus listeners set and clear it so onStop can force
     * a focus loss, and with it a save of the last edit.
     */
    private var activeField: EditText? = null
    /**
     * True when the screen opened with no extras. It turns on the done menu and turns off the
     * required-field restore and toast in both listeners.
     */
    private var addContractor = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contractor_detail)

        // Any extras bundle, even one without ARG_ITEM_ID, selects detail mode; only a missing
        // bundle selects add mode.
        if (intent.extras == null) {
            // showing the New Contractor view
            contractor = Contractor()
            addContractor = true
            setActivityTitle("Add Contractor")
        } else {
            // show the Contractor detail content
            contractor = intent.extras?.getParcelable(ARG_ITEM_ID)

            setActivityTitle("Contractor")
        }

        if (contractor != null) {

            // display the contractor fields
            var editText = findViewById<EditText>(R.id.contractor_first_name_edit_text)
            // Each field is filled from the contractor and kept in its own val, because editText
            // is reused for the next lookup and the listener setup below needs every view.
            editText.setText(contractor!!.firstName)
            val firstNameEditText = editText

            editText = findViewById(R.id.contractor_last_name_edit_text)
            editText.setText(contractor!!.lastName)
            val lastNameEditText = editText

            editText = findViewById(R.id.contractor_company_edit_text)
            editText.setText(contractor!!.company)
            val companyEditText = editText

            editText = findViewById(R.id.contractor_company_abn_edit_text)
            editText.setText(contractor!!.companyAbn)
            val companyAbnEditText = editText

            editText = findViewById(R.id.contractor_email_edit_text)
            editText.setText(contractor!!.email)
            val emailEditText = editText

            editText = findViewById(R.id.contractor_phone_edit_text)
            editText.setText(contractor!!.phoneNumber)
            val activityContext: Context = this
            val callContractorButton = findViewById<ImageButton>(R.id.call_contractor_button)
            // The click reads the contractor object's phoneNumber at click time, not the current
            // text of the phone field. An empty number does nothing, and surrounding spaces are
            // trimmed before building the tel: URI. ACTION_DIAL opens the dialer with the number
            // filled in rather than placing the call.
            callContractorButton.setOnClickListener {
                if (contractor!!.phoneNumber.length > 0) {
                    val dialIntent = Intent(Intent.ACTION_DIAL)
                    dialIntent.data = Uri.parse("tel:" + contractor!!.phoneNumber.trim())
                    ContextCompat.startActivity(activityContext, dialIntent, null)
                }
            }
            val phoneEditText = editText

            editText = findViewById(R.id.contractor_emergency_contact_edit_text)
            editText.setText(contractor!!.emergencyContact)
            val emergencyContactEditText = editText

            editText = findViewById(R.id.contractor_emergency_phone_edit_text)
            editText.setText(contractor!!.emergencyPhoneNumber)
            val callContractorEmergencyButton = findViewById<ImageButton>(
                R.id.call_contractor_emergency_button
            )
            // Works like the main phone button, but uses emergencyPhoneNumber.
            callContractorEmergencyButton.setOnClickListener {
                if (contractor!!.emergencyPhoneNumber.length > 0) {
                    val dialIntent = Intent(Intent.ACTION_DIAL)
                    dialIntent.data = Uri.parse(
                        "tel:" + contractor!!.emergencyPhoneNumber.trim()
                    )
                    ContextCompat.startActivity(activityContext, dialIntent, null)
                }
            }
            val emergencyPhoneEditText = editText

            editText = findViewById(R.id.contractor_street_line1_edit_text)
            editText.setText(contractor!!.streetLine1)
            val streetLine1EditText = editText

            editText = findViewById(R.id.contractor_street_line2_edit_text)
            editText.setText(contractor!!.streetLine2)
            val streetLine2EditText = editText

            editText = findViewById(R.id.contractor_suburb_edit_text)
            editText.setText(contractor!!.suburb)
            val suburbEditText = editText

            editText = findViewById(R.id.contractor_state_edit_text)
            editText.setText(contractor!!.state)
            val stateEditText = editText

            editText = findViewById(R.id.contractor_postcode_edit_text)
            editText.setText(contractor!!.postcode)
            val postcodeEditText = editText

            editText = findViewById(R.id.contractor_country_edit_text)
            editText.setText(contractor!!.country)
            val countryEditText = editText

            editText = findViewById(R.id.contractor_notes_edit_text)
            // Empty notes show placeholder hint text in grey, and the wording depends on whether the
            // user may edit. The hint keeps this grey in read-only mode too.
            if (contractor!!.notes.length == 0) {
                if (GeneralHelper.user.addEditUsersEnabled()) {
                    editText.hint = getString(R.string.notes_empty_message)
                } else {
                    editText.hint = getString(R.string.none)
                }
                editText.setHintTextColor(Color.argb(255, 128, 128, 128))
            } else {
                // Text is set only for non-empty notes; the hint is never part of the field's
                // text, so an empty notes field is later read back as an empty string.
                editText.setText(contractor!!.notes)
            }
            // This single-colour tint is applied in both edit and read-only modes.
            editText.backgroundTintList = ColorStateList
                .valueOf(0x80000000.toInt())
            val notesEditText = editText

            // if the user doesn't have permission then disable editing the fields
            if (GeneralHelper.user.addEditUsersEnabled()) {
                // set the listeners to capture the focus and event changes into the EditText views
                setupEditTextListeners(firstNameEditText, "firstName", contractor!!.firstName, null)
                // Only last name and email pass an errorText, which makes them the only fields
                // that cannot be left empty in detail mode. The same string completes the toast
                // wording, e.g. "The contractor last name must be specified".
                setupEditTextListeners(
                    lastNameEditText,
                    "lastName",
                    contractor!!.lastName,
                    "last name"
                )
                setupEditTextListeners(companyEditText, "company", contractor!!.company, null)
                setupEditTextListeners(companyAbnEditText, "companyAbn", contractor!!.companyAbn,
                    null
                )
                setupEditTextListeners(emailEditText, "email", contractor!!.email, "email")
                setupEditTextListeners(phoneEditText, "phoneNumber", contractor!!.phoneNumber, null)
                setupEditTextListeners(emergencyContactEditText, "emergencyContact",
                    contractor!!.emergencyContact, null)
                setupEditTextListeners(emergencyPhoneEditText, "emergencyPhoneNumber",
                    contractor!!.emergencyPhoneNumber, null)
                setupEditTextListeners(streetLine1EditText, "streetLine1",
                    contractor!!.streetLine1, null)
                setupEditTextListeners(streetLine2EditText, "streetLine2",
                    contractor!!.streetLine2, null)
                setupEditTextListeners(suburbEditText, "suburb", contractor!!.suburb, null)
                setupEditTextListeners(postcodeEditText, "postcode", contractor!!.postcode, null)
                setupEditTextListeners(stateEditText, "state", contractor!!.state, null)
                setupEditTextListeners(countryEditText, "country", contractor!!.country, null)
                setupEditTextListeners(notesEditText, "notes", contractor!!.notes, null)
            } else {
                // disable edit fields for non priveleged users
                firstNameEditText.isEnabled = false
                // Each disabled field also gets dark grey text so read-only values look distinct
                // from editable ones.
                firstNameEditText.setTextColor(Color.DKGRAY)
                lastNameEditText.isEnabled = false
                lastNameEditText.setTextColor(Color.DKGRAY)
                companyEditText.isEnabled = false
                companyEditText.setTextColor(Color.DKGRAY)
                companyAbnEditText.isEnabled = false
                companyAbnEditText.setTextColor(Color.DKGRAY)
                emailEditText.isEnabled = false
                emailEditText.setTextColor(Color.DKGRAY)
                phoneEditText.isEnabled = false
                phoneEditText.setTextColor(Color.DKGRAY)
                emergencyContactEditText.isEnabled = false
                emergencyContactEditText.setTextColor(Color.DKGRAY)
                emergencyPhoneEditText.isEnabled = false
                emergencyPhoneEditText.setTextColor(Color.DKGRAY)
                streetLine1EditText.isEnabled = false
                streetLine1EditText.setTextColor(Color.DKGRAY)
                streetLine2EditText.isEnabled = false
                streetLine2EditText.setTextColor(Color.DKGRAY)
                suburbEditText.isEnabled = false
                suburbEditText.setTextColor(Color.DKGRAY)
                stateEditText.isEnabled = false
                stateEditText.setTextColor(Color.DKGRAY)
                postcodeEditText.isEnabled = false
                postcodeEditText.setTextColor(Color.DKGRAY)
                countryEditText.isEnabled = false
                countryEditText.setTextColor(Color.DKGRAY)
                notesEditText.isEnabled = false
                notesEditText.setTextColor(Color.DKGRAY)
            }
        }

        // This runs in both modes, and even when contractor is null.
        setupActionBar()
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus fires that field's focus listener with isGettingFocus false. An edit
        // still in progress is therefore saved, or an emptied required field restored, before the
        // screen goes away.
        activeField?.clearFocus()
    }

    /**
     * Wires one field so it saves itself. key is the database child name written, originalValue
     * seeds the last-written value, and a non-null errorText marks the field as required and names
     * it in the toast.
     */
    private fun setupEditTextListeners(
        editText: EditText, key: String, originalValue: String,
        errorText: String?
    ) {
        // Pressing Done on a required field (errorText set) that is empty restores the last value
        // written from this field (at first the value the screen opened with) and shows a toast,
        // but only for an existing contractor; in add mode the field is left empty for doneAction
        // to reject. A non-empty value that differs from that value is sent as a single-key map to
        // contractor.update. Only a non-empty field
        // consumes the action (returns true); anything else returns false so the keyboard's
        // default Done handling still runs. An optional field emptied here is not written by this
        // path.
        var savedValue = originalValue
        editText.setOnEditorActionListener { view: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (view.length() == 0 && errorText != null) {
                    if (!addContractor) {
                        // Worked case: last name "Smith" is cleared and Done is pressed; "Smith"
                        // comes back, nothing is written, and the listener returns false.
                        view.text = savedValue
                        val text = "The contractor $errorText must be specified"
                        Toast.makeText(
                            applicationContext,
                            text, Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    if (view.length() > 0) {
                        if (view.text.toString() != savedValue) {
                            // Example: phone opened as "0400", the user types "0411" and presses
                            // Done. update receives phoneNumber=0411 and savedValue becomes
                            // "0411", so a later focus loss with the same text writes nothing.
                            contractor!!.update(hashMapOf(key to view.text.toString()))
                            savedValue = view.text.toString()
                        }
                        return@setOnEditorActionListener true
                    }
                }
            }
            return@setOnEditorActionListener false
        }
        // This listener shares savedValue with the Done listener through the closure, so whichever
        // fires first records the write and the other skips the unchanged value.
        editText.onFocusChangeListener =
            OnFocusChangeListener { view: View, isGettingFocus: Boolean ->
                if (!isGettingFocus) {
                    val editableView = view as EditText
                    // Reset before the checks, so onStop only clears a field that still holds
                    // focus.
                    activeField = null
                    if (editableView.length() == 0 && errorText != null) {
                        if (!addContractor) {
                            editableView.setText(savedValue)
                            val text = "The contractor $errorText must be specified"
                            Toast.makeText(
                                applicationContext,
                                text, Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // Unlike the Done path, this branch also writes an emptied optional field;
                        // clearing suburb, for example, sends an empty string for suburb. It runs
                        // in add mode as well.
                        if (editableView.text.toString() != savedValue) {
                            // Comparison is against the last value written from this field.
                            contractor!!.update(hashMapOf(key to editableView.text.toString()))
                            savedValue = editableView.text.toString()
                        }
                    }
                } else {
                    // The cast holds because setupEditTextListeners attaches this listener only to
                    // EditText views.
                    activeField = view as EditText
                }
            }
    }

    private fun setupActionBar() {
        // Shows the Up arrow, which onOptionsItemSelected handles by calling finish.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false in detail mode displays no options menu, so the done menu is offered
        // only when adding a contractor.
        return if (addContractor) {
            // add the done menu to the action bar for the
            // New entry view
            menuInflater.inflate(R.menu.main_done, menu)
            true
        } else {
            false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // After finish, the item still goes to the superclass handler, and every other item is
        // left to that handler entirely.
        if (id == android.R.id.home) {
            // the Up button closes this screen
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Validates the form, then copies every field into the contractor and writes it as a new
     * entry. The item argument is not read.
     */
    fun doneAction(item: MenuItem) {

        // check the Last Name fields
        val lastNameEditText = findViewById<EditText>(R.id.contractor_last_name_edit_text)
        var valueChecked = lastNameEditText.text
        // The checks stop at the first empty required field, so a form missing both last name and
        // email shows only the last name alert. Nothing is copied into the contractor until both
        // checks pass.
        if (valueChecked.length == 0) {
            val alert: AlertDialog.Builder = AlertDialog.Builder(this)
            alert.setTitle("Error")
            alert.setMessage("A contractor last name was not specified")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            alert.create().show()
            return
        }

        // check the Email fields
        val emailEditText = findViewById<EditText>(R.id.contractor_email_edit_text)
        valueChecked = emailEditText.text
        if (valueChecked.length == 0) {
            val alert: AlertDialog.Builder = AlertDialog.Builder(this)
            alert.setTitle("Error")
            alert.setMessage("A contractor email address was not specified")
            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            alert.create().show()
            return
        }

        // read from edit fields
        var editText = findViewById<EditText>(R.id.contractor_first_name_edit_text)
        // Empty fields, notes included, are stored as empty strings, since hints are not part of
        // getText.
        contractor!!.firstName = editText.text.toString()
        editText = findViewById(R.id.contractor_company_edit_text)
        contractor!!.company = editText.text.toString()
        editText = findViewById(R.id.contractor_company_abn_edit_text)
        contractor!!.companyAbn = editText.text.toString()
        editText = findViewById(R.id.contractor_emergency_contact_edit_text)
        contractor!!.emergencyContact = editText.text.toString()
        editText = findViewById(R.id.contractor_emergency_phone_edit_text)
        contractor!!.emergencyPhoneNumber = editText.text.toString()
        // Last name and email reuse the views already found for validation rather than looking
        // them up again.
        var value = lastNameEditText.text
        contractor!!.lastName = value.toString()
        value = emailEditText.text
        contractor!!.email = value.toString()
        editText = findViewById(R.id.contractor_phone_edit_text)
        contractor!!.phoneNumber = editText.text.toString()
        editText = findViewById(R.id.contractor_street_line1_edit_text)
        contractor!!.streetLine1 = editText.text.toString()
        editText = findViewById(R.id.contractor_street_line2_edit_text)
        contractor!!.streetLine2 = editText.text.toString()
        editText = findViewById(R.id.contractor_suburb_edit_text)
        contractor!!.suburb = editText.text.toString()
        editText = findViewById(R.id.contractor_state_edit_text)
        contractor!!.state = editText.text.toString()
        editText = findViewById(R.id.contractor_postcode_edit_text)
        contractor!!.postcode = editText.text.toString()
        editText = findViewById(R.id.contractor_country_edit_text)
        contractor!!.country = editText.text.toString()
        editText = findViewById(R.id.contractor_notes_edit_text)
        contractor!!.notes = editText.text.toString()

        // create a new database reference with subscription id prefix
        val key = db.child("subscribers/" + GeneralHelper.subscription.id + "/contractors").push().key
        // push above only generates a unique child key on the client and stores nothing; the data
        // is written by updateChildren below. The map keys match the key strings passed to
        // setupEditTextListeners, so both save paths write the same children.
        val attributes = hashMapOf<String, Any?>(
            "firstName" to contractor!!.firstName,
            "lastName" to contractor!!.lastName,
            "company" to contractor!!.company,
            "companyAbn" to contractor!!.companyAbn,
            "email" to contractor!!.email,
            "phoneNumber" to contractor!!.phoneNumber,
            "emergencyContact" to contractor!!.emergencyContact,
            "emergencyPhoneNumber" to contractor!!.emergencyPhoneNumber,
            "streetLine1" to contractor!!.streetLine1,
            "streetLine2" to contractor!!.streetLine2,
            "suburb" to contractor!!.suburb,
            "state" to contractor!!.state,
            "postcode" to contractor!!.postcode,
            "country" to contractor!!.country,
            "notes" to contractor!!.notes
        )
        // A single path entry whose value is the whole attribute map, so one updateChildren call
        // writes every field under subscribers/<subscription id>/contractors/<pushed key>.
        val childUpdates = hashMapOf<String, Any?>()
        childUpdates["subscribers/" + GeneralHelper.subscription.id + "/contractors/$key"] = attributes
        db.updateChildren(childUpdates)

        // The write is not awaited: no completion listener is attached, so the screen closes as
        // soon as the update is queued.
        finish()
    }

    companion object {
        /**
         * The intent extra key holding the contractor to show.
         */
        const val ARG_ITEM_ID = "item_id"
    }
}
