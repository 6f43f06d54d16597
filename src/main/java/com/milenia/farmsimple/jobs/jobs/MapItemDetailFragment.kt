/*
 * Shows one map item's type, status, location and notes in a dialog, lets the user change type and
 * status through single-choice pickers and edit the notes inline, then writes the result to a
 * Firebase Realtime Database node when OK is pressed. newInstance packs the job URL and item into
 * the arguments, onCreate unpacks them, and onCreateDialog inflates the view, fills it and wires
 * the buttons. The pickers and the notes listeners change the shared mapItem directly. doneClicked
 * clears focus first so pending note text is copied in before type, status and notes are sent as
 * one map.
 */
package com.milenia.farmsimple.jobs.jobs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.ActivityMapItem
import com.milenia.farmsimple.models.assets.PaddockMapItemType
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.google.firebase.database.FirebaseDatabase

class MapItemDetailFragment : BaseDialogFragment() {
    /**
     * Falls back to an empty string when the argument is missing; doneClicked passes it to
     * getReferenceFromUrl.
     */
    private var jobUrl: String = ""
    private var mapItem: ActivityMapItem? = null
    /**
     * Holds the notes field only while it has focus, so doneClicked can clear that focus and
     * trigger its save.
     */
    private var focusedEditText: EditText? = null
    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null

    companion object {
        const val ARG_JOB_URL = "job_id"
        const val ARG_MAP_ITEM = "map_item"

        fun newInstance(jobUrl: String, mapItem: ActivityMapItem) =
            MapItemDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_JOB_URL, jobUrl)
                    putParcelable(ARG_MAP_ITEM, mapItem)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            jobUrl = it.getString(ARG_JOB_URL) ?: ""
            // If the arguments carry no item, mapItem stays null; the dialog then has no title and
            // setupMapItemDetails fills no fields.
            mapItem = it.getParcelable(ARG_MAP_ITEM)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_map_item_detail, null)
        val builder = AlertDialog.Builder(activity)
        if (mapItem != null) {
            builder.setTitle("Marker Details")
        }
        builder.setView(dialogView)
        setupMapItemDetails(dialogView!!)
        builder.setNegativeButton("CANCEL")
        { dialog, _ -> dialog.dismiss() }
        // A null listener here, replaced once the dialog is shown, keeps OK from closing the
        // dialog automatically; it closes only when doneClicked returns true. The button can only
        // be fetched after the dialog is shown, hence the show listener.
        builder.setPositiveButton("OK", null)
        alertDialog = builder.create()
        alertDialog!!.setOnShowListener {
            val button = alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (doneClicked()) alertDialog!!.dismiss()
            }
        }
        return alertDialog!!
    }

    //--------------------------------------------------------------------------------------
    //-----------------------------------Misc functions-------------------------------------
    //--------------------------------------------------------------------------------------

    private fun setupMapItemDetails(view: View) {
        if (mapItem != null) {
            val typeTextView = view.findViewById<TextView>(R.id.marker_type_text_view)
            typeTextView.text = mapItem!!.type.string()
            typeTextView.setOnClickListener { typeClicked() }
            val statusTextView = view.findViewById<TextView>(R.id.marker_status_text_view)
            statusTextView.text = mapItem!!.status.string()
            statusTextView.setOnClickListener { statusClicked() }
            val locationTextView = view.findViewById<TextView>(R.id.location_text_view)
            // Shows the coordinates as "lat, lng", for example "-33.5, 151.2".
            locationTextView.text = mapItem!!.lat.toString() + ", " + mapItem!!.lng
            val notesEditText = view.findViewById<EditText>(R.id.editTextNotes)
            notesEditText.setText(mapItem!!.notes)
            // The notes at setup time are passed as the value the Done action compares against.
            setupEditTextListeners(notesEditText, "notes", mapItem!!.notes)
        }
    }

    private fun typeClicked() {
        val choices =
            arrayOf(
                PaddockMapItemType.Marker.string(),
                PaddockMapItemType.Obstacle.string(),
                PaddockMapItemType.Hazard.string(),
                PaddockMapItemType.Rock.string(),
                PaddockMapItemType.Tree.string(),
                PaddockMapItemType.Stump.string(),
                PaddockMapItemType.Irrigation.string())
        // Maps the current type to its position in choices so the picker opens on it; Rock gives
        // 3, while Marker and any type not listed give 0.
        var selectedItem = when (mapItem!!.type) {
            PaddockMapItemType.Obstacle    -> 1
            PaddockMapItemType.Hazard      -> 2
            PaddockMapItemType.Rock        -> 3
            PaddockMapItemType.Tree        -> 4
            PaddockMapItemType.Stump       -> 5
            PaddockMapItemType.Irrigation  -> 6
            else -> 0
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Marker Type")
        // The closure updates selectedItem on each tap and the OK handler reads it; Cancel leaves
        // mapItem untouched.
        builder.setSingleChoiceItems(choices, selectedItem) { _, which -> selectedItem = which }
        builder.setPositiveButton("OK") { _, _ ->
            val type = when (selectedItem) {
                1    -> PaddockMapItemType.Obstacle
                2      -> PaddockMapItemType.Hazard
                3        -> PaddockMapItemType.Rock
                4        -> PaddockMapItemType.Tree
                5       -> PaddockMapItemType.Stump
                6  -> PaddockMapItemType.Irrigation
                else -> PaddockMapItemType.Marker
            }
            mapItem!!.type = type
            dialogView!!.findViewById<TextView>(R.id.marker_type_text_view).text = type.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    private fun statusClicked() {
        val choices = arrayOf(BasicStatus.Raised.string(), BasicStatus.InProgress.string(), BasicStatus.Completed.string())
        var selectedItem = when (mapItem!!.status) {
            BasicStatus.Raised -> 0
            BasicStatus.InProgress -> 1
            // ChargedOut has no entry in choices, so it opens on Completed (index 2); pressing OK
            // then stores Completed in its place.
            BasicStatus.Completed, BasicStatus.ChargedOut -> 2
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Status")
        builder.setSingleChoiceItems(choices, selectedItem) { _, which -> selectedItem = which }
        builder.setPositiveButton("OK") { _, _ ->
            val status = when (selectedItem) {
                0    -> BasicStatus.Raised
                1      -> BasicStatus.InProgress
                else       -> BasicStatus.Completed
            }
            mapItem!!.status = status
            dialogView!!.findViewById<TextView>(R.id.marker_status_text_view).text = status.string()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    private fun setupEditTextListeners(editText: EditText, key: String, currentValue: String) {
        editText.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            // Only a non-empty Done action stores text and consumes the event; with empty text it
            // returns false and the keyboard's default handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                //--- ime option was set to done
                if (v.text.isNotEmpty()) {
                    // Compares against the value captured at setup, not the item's current notes.
                    if (v.text.toString() != currentValue)
                        mapItem!!.notes = v.text.toString()
                    handled = true
                }
            }
            handled
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v as EditText
            if (hasFocus) {
                focusedEditText = v
                // Empty notes mean the field is showing the grey placeholder, so gaining focus
                // clears it and switches back to black text.
                if (key == "notes" && mapItem!!.notes.isEmpty()) {
                    v.setText("")
                    v.setTextColor(Color.BLACK)
                }
            }
            else {
                focusedEditText = null
                if (key == "notes") {
                    // Copies the text into notes before the placeholder is written, so an empty
                    // field leaves notes empty rather than holding the placeholder message.
                    if (v.text.toString() != mapItem!!.notes) mapItem!!.notes = v.text.toString()
                    if (v.text.isEmpty()) {
                        v.setText(getString(R.string.notes_empty_message))
                        // Placeholder grey is fully opaque RGB 128, 128, 128.
                        v.setTextColor(Color.argb(255, 128, 128, 128))
                    }
                }
            }
        }
    }

    private fun doneClicked(): Boolean {
        if (focusedEditText != null) {
            if (focusedEditText!!.hasFocus()) focusedEditText!!.clearFocus() //This causes a call to the onFocusChangeListener which will update the mapItem property directly
        }
        // Enums are stored by ordinal, so reordering their constants changes what the database
        // holds.
        val updateMap = hashMapOf<String, Any?>(
            "type" to mapItem!!.type.ordinal,
            "status" to mapItem!!.status.ordinal,
            "notes" to mapItem!!.notes)
        // Items with an empty id are not written, though the dialog still closes.
        if (mapItem!!.id.isNotEmpty()) {
            // Writes under the job node at the path mapItems/<id>.
            val mapItemRef = FirebaseDatabase.getInstance().getReferenceFromUrl(jobUrl).child("mapItems/${mapItem!!.id}")
            mapItem!!.update(updateMap, mapItemRef)
        }
        // Always returns true, so OK always dismisses the dialog.
        return true
    }
}
