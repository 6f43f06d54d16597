/*
 * Shows a picker dialog of the current subscription's water licences and reports the tapped one to
 * mListener. onCreateDialog builds an AlertDialog around a custom ArrayAdapter. It draws each
 * licence with an icon, its name, an optional licence number and a tick for selectedLicenceId.
 * onStart runs after the dialog exists. It clears that adapter and attaches a child listener under
 * the subscription's waterLicences node. That listener adds each licence not listed in
 * selectedLicenceIds and re-sorts by name. The adapter is only created in onCreateDialog, so
 * onStart depends on that order.
 */
package com.milenia.farmsimple.general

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
import com.milenia.farmsimple.models.assets.WaterLicence
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

/**
 * selectedLicenceIds lists licences to leave out of the picker; null shows them all.
 */
class WaterLicenceDialogFragment(private val mListener: OnFragmentInteractionListener?, private val selectedLicenceIds: ArrayList<String>? = null): BaseDialogFragment() {
    /**
     * Id of the licence drawn with a tick; an id that matches no licence ticks none.
     */
    var selectedLicenceId: String = ""

    private var adapter: ArrayAdapter<WaterLicence>? = null

    interface OnFragmentInteractionListener {
        fun onWaterLicenceSelected(licence: WaterLicence)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Water Licences")
        adapter = object : ArrayAdapter<WaterLicence>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when given one, otherwise inflates the two-line layout;
                // the select_dialog_item resource passed to the constructor is not used for
                // drawing.
                val convertView = _convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)
                val image = convertView.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(ContextCompat.getColor(image.context, R.color.water_licence_colour)))
                image.setImageResource(R.drawable.ic_water_licence)

                val licence = getItem(position)!!
                convertView.findViewById<TextView>(R.id.item_name_text_view).text = licence.name

                val licenceNumber = convertView.findViewById<TextView>(R.id.item_details_text_view)

                // An empty licence number hides the second line instead of leaving a blank one.
                if (licence.licenceNumber.isNotEmpty()) {
                    licenceNumber.visibility = View.VISIBLE
                    licenceNumber.text = licence.licenceNumber
                } else {
                    licenceNumber.visibility = View.GONE
                }

                val ticked = convertView.findViewById<ImageView>(R.id.item_ticked_image_view)

                if (licence.id == selectedLicenceId) {
                    ticked.visibility = View.VISIBLE
                } else {
                    ticked.visibility = View.GONE
                }
                return convertView
            }
        }
        // Tapping a row passes that licence to the listener, and the AlertDialog then dismisses
        // itself; with no listener the tap just closes the dialog.
        builder.setAdapter(adapter) { _, position ->
            if (mListener != null) {
                val licence = adapter!!.getItem(position)
                if (licence != null) {
                    mListener.onWaterLicenceSelected(licence)
                }
            }
        }
        // Cancel needs no action beyond the dialog's own dismissal.
        builder.setNegativeButton("Cancel") { _,_ ->
        }
        return builder.create()
    }

    public override fun onStart() {
        super.onStart()
        // Emptying first avoids duplicates, because the listener replays every existing child each
        // time it is attached.
        adapter!!.clear()

        val myRef = db.child("subscribers/${GeneralHelper.subscription.id}/waterLicences")

        val listener = object: ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val licence = WaterLicence(dataSnapshot.key!!, dataSnapshot)
                if (selectedLicenceIds == null || !selectedLicenceIds.contains(licence.id)) {
                    adapter!!.add(licence)
                    // Re-sorted after every add by lowercased name, so for example "apple" comes
                    // before "Bore" regardless of arrival order.
                    adapter!!.sort { p0, p1 -> p0.name.lowercase().compareTo(p1.name.lowercase()) }
                    adapter!!.notifyDataSetChanged()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }
        }
        myRef.addChildEventListener(listener)
        // Register the listener so it can be removed later
        appendChildFirebaseObserver(myRef, listener)
    }
}
