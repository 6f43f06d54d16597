/*
 * Shows a dialog that lists a subscription's fuel tanks, grouped into one section per farm, and
 * reports the tank the user picks. The arguments read in onCreate set the preselected tank, an
 * optional fuel type filter and a list of tank IDs to hide. onCreateDialog then starts Firebase
 * listeners, and their child events fill the sections through addFuelTankToSection. Value events
 * on the farms list and on each farm's tanks adjust a shared pending count, and
 * checkInitialLoadComplete sorts and redraws the list once that count reaches zero after the farm
 * total is known. Tapping a row stores the choice, and OK passes it to the listener.
 */
package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSelectFuelTankBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.FuelTankStatus
import com.milenia.farmsimple.models.assets.FuelType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Locale

class SelectFuelTankFragment(private var mListener: OnFuelTankChangedListener? = null) : BaseDialogFragment() {

    private var _binding: FragmentSelectFuelTankBinding? = null
    private val binding get() = _binding!!
    private var sectionedRecyclerView: RecyclerView? = null
    /**
     * Stays true until the farms value event has added the farm total, so checkInitialLoadComplete
     * cannot finish while the count is still partial.
     */
    private var farmsInitialLoad = true
    private var initialLoad = true
    /**
     * Stays empty until a row is tapped, so pressing OK before any tap passes an empty farm ID
     * together with the preselected tank ID.
     */
    private var selectedFarmId: String = ""
    private var selectedFuelTankId = ""
    var fuelType = FuelType.Diesel
    var limitToFuelType: Boolean = false
    var exclude: ArrayList<String>? = null
    /**
     * Pending count: the farm total is added once, and one is subtracted for each archived farm
     * and for each farm whose tanks value event has arrived. For example, with 3 farms and 1
     * archived: +3 -1 -1 -1 = 0. The count can drop below zero before the total is added.
     */
    var numFarmFuelTanksToLoad = 0
    private val sectionedAdapter = FsSectionedRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            selectedFuelTankId = it.getString(ARG_SELECTED_FUEL_TANK_ID) ?: ""
            // getInt yields 0 when the key is missing, so only a negative value such as -1 turns
            // the fuel type filter off; 0 or above selects FuelType.fromInt of that value.
            val found = it.getInt(ARG_FUEL_TYPE_ORD)
            if (found > -1) {
                limitToFuelType = true
                fuelType = FuelType.fromInt(found)
            } else {
                limitToFuelType = false
            }
            // A null list from the bundle becomes an empty list, so later checks always see a
            // list.
            exclude = it.getStringArrayList(ARG_EXCLUDE_FUEL_TANK_LIST) ?: ArrayList()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentSelectFuelTankBinding.inflate(layoutInflater)
        // The listeners start here, before onStart attaches the adapter to the list view; results
        // collect in the adapter until then.
        setupFuelTanksObserver()

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Fuel Tank")
        builder.setView(binding.root)
        // OK reports the last tapped farm and tank IDs; Cancel calls onCancel and then dismisses
        // the dialog.
        builder.setPositiveButton(
            "OK"
        ) { _, _ ->
            mListener?.onFuelTankSelected(selectedFarmId, selectedFuelTankId)
        }.setNegativeButton(
            "Cancel"
        ) { dialog, _ ->
            mListener?.onCancel()
            dialog.dismiss()
        }

        return builder.create()

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // binding is usable only between onCreateDialog and this point.
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        val currentDialog = dialog as AlertDialog?
        sectionedRecyclerView = currentDialog!!.findViewById(R.id.fuel_tanks_sectioned_list)
        sectionedRecyclerView?.let {
            sectionedRecyclerView?.layoutManager = LinearLayoutManager(context)
            sectionedRecyclerView!!.adapter = sectionedAdapter
        }
    }

    private fun setupFuelTanksObserver() {
        // Resetting the count and the sections means a second call starts from an empty adapter
        // and a zero count.
        numFarmFuelTanksToLoad = 0
        sectionedAdapter.sectionsMap.clear()
        val farmsRef = db.child(
            "subscribers/" + GeneralHelper.getSubscription().id +
                    "/farms"
        )

        val farmsChildEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // Archived farms get no tank listener, but they still count as loaded, because the
                // else branch subtracts one at once.
                if (!farm.archived) {
                    val fuelTanksRef = db.child(
                        "subscribers/" + GeneralHelper.getSubscription().id +
                                "/farms/" + farm.id + "/fuelTanks"
                    )

                    val fuelTanksChildEventListener: ChildEventListener =
                        object : ChildEventListener {
                            override fun onChildAdded(
                                dataSnapshot: DataSnapshot,
                                previousChildName: String?
                            ) {
                                val aFuelTank = FuelTank(
                                    dataSnapshot.key!!, dataSnapshot
                                )

                                // A tank is kept only if it is not archived, matches the requested
                                // type when filtering is on, and is not in exclude; the return
                                // inside let skips an excluded tank.
                                if (aFuelTank.status != FuelTankStatus.Archived.ordinal) {
                                    if (!limitToFuelType || (aFuelTank.type() == fuelType)) {
                                        exclude?.let {
                                            if (it.contains(aFuelTank.id))
                                                return
                                        }
                                        addFuelTankToSection(farm, aFuelTank)
                                    }
                                }

                            }

                            override fun onChildChanged(
                                dataSnapshot: DataSnapshot,
                                previousChildName: String?
                            ) {
                            }
                            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                            }
                            override fun onChildMoved(
                                dataSnapshot: DataSnapshot,
                                previousChildName: String?
                            ) {
                            }
                            override fun onCancelled(databaseError: DatabaseError) {}
                        }
                    // Tanks arrive ordered by name, although each section's list is also sorted
                    // whenever a tank is added.
                    fuelTanksRef.orderByChild("name").addChildEventListener(fuelTanksChildEventListener)
                    appendChildFirebaseObserver(fuelTanksRef, fuelTanksChildEventListener)

                    val valueEventListener: ValueEventListener =
                        object : ValueEventListener {
                            override fun onDataChange(p0: DataSnapshot) {

                                // Firebase delivers a value event after the child events for the
                                // same data, so this farm's tanks have been added by now.
                                numFarmFuelTanksToLoad -= 1
                                checkInitialLoadComplete()
                            }

                            override fun onCancelled(p0: DatabaseError) {}
                        }
                    fuelTanksRef.addValueEventListener(valueEventListener)
                    appendValueFirebaseObserver(fuelTanksRef, valueEventListener)
                } else {
                    numFarmFuelTanksToLoad -= 1
                    checkInitialLoadComplete()
                }
            }
            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        farmsRef.orderByChild("name").addChildEventListener(farmsChildEventListener)
        appendChildFirebaseObserver(farmsRef, farmsChildEventListener)

        // Counts the farms whose fuel tanks still have to be loaded
        val valueEventListener: ValueEventListener =
            object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // Every farm is added here, archived or not, because each farm later subtracts
                    // one in one of the two branches above.
                    numFarmFuelTanksToLoad += p0.childrenCount.toInt()
                    farmsInitialLoad = false
                    checkInitialLoadComplete()
                }
                override fun onCancelled(p0: DatabaseError) {}
            }
        farmsRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(farmsRef, valueEventListener)

    }
    fun checkInitialLoadComplete() {
        // Nothing is shown until the farm total is known and every farm has reported, so partial
        // loads never trigger the sort or the header change.
        if (!farmsInitialLoad) {
            if (numFarmFuelTanksToLoad == 0) {
                initialLoad = false
                if (limitToFuelType)
                binding.fuelHeaderTextView.text = "Fuel Tanks containing: ${fuelType.string()}"
                else
                    binding.fuelHeaderTextView.text = "Fuel Tanks"
                // Sorting and the full redraw run only when the count is exactly zero.
                sectionedAdapter.sortByTitle()
                sectionedAdapter.notifyDataSetChanged()
            }
        }
    }
    fun addFuelTankToSection(farm: Farm, fuelTank: FuelTank) {

        var added = false
        // Sections are matched by farm name, ignoring case, against the upper-cased title, so
        // farms whose names differ only in case share one section. The loop does not stop at the
        // first match.
        for ((_, section) in sectionedAdapter.sectionsMap) {
            if ((section as SelectFuelTankSection).title.equals(farm.name, ignoreCase = true)
            ) {
                section.farm = farm
                section.itemList.add(fuelTank)
                // Each addition re-sorts that section's tanks.
                section.itemList.sort()
                added = true
            }
        }

        if (!added) {
            // A new section is made only when no title matched, so each distinct farm name gets
            // one section.
            val farmSection = SelectFuelTankSection(object : SelectFuelTankSection.OnFuelTankSelectedListener {
                override fun onFuelTankSelected(
                    farmId: String,
                    fuelTankId: String
                ) {
                    // The farm ID comes from the farm captured when this section was created.
                    selectedFarmId = farm.id
                    selectedFuelTankId = fuelTankId
                    // clear others selected
                    for ((_, section) in sectionedAdapter.getSectionsMap()) {
                        (section as SelectFuelTankSection).selectedId = selectedFuelTankId
                    }
                    // Every section gets the same selectedId, so only the tapped tank matches it,
                    // and highlights in other sections clear on this redraw.
                    sectionedAdapter.notifyDataSetChanged()
                }
            })
            // The title is the upper-cased farm name, and the preselected tank ID lets the section
            // mark that tank before any tap.
            farmSection.setSection(farm.name.uppercase(Locale.ROOT), selectedFuelTankId, farm)
            farmSection.farm = farm

            farmSection.itemList.add(fuelTank)

            sectionedAdapter.addSection(farmSection)
        }
    }

    interface OnFuelTankChangedListener {
        fun onFuelTankSelected(farmId: String, fuelTankId: String)
        fun onCancel()
    }

    companion object {
        private const val ARG_SELECTED_FUEL_TANK_ID = "selected_fuel_tank_id"
        private const val ARG_FUEL_TYPE_ORD = "fuel_type_ord"
        private const val ARG_EXCLUDE_FUEL_TANK_LIST = "exclude_fuel_tank_list"

        /**
         * fuelType is an ordinal, or a negative value to show all types; the listener goes through
         * the constructor, not through the bundle.
         */
        fun newInstance(
            selectedFuelTankId: String, fuelType: Int,
            excludeList: ArrayList<String>? = null,
            mListener: OnFuelTankChangedListener?
        ): SelectFuelTankFragment {
            val fragment = SelectFuelTankFragment(mListener)
            val args = Bundle()
            args.putString(ARG_SELECTED_FUEL_TANK_ID, selectedFuelTankId)
            args.putInt(ARG_FUEL_TYPE_ORD, fuelType)
            args.putStringArrayList(ARG_EXCLUDE_FUEL_TANK_LIST, excludeList)
            fragment.arguments = args
            return fragment
        }
    }
}
