package com.milenia.farmsimple.inventory.fuel

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.TicketLinkType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * A simple {[DialogFragment]} for choosing the activity that fuel was used in
 * Use the [SelectOutgoingFuelActivityFragment.newInstance] factory method to
 * create an instance of this [AlertDialog]
 */

private const val ARG_FUEL_TICKET = "fuel_ticket"

class SelectOutgoingFuelActivityFragment(private var mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    private var fuelActivitiesRecyclerView: RecyclerView? = null
    /**
     * The adapter is created together with the fragment, so it already exists when Firebase
     * callbacks arrive. Tapping a row only records the choice; nothing is sent to mListener until
     * OK is pressed.
     */
    private var fuelActivitiesAdapter = OutgoingFuelActivityRecyclerViewAdapter(
        object: OnListInteractionListener {
            override fun onListInteractionListener(type: TicketLinkType, id: String, description: String) {
                selectedActivity = type
                selectedId = id
                selectedDescription = description
            }
        }
    )

    /**
     * This flag stays true while the first batch of children is arriving. While it is true,
     * reloadData skips re-sorting and redrawing, so the list is refreshed once when loading
     * finishes rather than once per item.
     */
    private var activitiesInitialLoad = false

    private var fuelTicket: FuelTicket? = null
    /**
     * When nothing is chosen, the dialog reports the ticket's current link, or NoLink with empty
     * strings when there is no ticket.
     */
    private var selectedActivity = TicketLinkType.NoLink
    private var selectedId = ""
    private var selectedDescription = ""
    private var selectedFarmId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // fuelTicket stays null if no arguments were set. In that case onStart leaves the
            // spinner at its default position.
            fuelTicket = it.getParcelable(ARG_FUEL_TICKET)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The root is null because the AlertDialog supplies the parent when setView is called.
        val dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_select_outgoing_fuel_activity_category, null)
        val fuelActivities = dialogView.findViewById<Spinner>(R.id.fuel_activity_spinner)
        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.outgoing_fuel_activities_array,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            fuelActivities.adapter = adapter
        }
        // An item was selected. You can retrieve the selected item using parent.getItemAtPosition(pos)
        fuelActivities.onItemSelectedListener =
            object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Observers from the previously chosen category are removed first. Otherwise
                    // children from the old node would keep being added to the list that
                    // clearActivities has just emptied.
                    removeAllFirebaseObservers()

                    // Spinner positions are compared against TicketLinkType ordinals, so the
                    // entries in outgoing_fuel_activities_array must stay in the same order as the
                    // enum constants. Reordering either one links the ticket to the wrong kind of
                    // activity.
                    if (position == TicketLinkType.NoLink.ordinal) {
                        // Choosing no link clears every selection field. Pressing OK then reports
                        // NoLink with empty id and description, even if an activity had been
                        // picked before.
                        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.GONE
                        selectedActivity = TicketLinkType.NoLink
                        selectedId = ""
                        selectedDescription = ""
                        selectedFarmId = ""
                    }

                    else if (position == TicketLinkType.SprayLog.ordinal) {
                        setupSprayLogs()
                    }

                    else if (position == TicketLinkType.Planting.ordinal) {
                        setupPlantingObserver()
                    }

                    else if (position == TicketLinkType.Spreading.ordinal) {
                        setupSpreadingObserver()
                    }

                    else if (position == TicketLinkType.Harvest.ordinal) {
                        setupHarvestObserver()
                    }

                    else if (position == TicketLinkType.Maintenance.ordinal) {
                        setupMaintenanceObserver()
                    }

                    else if (position == TicketLinkType.Irrigation.ordinal) {
                        setupIrrigationObserver()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        return this.let { fragment ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Select Activity")
            builder.setView(dialogView)
                    .setPositiveButton("OK") { _, _ ->
                        fragment.mListener?.onDoneListener(fragment.selectedActivity, fragment.selectedId, fragment.selectedDescription)
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            builder.create()
        }
    }

    override fun onStart() {
        super.onStart()
        // super.onStart shows the dialog, which is what installs dialogView as its content, so
        // these findViewById lookups must come after it. The cast holds because onCreateDialog
        // returns an AlertDialog.
        val dialog = getDialog() as AlertDialog

        // Setup spinner and set position based on the fuel ticket's link
        fuelTicket?.let { selectedItem ->
            selectedId = selectedItem.linkId
            selectedActivity = selectedItem.linkType
            selectedDescription = selectedItem.linkDescription

            val fuelActivities = dialog.findViewById<Spinner>(R.id.fuel_activity_spinner)
            // This selection fires onItemSelected on the next layout pass, which starts the
            // matching observer. Because selectedId was set just above, the loaded list can
            // highlight the ticket's current link.
            fuelActivities.setSelection(selectedItem.linkType.ordinal)
        }

        // Attach the activities list to its adapter
        fuelActivitiesRecyclerView = dialog.findViewById(R.id.fuel_activity_list)

        // The adapter is attached here rather than in onCreateDialog, once the dialog's views can
        // be found through the dialog.
        if (fuelActivitiesRecyclerView != null) {
            fuelActivitiesRecyclerView!!.layoutManager = LinearLayoutManager(context)
            fuelActivitiesRecyclerView!!.adapter = fuelActivitiesAdapter
        }
    }

    /**
     * Each setup method follows the same order. It shows the list, marks the initial load, empties
     * the adapter, then attaches a child listener and a value listener to the same node. Clearing
     * has to happen before attaching, or rows from the earlier category would stay in the list.
     */
    fun setupSprayLogs() {
        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.VISIBLE
        activitiesInitialLoad = true
        fuelActivitiesAdapter.clearActivities()

        val sprayLogsRef = db.child("subscribers/${GeneralHelper.subscription.id}/sprayLogs")

        val sprayLogsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val sprayLog = SprayLog(dataSnapshot.key!!, dataSnapshot)

                // Do not include any activities the user doesn't have permission to edit
                if (GeneralHelper.userCanEditSprayLogCompleted(false, sprayLog)) {
                    fuelActivitiesAdapter.addActivity(sprayLog)
                    reloadData()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Children are requested ordered by completedDate, but the final order shown comes from
        // sortActivities in reloadData.
        val sprayLogsQuery = sprayLogsRef.orderByChild("completedDate")
        sprayLogsQuery.addChildEventListener(sprayLogsListener)
        // The child listener is stored against the ref so that removeAllFirebaseObservers can
        // detach it when the category changes.
        appendChildFirebaseObserver(sprayLogsRef, sprayLogsListener)

        // The Firebase calls onChildAdded for each activity item, but when it reaches the end, it triggers this
        // where it is safe to assume all activities have loaded. At this point we tell the adapter we are finished
        // loading and give it the current selected item ID
        appendValueFirebaseObserver(sprayLogsRef, sprayLogsRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                activitiesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    fun setupPlantingObserver() {
        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.VISIBLE
        activitiesInitialLoad = true
        fuelActivitiesAdapter.clearActivities()

        val plantingRef = db.child("subscribers/${GeneralHelper.subscription.id}/planting")

        val plantingListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val planting = Planting(dataSnapshot.key!!, dataSnapshot)

                // Do not include any activities the user doesn't have permission to edit
                if (GeneralHelper.userCanEditPlantingCompleted(false, planting)) {
                    fuelActivitiesAdapter.addActivity(planting)
                    reloadData()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val plantingQuery = plantingRef.orderByChild("completedDate")
        plantingQuery.addChildEventListener(plantingListener)
        appendChildFirebaseObserver(plantingRef, plantingListener)

        // The Firebase calls onChildAdded for each activity item, but when it reaches the end, it triggers this
        // where it is safe to assume all activities have loaded. At this point we tell the adapter we are finished
        // loading and give it the current selected item ID
        appendValueFirebaseObserver(plantingRef, plantingRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                activitiesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    fun setupSpreadingObserver() {
        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.VISIBLE
        activitiesInitialLoad = true
        fuelActivitiesAdapter.clearActivities()

        // Spreading activities are read from the fertilising node, not from a node named
        // spreading.
        val spreadingRef = db.child("subscribers/${GeneralHelper.subscription.id}/fertilising")

        val spreadingListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val spreading = Spreading(dataSnapshot.key!!, dataSnapshot)

                // Do not include any activities the user doesn't have permission to edit
                if (GeneralHelper.userCanEditSpreadingCompleted(false, spreading)) {
                    fuelActivitiesAdapter.addActivity(spreading)
                    reloadData()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val spreadingQuery = spreadingRef.orderByChild("completedDate")
        spreadingQuery.addChildEventListener(spreadingListener)
        appendChildFirebaseObserver(spreadingRef, spreadingListener)

        // The Firebase calls onChildAdded for each activity item, but when it reaches the end, it triggers this
        // where it is safe to assume all activities have loaded. At this point we tell the adapter we are finished
        // loading and give it the current selected item ID
        appendValueFirebaseObserver(spreadingRef, spreadingRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                activitiesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    fun setupHarvestObserver() {
        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.VISIBLE
        activitiesInitialLoad = true
        fuelActivitiesAdapter.clearActivities()

        val harvestRef = db.child("subscribers/${GeneralHelper.subscription.id}/harvest")

        val harvestListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val harvest = Harvest(dataSnapshot.key!!, dataSnapshot)

                // Do not include any activities the user doesn't have permission to edit
                if (GeneralHelper.userCanEditHarvestCompleted(false, harvest)) {
                    fuelActivitiesAdapter.addActivity(harvest)
                    reloadData()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val harvestQuery = harvestRef.orderByChild("completedDate")
        harvestQuery.addChildEventListener(harvestListener)
        appendChildFirebaseObserver(harvestRef, harvestListener)

        // The Firebase calls onChildAdded for each activity item, but when it reaches the end, it triggers this
        // where it is safe to assume all activities have loaded. At this point we tell the adapter we are finished
        // loading and give it the current selected item ID
        appendValueFirebaseObserver(harvestRef, harvestRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                activitiesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    fun setupMaintenanceObserver() {
        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.VISIBLE
        activitiesInitialLoad = true
        fuelActivitiesAdapter.clearActivities()

        // Maintenance activities are read from the paddockMaintenance node.
        val maintenanceRef = db.child("subscribers/${GeneralHelper.subscription.id}/paddockMaintenance")

        val maintenanceListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val maintenance = Maintenance(dataSnapshot.key!!, dataSnapshot)

                // Do not include any activities the user doesn't have permission to edit
                if (GeneralHelper.userCanEditMaintenanceCompleted(false, maintenance)) {
                    fuelActivitiesAdapter.addActivity(maintenance)
                    reloadData()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val maintenanceQuery = maintenanceRef.orderByChild("completedDate")
        maintenanceQuery.addChildEventListener(maintenanceListener)
        appendChildFirebaseObserver(maintenanceRef, maintenanceListener)

        // The Firebase calls onChildAdded for each activity item, but when it reaches the end, it triggers this
        // where it is safe to assume all activities have loaded. At this point we tell the adapter we are finished
        // loading and give it the current selected item ID
        appendValueFirebaseObserver(maintenanceRef, maintenanceRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                activitiesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    fun setupIrrigationObserver() {
        dialog!!.findViewById<View>(R.id.fuel_activity_list).visibility = View.VISIBLE
        activitiesInitialLoad = true
        fuelActivitiesAdapter.clearActivities()

        val irrigationRef = db.child("subscribers/${GeneralHelper.subscription.id}/irrigation")

        val irrigationListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val irrigation = Irrigation(dataSnapshot.key!!, dataSnapshot)

                // Do not include any activities the user doesn't have permission to edit
                if (GeneralHelper.userCanEditIrrigationCompleted(false, irrigation)) {
                    fuelActivitiesAdapter.addActivity(irrigation)
                    reloadData()
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        val irrigationQuery = irrigationRef.orderByChild("completedDate")
        irrigationQuery.addChildEventListener(irrigationListener)
        appendChildFirebaseObserver(irrigationRef, irrigationListener)

        // The Firebase calls onChildAdded for each activity item, but when it reaches the end, it triggers this
        // where it is safe to assume all activities have loaded. At this point we tell the adapter we are finished
        // loading and give it the current selected item ID
        appendValueFirebaseObserver(irrigationRef, irrigationRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                activitiesInitialLoad = false
                reloadData()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }))
    }

    /**
     * This does nothing while activitiesInitialLoad is true. Otherwise it passes the current
     * selectedId to the adapter, re-sorts, redraws the whole list and then tries to scroll to the
     * ticket's linked item.
     */
    fun reloadData() {
        if (!activitiesInitialLoad) {
            fuelActivitiesAdapter.setSelectedId(selectedId)
            fuelActivitiesAdapter.sortActivities()
            fuelActivitiesAdapter.notifyDataSetChanged()
            scrollToActivity()
        }
    }

    /**
     * Only spray log lists are searched, and items that are not SprayLogs are skipped. The search stops at
     * the first item whose id equals the ticket's linkId, and fuelTicket must already be set by
     * the time this runs.
     */
    private fun scrollToActivity() {
        val position = fuelActivitiesAdapter.activityCount()
        for (i in 0 until position) {
            if (selectedActivity == TicketLinkType.SprayLog) {
                val currentSavedItem = fuelActivitiesAdapter.getActivity(i) as? SprayLog
                if (currentSavedItem?.id == fuelTicket!!.linkId) {
                    fuelActivitiesRecyclerView?.scrollToPosition(i)
                    return
                }
            }
        }
    }

    /**
     * Receives the activity chosen when the dialog is confirmed.
     */
    interface OnFragmentInteractionListener {
        fun onDoneListener(type: TicketLinkType, id: String, description: String)
    }

    interface OnListInteractionListener {
        fun onListInteractionListener(type: TicketLinkType, id: String, description: String)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param fuelTicket The current fuel ticket
         * @return A new instance of the [SelectOutgoingFuelActivityFragment] dialog
         */
        fun newInstance(mListener: OnFragmentInteractionListener?, fuelTicket: FuelTicket): SelectOutgoingFuelActivityFragment {
            val frag = SelectOutgoingFuelActivityFragment(mListener)
            frag.arguments = Bundle().apply {
                putParcelable(ARG_FUEL_TICKET, fuelTicket)
            }
            return frag
        }
    }
}
