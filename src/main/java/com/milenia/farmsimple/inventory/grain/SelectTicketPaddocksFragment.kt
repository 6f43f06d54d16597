/*
 * Lets the user pick paddocks, grouped by farm, to attach to an inventory ticket in a dialog.
 * onCreate builds a working list from copies of the ticket's farms. onCreateDialog starts Firebase
 * child listeners that stream farms and then each farm's paddocks into one TicketPaddockSection
 * per farm. onStart attaches the shared adapter to the dialog's list once the dialog view exists.
 * Pressing OK writes the working list back into the ticket and hands it to the listener, while
 * Cancel drops it. If a farm id is given, only that farm is shown; otherwise paddocks of farms
 * already on the ticket are left out.
 */
package com.milenia.farmsimple.inventory.grain

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.TicketFarm
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import java.util.Locale

class SelectTicketPaddocksFragment (private val mListener: OnSelectTicketPaddockDoneListener? = null) : BaseDialogFragment() {
    private var ticket: Ticket? = null
    private var sectionedRecyclerView: RecyclerView? = null
    /**
     * This working list is the same instance handed to every section, so whatever the sections
     * record in it is what OK sends back.
     */
    internal var ticketFarms: ArrayList<TicketFarm> = ArrayList<TicketFarm>()
    /**
     * An empty value means "show all farms not yet on the ticket"; a non-empty value limits the
     * dialog to that one farm.
     */
    internal var selectedFarmId = ""
    internal var sectionedAdapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()

    interface OnSelectTicketPaddockDoneListener {
        fun onSelectTicketPaddockDone(ticketFarms: ArrayList<TicketFarm>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            ticket = requireArguments().getParcelable(ARG_TICKET)
            // A missing argument falls back to "", which is the all-farms mode.
            selectedFarmId = requireArguments().getString(ARG_SELECTED_FARM_ID) ?: ""
            if (ticket != null) {
                for (ticketFarm in ticket!!.ticketFarms) {
                    // Copies are stored so that edits made in the dialog stay out of the ticket
                    // until OK is pressed.
                    this.ticketFarms.add(ticketFarm.copy())
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // A null parent is passed because AlertDialog supplies its own container for the custom
        // view.
        @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.fragment_select_paddocks, null)
        // Listeners are registered before the dialog is built, so the adapter fills asynchronously
        // and may still be empty when the list is first shown.
        setupPaddocksObserver()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Paddocks")
        builder.setView(view)
        builder.setPositiveButton(
            "OK"
        ) { dialogInterface: DialogInterface, _: Int ->
            if (ticket != null) {
                // The ticket is changed only here, so dismissing through Cancel leaves it exactly
                // as it was passed in.
                ticket!!.updateTicketFarms(ticketFarms)
            }
            mListener?.onSelectTicketPaddockDone(ticketFarms)
        }.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // The list is looked up here rather than in onCreateDialog because the dialog's views
        // exist only after super.onStart() has shown the dialog.
        val alertDialog = dialog as AlertDialog?
        sectionedRecyclerView = alertDialog!!.findViewById<View>(R.id.paddocks_sectioned_list) as RecyclerView?
        if (sectionedRecyclerView != null) {
            sectionedRecyclerView!!.layoutManager = LinearLayoutManager(context)
            sectionedRecyclerView!!.adapter = sectionedAdapter
        }
    }

    private fun setupPaddocksObserver() {
        // Old sections are cleared so that a second call does not add duplicate farm blocks
        // alongside the new listener's results.
        sectionedAdapter.getSectionsMap().clear()
        val query = db.child("subscribers/" + GeneralHelper.getSubscription().id + "/farms")
        val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val id = dataSnapshot.key!!
                val farm = Farm(id, dataSnapshot)
                // This gate leaves only the selected farm when one is set; in the all-farms mode
                // every farm gets a paddock listener.
                if (selectedFarmId.isEmpty() || farm.id == selectedFarmId){
                    val ref = db.child("subscribers/" + GeneralHelper.getSubscription().id + "/farms/" + farm.id + "/paddocks")
                    val childEventListener: ChildEventListener = object : ChildEventListener {
                        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                            val paddock = Paddock(dataSnapshot.key!!, dataSnapshot)
                            // This check runs per paddock event, so a farm already on the ticket
                            // is skipped for each of its paddocks and never gets a section.
                            if (selectedFarmId.isEmpty()){ // only add farms not already on the ticket
                                var farmFound = false
                                for (ticketFarm in ticketFarms){
                                    if (ticketFarm.id == farm.id){
                                        farmFound = true
                                        break
                                    }
                                }
                                if (farmFound){
                                    return
                                }

                                addPaddockToSection(farm, paddock)
                                // Sections are re-sorted by title and the whole adapter is
                                // refreshed after every single paddock, because the arrival order
                                // does not match the display order.
                                sectionedAdapter.sortByTitle()
                                sectionedAdapter.notifyDataSetChanged()
                            }
                            else{
                                addPaddockToSection(farm, paddock)
                                sectionedAdapter.sortByTitle()
                                sectionedAdapter.notifyDataSetChanged()
                            }
                        }

                        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    // To initially fill the adapter so it is not initially empty
                    ref.orderByChild("name").addChildEventListener(childEventListener)
                    // The child listener is registered with the base class together with its
                    // reference, and the same is done for the farms query below.
                    appendChildFirebaseObserver(ref, childEventListener)
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // To initially fill the adapter so it is not initially empty
        query.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(query, childEventListener)
    }

    /**
     * Finds the farm's section by a case-insensitive title match and adds the paddock to it, or
     * creates a section when none matches. For example, a farm named "North Block" first creates
     * the section "NORTH BLOCK", and later paddocks of that farm still match it.
     */
    fun addPaddockToSection(farm: Farm, paddock: Paddock){
        var found = false

        for (section in sectionedAdapter.getSectionsMap().entries) {
            val section = section.value as TicketPaddockSection
            if (section.title.equals(farm.name, ignoreCase = true)) {
                found = true
                // add the paddock to this section
                section.farm = farm
                section.itemList.add(paddock)
                // Paddocks are ordered by Paddock's natural ordering each time one is added.
                section.itemList.sort()
                // One unticked flag is appended for each paddock, which keeps selectedPaddocks the
                // same length as itemList.
                section.selectedPaddocks.add(false)
            }
        }
        if (found == false) {
            // add a new section
            val section = TicketPaddockSection()
            section.ticketFarms = ticketFarms
            // The title is uppercased with Locale.ROOT so that the result does not depend on the
            // device locale; the ticket's cultivar id, or "" when there is no ticket, is passed on
            // to the section.
            section.setSection(farm.name.uppercase(Locale.ROOT), farm, "", ticket?.cultivarId ?: "")
            section.farm = farm
            section.itemList.add(paddock)
            section.selectedPaddocks.add(false)
            sectionedAdapter.addSection(section)
        }
    }

    companion object {
        private const val ARG_TICKET = "ticket_param"
        private const val ARG_SELECTED_FARM_ID = "selected_farm_id"

        /**
         * The listener goes through the constructor, while the ticket and farm filter travel in
         * the arguments bundle that onCreate reads back.
         */
        fun newInstance(mListener: OnSelectTicketPaddockDoneListener?, ticket: Ticket? = null, selectedFarmId: String = ""): SelectTicketPaddocksFragment {
            val fragment = SelectTicketPaddocksFragment(mListener)
            val args = Bundle()
            args.putParcelable(ARG_TICKET, ticket)
            args.putString(ARG_SELECTED_FARM_ID, selectedFarmId)
            fragment.arguments = args
            return fragment
        }
    }
}
