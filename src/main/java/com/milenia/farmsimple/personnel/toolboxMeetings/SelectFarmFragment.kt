/*
 * Shows a dialog listing the subscription's farms from Firebase and reports the one the user taps.
 * Rows are built from the farms list, and the assigned farm gets a tick. onStart attaches a child
 * listener that collects farms and a value listener that ends the initial load. From then on,
 * checkInitialLoadComplete copies farms into the adapter. The tapped row's id and name go to the
 * listener given to newInstance.
 */
package com.milenia.farmsimple.personnel.toolboxMeetings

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
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SelectFarmFragment(private var mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Id of the row that gets the tick, taken from ARG_INITIAL_FARM; it stays empty if the
     * argument is missing.
     */
    private var assignedFarmId = ""

    /**
     * Farms in the order onChildAdded delivered them; getView reads this list by position, so it
     * must match the adapter's order.
     */
    private var farms = ArrayList<Farm>()

    private var adapter: ArrayAdapter<Farm>? = null

    companion object {
        private const val ARG_INITIAL_FARM = "initial_farm"

        /**
         * Construct a new SelectFarmFragment instance.

         */
        fun newInstance(initialFarmId: String, mListener: OnFragmentInteractionListener): SelectFarmFragment {
            // The listener goes to the constructor rather than into the arguments, so only this
            // path wires it.
            val fragment = SelectFarmFragment(mListener)
            val args = Bundle()
            args.putString(ARG_INITIAL_FARM, initialFarmId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            assignedFarmId = it.getString(ARG_INITIAL_FARM) ?: ""
        }
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than list farms it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Farm")

        // Create custom adapter
        adapter = object: ArrayAdapter<Farm>(requireContext(), android.R.layout.select_dialog_item) {
            // Reuses convertView when given one and reads farms[position], not the adapter item,
            // which relies on checkInitialLoadComplete copying farms in the same order.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: layoutInflater.inflate(R.layout.item_icon_oneline_tick, parent, false)

                // Observer icon
                row.findViewById<ImageView>(R.id.item_icon).let {
                    it.setImageResource(R.drawable.ic_farms)
                    ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(
                            ContextCompat.getColor(row.context, R.color.farm_asset_colour)))
                }

                // List item view
                row.findViewById<TextView>(R.id.item_name_text_view).text = farms[position].name
                // Set on every bind because rows are recycled; for example, a row for farm "abc"
                // with assignedFarmId "abc" is VISIBLE and every other row is GONE.
                row.findViewById<ImageView>(R.id.item_ticked_image_view).visibility =
                        if (farms[position].id == assignedFarmId) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                return row
            }
        }

        // Create the list within the dialog and observers to respond to the menu items
        builder.setAdapter(adapter) { _, position ->
            adapter!!.getItem(position)?.let { item ->
                mListener?.onDoneListener(item.id, item.name)
            }
        }

        // The handler is empty because the button alone closes the dialog.
        builder.setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Populate the farms list from firebase
        farms.clear()
        // Both are cleared before the listeners are attached again, so a restart does not list the
        // same farms twice.
        adapter?.clear()
        val farmsRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val childListener = object : ChildEventListener{
            override fun onCancelled(databaseError: DatabaseError) { }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Build the farm object and populate from dataSnapshot
                val item = Farm(dataSnapshot.key!!, dataSnapshot)
                farms.add(item)
                checkInitialLoadComplete()
            }
        }
        // Ordering by name makes farms arrive sorted, and the adapter keeps that order.
        farmsRef.orderByChild("name").addChildEventListener(childListener)
        appendChildFirebaseObserver(farmsRef, childListener)

        val valueListener = object: ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) { }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Until this first value event, farms only collect in the list; afterwards each
                // new child also rebuilds the adapter.
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
        }
        farmsRef.addValueEventListener(valueListener)
        appendValueFirebaseObserver(farmsRef, valueListener)
    }

    /**
     * This flag is set to false once and is never reset in onStart.
     */
    private var farmsInitialLoad = true

    private fun checkInitialLoadComplete(){
        // Add all farms to array adapter
        if (!farmsInitialLoad) {
            // The whole adapter is rebuilt each time; for example, with three farms shown, a
            // fourth arrival clears the adapter and adds all four.
            adapter!!.clear()
            for (farm in farms)
                adapter!!.add(farm)
            adapter!!.notifyDataSetChanged()
        }
    }
    /**
     * Receives the id and name of the tapped row.
     */
    interface OnFragmentInteractionListener {
        fun onDoneListener(farmId: String, farmName: String)
    }
}
