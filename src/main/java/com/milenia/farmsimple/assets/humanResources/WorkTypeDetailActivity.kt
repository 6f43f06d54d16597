/*
 * Shows one work type in editable fields and saves each field change as it is made. When the
 * intent carries no work type, the screen is in add mode: it collects the fields for a new work
 * type and writes them only when the Done menu action runs. onCreate chooses the mode, fills the
 * fields, and then either wires per-field listeners or disables every field for users without
 * assets access. Each field's listeners compare the text with that field's last saved value on
 * Done or on focus loss, and call the work type's update with a one-key map when the text differs.
 */
package com.milenia.farmsimple.assets.humanResources

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity
import com.milenia.farmsimple.models.assets.WorkType
import com.milenia.farmsimple.utils.EditTextType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class WorkTypeDetailActivity : BaseActivity() {

    /**
     * Null only until onCreate runs. After that it holds either the work type from the intent or,
     * in add mode, a fresh one.
     */
    private var workType: WorkType? = null
    /**
     * Root reference of the Firebase database, used by doneAction to create a new work type.
     */
    private var db: DatabaseReference = FirebaseDatabase.getInstance().reference
    /**
     * The field that currently has focus, kept so that onStop can clear its focus and let its
     * focus listener save any pending edit.
     */
    private var activeField: EditText? = null
    /**
     * True when no work type came in the intent. It selects the Done menu and the create path in
     * doneAction, and it turns off the empty-field restore in the listeners.
     */
    private var addWorkType: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_type_detail)

        // Get the work type from the bundle
        if (intent.extras != null) {
            val extras = intent.extras
            workType = extras!!.getParcelable(ARG_WORK_TYPE_ID)
        }

        if (workType == null) { // Add Mode
            workType = WorkType()
            addWorkType = true
            setActivityTitle("Add Work Type")
        } else {
            setActivityTitle("Work Type")
        }

        val nameEditText = findViewById(R.id.name_edit_text) as EditText
        nameEditText.setText(workType!!.name)

        val categoryEditText = findViewById(R.id.category_edit_text) as EditText
        categoryEditText.setText(workType!!.category)

        val codeEditText = findViewById(R.id.code_edit_text) as EditText
        codeEditText.setText(workType!!.code)

        val notesEditText = findViewById(R.id.notes_edit_text) as EditText
        // While the notes are empty, the field holds a grey placeholder instead. Users who can
        // edit see the add-notes message, and others see the none message.
        if (workType!!.notes.isEmpty()) {
            if (GeneralHelper.user.assetsEnabled()) {
                notesEditText.setText(getString(R.string.notes_empty_message))
            } else {
                notesEditText.setText(getString(R.string.none))
            }
            notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
        } else {
            notesEditText.setText(workType!!.notes)
        }

        if (GeneralHelper.user.assetsEnabled()) {
            // Each listener starts from the value read here as currentValue. Later edits are
            // compared against the value most recently saved by that listener.
            setupEditTextListeners(nameEditText, EditTextType.String, "name", workType!!.name, "name")
            setupEditTextListeners(categoryEditText, EditTextType.String, "category", workType!!.category, "category")
            setupEditTextListeners(codeEditText, EditTextType.String, "code", workType!!.code, "code")
            // Notes pass a null descriptor, so they may be cleared. Losing focus with an empty
            // notes field writes an empty string, while pressing Done with an empty field writes
            // nothing.
            setupEditTextListeners(notesEditText, EditTextType.String, "notes", workType!!.notes, null)
        } else {
            // Without assets access every field is disabled and drawn in dark grey, and no
            // listeners are set, so nothing is written from this screen.
            nameEditText.isEnabled = false
            nameEditText.setTextColor(Color.DKGRAY)
            categoryEditText.isEnabled = false
            categoryEditText.setTextColor(Color.DKGRAY)
            codeEditText.isEnabled = false
            codeEditText.setTextColor(Color.DKGRAY)
            notesEditText.isEnabled = false
            notesEditText.setTextColor(Color.DKGRAY)
        }

        setupActionBar()
    }

    override fun onStop() {
        super.onStop()

        // Clearing focus fires that field's focus listener with hasFocus false, which saves an
        // edit not yet confirmed with Done. This happens before the observers are removed.
        if (activeField != null) {
            activeField!!.clearFocus()
        }

        removeAllFirebaseObservers()
    }

    private fun setupEditTextListeners(
        editText: EditText,
        type: EditTextType,
        key: String,
        currentValue: String,
        descriptor: String?
    ) {
        // Local to this call and captured by both listeners below, so each field keeps its own
        // last saved value across Done and focus changes. Example: the name is saved as "Harvest",
        // the user types "Pruning" and presses Done, which writes it and sets savedValue. On focus
        // loss the text equals savedValue, so no second write is made.
        var savedValue = currentValue
        editText.setOnEditorActionListener({ textView, actionId, _ ->
            // Capture the Done action on the soft keyboard
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // A required field left empty is put back to its last saved text and a message is
                // shown. In add mode the field is simply left empty, and only the name is checked
                // later, by doneAction.
                if ((textView as EditText).text.isEmpty() && descriptor != null) {
                    if (!addWorkType) {
                        textView.setText(savedValue)
                        Toast.makeText(
                            this@WorkTypeDetailActivity.applicationContext,
                            "The work type $descriptor must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (textView.text.isNotEmpty()) {
                    handled = true

                    // A write is made only when the text differs from the last saved value.
                    if (textView.text.toString() != savedValue) {
                        if (type == EditTextType.String) {
                            // Update the database
                            workType!!.update(hashMapOf(Pair(key, textView.text.toString())))
                            savedValue = textView.text.toString()
                        }
                    }
                }

            }

            // Returning false for the empty cases lets the TextView apply its default Done
            // handling. True is returned only for non-empty text.
            handled
        })

        editText.setOnFocusChangeListener({ view, hasFocus ->
            (view as EditText)
            // On focus loss the same empty-field rule as the Done handler applies, but any other
            // change is written, including an empty notes text.
            if (!hasFocus) { // Field doesn't have focus
                activeField = null

                if (view.text.isEmpty() && descriptor != null) {
                    if (!addWorkType) {
                        view.setText(savedValue)
                        Toast.makeText(
                            this@WorkTypeDetailActivity.applicationContext,
                            "The work type $descriptor must be specified",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if (view.text.toString() != savedValue) {
                    if (type == EditTextType.String) {
                        // Update the database
                        workType!!.update(hashMapOf(Pair(key, view.text.toString())))
                        savedValue = view.text.toString()
                    }
                }

                // Restores the grey placeholder when the work type's notes are empty after the
                // save above.
                if (key == "notes") {
                    if (workType!!.notes.isEmpty()) {
                        view.setText(getString(R.string.notes_empty_message))
                        view.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            } else {
                activeField = view

                // When the field gains focus, an empty-notes placeholder is cleared and the text
                // turned black, so the user types into a blank field.
                if (key == "notes") {
                    if (workType!!.notes.isEmpty()) {
                        view.setText("")
                        view.setTextColor(Color.BLACK)
                    }
                }
            }
        })
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Done menu appears only in add mode. Returning false otherwise means no options menu
        // is shown.
        if (addWorkType) {
            menuInflater.inflate(R.menu.main_done, menu)
            return true
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
            }
        }
        // The Up button finishes the activity, and the item is still passed on to the base
        // implementation.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates a new work type from the four fields, and the MenuItem argument is not used. An
     * empty name shows an error dialog and nothing is written.
     */
    fun doneAction(item: MenuItem) {
        val nameEditText = findViewById(R.id.name_edit_text) as EditText
        val categoryEditText = findViewById(R.id.category_edit_text) as EditText
        val codeEditText = findViewById(R.id.code_edit_text) as EditText

        if (nameEditText.text.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("The work type name was not specified")
            builder.setPositiveButton(
                "OK",
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
            builder.create().show()
        } else {
            // Check if the notes has been filled out
            val notesEditText = findViewById(R.id.notes_edit_text) as EditText
            val notes: String
            // Placeholder text counts as no notes, so it is never saved as the notes value.
            if (notesEditText.text.isNotEmpty() &&
                notesEditText.text.toString() != getString(R.string.notes_empty_message)
            ) {
                notes = notesEditText.text.toString()
            } else {
                notes = ""
            }

            // push() generates a new unique child key on the client without writing anything, and
            // that key names the new record.
            val workTypeId = db.child("subscribers/${GeneralHelper.subscription.id}/workTypes")
                .push().key

            // Create the new item
            val workTypeValues = hashMapOf(
                "name" to nameEditText.text.toString(),
                "category" to categoryEditText.text.toString(),
                "code" to codeEditText.text.toString(),
                "notes" to notes
            )

            // A single updateChildren call keyed by the full path writes the whole map under the
            // new key and leaves sibling work types untouched.
            val childUpdates = HashMap<String, Any>()
            childUpdates["subscribers/${GeneralHelper.subscription.id}/workTypes/$workTypeId"] =
                workTypeValues as Any

            db.updateChildren(childUpdates)

            // The activity finishes right after starting the write, without waiting for it to
            // complete.
            finish()
        }
    }

    companion object {

        /**
         * The intent extra carrying the work type to show.
         */
        const val ARG_WORK_TYPE_ID = "work_type_id"
    }
}
