/*
 * Shows a dialog for picking one piece of equipment from the current subscription. onCreateDialog
 * builds the AlertDialog around a custom ArrayAdapter. It must run before onStart, which uses that
 * adapter with !!. onStart empties the adapter and attaches a Firebase child listener to
 * subscribers/<id>/equipment. The listener adds each arriving item that passes the archive,
 * id-list and type filters, then re-sorts by brand. Tapping a row hands the chosen Equipment to
 * the listener, and the row whose id equals selectedEquipmentId shows a tick.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class EquipmentDialogFragment(
    private val mListener: OnFragmentInteractionListener? = null,
    private val equipmentList: ArrayList<String>? = null
): BaseDialogFragment() {
    private var adapter: ArrayAdapter<Equipment>? = null
    /**
     * Set before the dialog is shown to mark the current choice; only rows with exactly this id
     * display the tick.
     */
    var selectedEquipmentId = ""
    /**
     * -1 turns the type filter off. Any other value admits only equipment whose equipmentType
     * equals it.
     */
    var typeRestriction= -1

    interface OnFragmentInteractionListener {
        fun onEquipmentSelected(equip: Equipment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle("Equipment")
        // The layout given here is never used, because getView always returns its own layout.
        adapter = object : ArrayAdapter<Equipment>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused as is, so every view in it is rewritten below,
                // including visibility.
                var view = convertView
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)
                }
                val equipment = getItem(position)!!
                view.findViewById<ImageView>(R.id.item_icon).also { icon ->
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(icon.context, R.color.equipment_colour)))
                    icon.setImageResource(equipment.equipmentType().icon())
                }
                view.findViewById<TextView>(R.id.item_name_text_view).text = equipment.description()

                val textView = view.findViewById<TextView>(R.id.item_details_text_view)
                // The details line collapses when the type text is empty, so the row shows only
                // the description.
                if (equipment.type.isNotEmpty()) {
                    textView.visibility = View.VISIBLE
                    textView.text = equipment.type
                } else {
                    textView.visibility = View.GONE
                }

                view.findViewById<ImageView>(R.id.item_ticked_image_view).visibility = if (equipment.id == selectedEquipmentId)
                    View.VISIBLE
                else
                    View.GONE

                return view
            }
        }

        // i is the adapter index, so it selects from the same sorted list the user sees.
        // AlertDialog dismisses itself after a list item is tapped.
        builder.setAdapter(adapter) { _, i ->
            if (mListener != null) {
                val equipmentItem = adapter!!.getItem(i)
                if (equipmentItem != null) {
                    mListener.onEquipmentSelected(equipmentItem)
                }
            }
        }

        builder.setNegativeButton("Cancel") { _, _ ->
        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Firebase calls onChildAdded for every existing child each time a listener is attached,
        // so clearing first keeps a restarted dialog from listing items twice.
        adapter!!.clear()
        val equipmentQuery = db.child("subscribers/" + GeneralHelper.subscription.id + "/equipment")
        val childListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) { }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val equipment = Equipment(dataSnapshot.key!!, dataSnapshot)
                // A null equipmentList admits every id; otherwise only the listed ids pass.
                if (!equipment.archived && (equipmentList == null || equipmentList.contains(equipment.id))
                    && (typeRestriction == -1 || equipment.equipmentType == typeRestriction)){
                    adapter!!.add(equipment)
                    // Sorting after every add keeps the list ordered by brand while items arrive
                    // one at a time; the comparison ignores case.
                    adapter!!.sort { o1, o2 ->
                        o1.brand.lowercase().compareTo(o2.brand.lowercase())
                    }
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
        equipmentQuery.addChildEventListener(childListener)
        // Hands the query and listener to the base class's observer registry.
        appendChildFirebaseObserver(equipmentQuery, childListener)
    }
}
