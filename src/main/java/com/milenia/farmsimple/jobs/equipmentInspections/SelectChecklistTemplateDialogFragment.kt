/*
 * Shows an AlertDialog that lists the current subscription's checklist templates from the Firebase
 * Realtime Database, ticking the one whose id equals selectedTemplateId. onCreateDialog builds the
 * adapter first. onStart then empties it and attaches a child listener that adds each template and
 * keeps the list sorted by name. Picking a row passes that template to the listener. The dialog
 * closes on a pick or on Cancel.
 */
package com.milenia.farmsimple.jobs.equipmentInspections

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.ChecklistTemplate
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class SelectChecklistTemplateDialogFragment(
    private val mListener: OnFragmentInteractionListener? = null
) : BaseDialogFragment() {

    private var adapter: ArrayAdapter<ChecklistTemplate>? = null
    /**
     * Set by the caller before the dialog is shown. Only the template whose id matches gets the
     * tick.
     */
    var selectedTemplateId: String = ""

    interface OnFragmentInteractionListener {
        fun onTemplateSelected(template: ChecklistTemplate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than list templates it cannot apply.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Checklist Template")

        adapter = object : ArrayAdapter<ChecklistTemplate>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The layout given to the superclass is never inflated, because this override
                // always builds rows from its own layout. An old row view is reused when one is
                // passed in.
                val view : View = convertView ?: layoutInflater.inflate(R.layout.item_icon_oneline_tick, parent, false)
                val template = this.getItem(position)!!

                // Set Icon Image View
                val iconImageView = view.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(
                    iconImageView,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            iconImageView.context, R.color.equipment_inspection_colour
                        )
                    )
                )
                iconImageView.setImageResource(template.icon())

                // Set Title TextView
                val titleTextView : TextView = view.findViewById(R.id.item_name_text_view)
                titleTextView.text = template.name

                // If currently selected, set visibility of tick
                val tickImage = view.findViewById<ImageView>(R.id.item_ticked_image_view)
                // Worked case: if selectedTemplateId matches only the second template's id, only
                // that row shows the tick.
                tickImage.visibility = if (template.id != selectedTemplateId) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                return view
            }
        }

        // The click gives a position in the adapter, which is mapped back to its template. With no
        // listener, a pick just closes the dialog.
        builder.setAdapter(adapter) { _, position ->
            if (mListener != null) {
                adapter!!.getItem(position)?.let { mListener.onTemplateSelected(it) }
            }
        }
            .setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Attaching a child listener delivers onChildAdded again for every existing template.
        // onStart runs each time the dialog becomes visible, so without this clear the entries
        // would repeat.
        adapter!!.clear()

        // Templates are stored per subscriber, under the id of the current subscription.
        val checklistTemplatesRef = db.child("subscribers/" + GeneralHelper.getSubscription().id + "/checklistTemplates")
        val checklistTemplateListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val template = ChecklistTemplate(dataSnapshot.key!!, dataSnapshot)
                adapter!!.add(template)
                // Re-sorts after every addition, comparing lowercase names, so "barn" comes before
                // "Tractor" whatever order Firebase sends them in.
                adapter!!.sort { o1, o2 ->
                    if (o1.name.lowercase() > o2.name.lowercase()) 1 else -1
                }
                adapter!!.notifyDataSetChanged()
            }

            // Removals, edits and moves are not applied, so rows reflect templates as they were
            // first received.
            override fun onCancelled(error: DatabaseError) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
        }

        checklistTemplatesRef.addChildEventListener(checklistTemplateListener)
        // The reference and its listener are handed to the base dialog class together.
        appendChildFirebaseObserver(checklistTemplatesRef, checklistTemplateListener)
    }
}
