/*
 * Shows the subscription's farms in a dialog with a checkbox per row, so the user can choose a set
 * of farm ids. The starting ids come from the bundle that newInstance builds. Checkbox clicks add
 * ids to assignedFarms or remove them, and OK passes that list to the listener. onStart attaches a
 * child listener that collects farms and a value listener that marks the end of the first load.
 * After that, checkInitialLoadComplete refills the adapter from farms.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * The listener is optional; when it is null, OK simply closes the dialog.
 */
class SelectFarmsFragment(private var mListener: OnDoneListener? = null) : BaseDialogFragment() {
    private val farms = ArrayList<Farm>()
    /**
     * Holds farm ids, not Farm objects; the click handler keeps each id at most once.
     */
    private val assignedFarms = ArrayList<String>()
    /**
     * Stays true until the value listener first fires; until then, child callbacks only collect
     * farms.
     */
    private var farmsInitialLoad = true
    private var adapter: ArrayAdapter<Farm>? = null

    interface OnDoneListener {
        fun onDoneListener(assignedFarms: ArrayList<String>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing list leaves the selection empty.
            requireArguments().getStringArrayList(ARG_INITIAL_ASSIGNED_FARMS)?.forEach { farmId ->
                assignedFarms.add(farmId)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle("Farms")

        adapter = object : ArrayAdapter<Farm>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Rows read farms by position, so farms and the adapter must keep the same order
                // and length, which checkInitialLoadComplete ensures.
                val rowView = convertView ?: layoutInflater.inflate(R.layout.item_icon_oneline_checkbox, parent, false)

                val itemImage = rowView.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(itemImage, ColorStateList.valueOf(ContextCompat.getColor(rowView.context, R.color.farm_asset_colour)))
                itemImage.setImageResource(R.drawable.ic_farms)
                rowView.findViewById<TextView>(R.id.item_title).text = farms[position].name

                val itemCheckBox = rowView.findViewById<CheckBox>(R.id.item_check_box)
                if (assignedFarms.size > 0) {
                    itemCheckBox.isChecked = assignedFarms.contains(farms[position].id)
                }
                // The listener is replaced on each bind, so position always refers to the farm
                // this row currently shows.
                itemCheckBox.setOnClickListener { view ->
                    if (view is CheckBox) {
                        val checked: Boolean = view.isChecked

                        if (checked) {
                            if (!assignedFarms.contains(farms[position].id)) {
                                assignedFarms.add(farms[position].id)
                            }
                        } else {
                            if (assignedFarms.contains(farms[position].id)) {
                                assignedFarms.remove(farms[position].id)
                            }
                        }
                    }
                }
                return rowView
            }
        }

        // Tapping a row does nothing; only the checkboxes change the selection.
        alertDialogBuilder.setAdapter(adapter) { dialog, which -> }
            .setPositiveButton("OK") { dialog, which ->
                if (mListener != null) {
                    // The live list is passed, so the listener sees the same ArrayList the dialog
                    // edits.
                    mListener!!.onDoneListener(assignedFarms)
                }
            }
            .setNegativeButton("Cancel") { dialog, which -> }

        return alertDialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()

        // Cleared so that a restart, which adds the listeners again, does not list farms twice.
        farms.clear()
        val farmsRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/farms")
        val farmObserver: ChildEventListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                farms.add(farm)
                checkInitialLoadComplete()
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {  }
        }
        // Farms arrive ordered by name, so farms and the rows keep that order.
        farmsRef.orderByChild("name").addChildEventListener(farmObserver)
        appendChildFirebaseObserver(farmsRef, farmObserver)

        val farmsObserver: ValueEventListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // After the first value event, each later onChildAdded also rebuilds the list.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        farmsRef.addValueEventListener(farmsObserver)
        appendValueFirebaseObserver(farmsRef, farmsObserver)
    }

    /**
     * Does nothing during the first load, so the adapter is filled once rather than once per farm.
     */
    private fun checkInitialLoadComplete() {
        if (!farmsInitialLoad) {
            // Rebuild the list so rows stay in step with farms
            adapter!!.clear()
            for (farm in farms) {
                adapter!!.add(farm)
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        private const val ARG_INITIAL_ASSIGNED_FARMS = "initial_assigned_farms"

        /**
         * The initial selection goes into the arguments, and onCreate reads it back.
         */
        fun newInstance(assignedFarms: ArrayList<String>, mListener: OnDoneListener?): SelectFarmsFragment {
            val fragment = SelectFarmsFragment(mListener)
            val args = Bundle()
            args.putStringArrayList(ARG_INITIAL_ASSIGNED_FARMS, assignedFarms)
            fragment.arguments = args
            return fragment
        }
    }
}
