/*
 * Lets the user choose which of the subscription's farms a grain contract is assigned to, and
 * writes that choice back to the contract. onCreate copies the contract's farm ids into
 * assignedFarms, which the checkboxes then edit. onStart streams the farms by name into farms, and
 * checkInitialLoadComplete moves them into the adapter once the value listener reports the first
 * full load. getView reads rows from farms by position, so farms and the adapter must be filled in
 * the same order. An empty assignment stands for all farms in both directions: it is saved when
 * every farm is ticked, and it becomes every farm ticked on load.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import com.milenia.farmsimple.models.inventory.Contract
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * mListener is optional; with null, OK still saves to the contract but no callback is made.
 */
class SelectAssignedFarmsFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    interface OnFragmentInteractionListener {
        fun onFarmsSelected()
    }

    private var contract: Contract? = null
    /**
     * Farms in the order the child listener delivered them, which is by name; getView indexes this
     * list directly.
     */
    private var farms = ArrayList<Farm>()
    /**
     * Ids of ticked farms, starting as a copy of the contract's list, so ticking changes nothing
     * on the contract until OK.
     */
    private var assignedFarms = ArrayList<String>()

    private var adapter: ArrayAdapter<Farm>? = null
    /**
     * Child additions only collect into farms until the value listener first fires. After that,
     * each further added child is added to the list on its own.
     */
    private var farmsInitialLoad = true

    companion object {

        private const val ARG_SEL_CONTRACT = "sel_contract"

        /**
         * Puts the contract in the arguments for onCreate to read; the listener reaches only the
         * constructor.
         */
        fun newInstance(inArg: Contract, listener: OnFragmentInteractionListener?) : SelectAssignedFarmsFragment {
            val fragment = SelectAssignedFarmsFragment(listener)

            val args = Bundle()
            args.putParcelable(ARG_SEL_CONTRACT, inArg)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, contract stays null, the list stays empty and OK saves nothing.
        arguments?.let {
            contract = this.requireArguments().getParcelable(ARG_SEL_CONTRACT)

            for (farmId in contract!!.assignedFarms) {
                assignedFarms.add(farmId)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Assigned Farms")

        adapter = object: ArrayAdapter<Farm>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Recycled rows are rebound in full, including a fresh click listener, so a reused
                // view never edits the farm it showed before.
                val view = convertView ?: layoutInflater.inflate(
                    R.layout.item_icon_oneline_checkbox,
                    parent,
                    false
                )

                val itemIcon = view.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(itemIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.farm_asset_colour)))
                itemIcon.setImageResource(R.drawable.ic_farms)

                // Rows come from farms rather than getItem, which works because both lists receive
                // the same farms in the same order; the check stops an index past the end of
                // farms.
                if (position < farms.size) {
                    val farm = farms[position]
                    view.findViewById<TextView>(R.id.item_title).text = farm.name

                    val checkBox = view.findViewById<CheckBox>(R.id.item_check_box)
                    checkBox.isChecked = assignedFarms.contains(farm.id)
                    // Users without grain contracts enabled see the ticks but cannot change them.
                    checkBox.isEnabled = GeneralHelper.user.grainContractsEnabled()
                    checkBox.setOnClickListener {
                        if (it is CheckBox) {
                            if (it.isChecked) {
                                // The checks before add and remove keep each id at most once, so
                                // the size compared on OK counts distinct farms.
                                if (!assignedFarms.contains(farm.id)) {
                                    assignedFarms.add(farm.id)
                                }
                            }
                            else {
                                if (assignedFarms.contains(farm.id)) {
                                    assignedFarms.remove(farm.id)
                                }
                            }
                        }
                    }
                }
                return view
            }
        }

        // The no-op item listener gives a plain list; selection happens only through each row's
        // checkbox.
        builder.setAdapter(adapter, DialogInterface.OnClickListener { _, _ -> })
            .setPositiveButton("OK") { _, _ ->
                contract?.let { safeContract ->
                    // Left empty when every farm is selected
                    var assignedFarmsMap = HashMap<String, Boolean>()
                    // Example: with farms a, b and c and only a and b ticked, 2 < 3 writes {a:
                    // true, b: true}; with all three ticked the map stays empty.
                    if (assignedFarms.size < farms.size) {
                        for (farmId in assignedFarms)
                            assignedFarmsMap[farmId] = true
                    }

                    val farmsInfo: HashMap<String, Any> = hashMapOf("assignedFarms" to assignedFarmsMap)
                    // The whole selection goes out as one map under the assignedFarms key before
                    // the listener is told.
                    safeContract.update(farmsInfo)

                    mListener?.onFarmsSelected()
                }
            }
            .setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Resetting here makes a later onStart rebuild the list instead of appending duplicates.
        farms.clear()
        adapter?.clear()
        farmsInitialLoad = true

        val farmsRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                farms.add(farm)
                // After the first load, each new farm goes to both farms and the adapter, which
                // keeps their positions aligned.
                if (!farmsInitialLoad) adapter!!.add(farm)
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Ordering by name here is what sorts the list; the value listener below, on the unordered
        // ref, serves only as the signal that the first load is done.
        farmsRef.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(farmsRef, childEventListener)

        val farmsListener = object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Later value events, fired on changes, are ignored, since further additions
                // arrive through onChildAdded.
                if (farmsInitialLoad) {
                    farmsInitialLoad = false
                    checkInitialLoadComplete()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        farmsRef.addValueEventListener(farmsListener)
        appendValueFirebaseObserver(farmsRef, farmsListener)
    }

    /**
     * Acts once per onStart, after the value listener clears the flag; a call made while still
     * loading returns without doing anything.
     */
    private fun checkInitialLoadComplete() {
        if (farmsInitialLoad)
            return

        // Decided before the loop, which itself fills assignedFarms. For example, a contract with
        // no ids opened over farms a and b starts with both ticked.
        val autoSelect = assignedFarms.isEmpty()

        for (farm in farms) {
            adapter!!.add(farm)
            if (autoSelect)
                assignedFarms.add(farm.id)
        }

        adapter!!.notifyDataSetChanged()
    }
}
