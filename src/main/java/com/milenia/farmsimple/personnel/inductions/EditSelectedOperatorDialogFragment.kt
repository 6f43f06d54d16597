/*
 * Lets the user pick one operator, a user or a contractor of the current subscription, in a dialog
 * with a type spinner above a list. onCreateDialog builds the view, and onStart, which runs after
 * it, sets the spinner to currentOperatorType, attaches the shared adapter and subscribes to the
 * users and contractors nodes of the database. Child listeners collect each node's entries into
 * local lists, and value listeners mark each node as loaded. Once both are loaded,
 * checkInitialLoadComplete hands both lists and the preset id and name to the adapter, and OK
 * reads the chosen type, id and name back from it.
 */
package com.milenia.farmsimple.personnel.inductions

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
import com.milenia.farmsimple.models.assets.Contractor
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.personnel.OperatorType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * mListener is used only when it implements InductionDetailFragment.OnFragmentInteractionListener;
 * with null or any other object, OK closes the dialog without reporting a choice.
 */
class EditSelectedOperatorDialogFragment(private val mListener: Any? = null) : BaseDialogFragment() {

    /**
     * One adapter instance serves the spinner handler, the loaders and the OK button, so they all
     * share its selection state.
     */
    private var selectOperatorAdapter = SelectOperatorRecyclerViewAdapter()
    private var selectOperatorRecyclerView: RecyclerView? = null
    private lateinit var contractors: ArrayList<Contractor>
    private lateinit var users: ArrayList<FsUser>
    /**
     * Each flag turns true on its node's first value event and never goes back, so once both are
     * set every later value event of either node refills the adapter.
     */
    private var contractorsLoaded = false
    private var usersLoaded = false
    /**
     * Callers may preset these before the dialog starts; each full load applies them to the
     * adapter. Spinner changes update currentOperatorType but never the id or name.
     */
    var currentOperatorType: OperatorType = OperatorType.User
    var currentOperatorId: String = ""
    var currentOperatorName: String = ""

    init {
        contractors = ArrayList()
        users = ArrayList()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val layout = inflater.inflate(R.layout.fragment_edit_selected_operator, null)
        val mOperatorTypeSpinner: Spinner = layout.findViewById(R.id.operator_type_spinner)
        val mAdapter = ArrayAdapter.createFromResource(
            this.requireContext(),
            R.array.operator_types_array,
            android.R.layout.simple_spinner_item
        )
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mOperatorTypeSpinner.adapter = mAdapter
        mOperatorTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Positions are compared with enum ordinals, so operator_types_array must list
                // types in OperatorType's declaration order. Switching, say from User to
                // Contractor, clears the selected id and name because they belong to the other
                // list; selecting the already current type, as the setSelection in onStart does,
                // leaves the selection alone.
                if (position == OperatorType.User.ordinal) {
                    if (currentOperatorType != OperatorType.User) {
                        currentOperatorType = OperatorType.User
                        selectOperatorAdapter.setOperatorType(currentOperatorType)
                        selectOperatorAdapter.setSelectedIdAndName("", "")
                        selectOperatorAdapter.notifyDataSetChanged()
                    }
                } else if (position == OperatorType.Contractor.ordinal) {
                    if (currentOperatorType != OperatorType.Contractor) {
                        currentOperatorType = OperatorType.Contractor
                        selectOperatorAdapter.setOperatorType(currentOperatorType)
                        selectOperatorAdapter.setSelectedIdAndName("", "")
                        selectOperatorAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        // The listener receives whatever type, id and name the adapter holds at the moment OK is
        // pressed, not this fragment's fields.
        builder.setTitle("Select Operator")
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                (mListener as? InductionDetailFragment.OnFragmentInteractionListener)?.onOperatorSelected(
                    selectOperatorAdapter.getSelectedType(),
                    selectOperatorAdapter.getSelectedId(), selectOperatorAdapter.getSelectedName()
                )
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ -> dialog.dismiss() }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // DialogFragment shows the dialog in super.onStart, so its views can be looked up here;
        // the spinner must exist, while a missing list view is tolerated.
        val dialog = this.dialog as AlertDialog?
        val mOperatorTypeSpinner: Spinner? = dialog!!.findViewById(R.id.operator_type_spinner)
        mOperatorTypeSpinner!!.setSelection(currentOperatorType.ordinal)
        selectOperatorRecyclerView = dialog.findViewById(R.id.operator_selection_list)
        if (selectOperatorRecyclerView != null) {
            selectOperatorRecyclerView!!.layoutManager = LinearLayoutManager(context)
            selectOperatorRecyclerView!!.adapter = selectOperatorAdapter
        }
        setupUsersObserver()
        setupContractorObservers()

    }


    private fun setupUsersObserver() {
        val db = this.db
        val usersRef = db.child("subscribers/${GeneralHelper.subscription.id}/users")
        val childEvListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                // A child snapshot always has a key, which becomes the entry's id. A key already
                // in users is skipped, so when the listener is attached again and every existing
                // child is replayed, there is still one entry per key.
                val contractorId = snapshot.key!!
                val newContractor = FsUser(contractorId, snapshot)
                for (user in users) {
                    if (user.id == newContractor.id) {
                        return
                    }
                }
                users.add(newContractor)
            }

            // Changes, removals and moves are ignored, so an entry stays in users as it was first
            // loaded.
            override fun onChildChanged(
                snapshot: DataSnapshot,
                previousChildKey: String?
            ) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        usersRef.addChildEventListener(childEvListener)
        appendChildFirebaseObserver(usersRef, childEvListener)
        val usersValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A value event arrives for the node as a whole, so this marks users as loaded
                // even when the node has no children and onChildAdded never fires.
                usersLoaded = true
                checkInitialLoadComplete() // Fills the list once both nodes have loaded
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        usersRef.addValueEventListener(usersValueListener)
        appendValueFirebaseObserver(usersRef, usersValueListener)

    }

    private fun setupContractorObservers() {
        val db = this.db
        // Mirrors setupUsersObserver for the contractors node, building Contractor entries and
        // setting contractorsLoaded instead.
        val contractorsRef = db.child("subscribers/${GeneralHelper.subscription.id}/contractors")
        val childEvListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val contractorId = snapshot.key!!
                val newContractor = Contractor(contractorId, snapshot)
                for (contractor in contractors) {
                    if (contractor.id == newContractor.id) {
                        return
                    }
                }
                contractors.add(newContractor)
            }

            override fun onChildChanged(
                snapshot: DataSnapshot,
                previousChildKey: String?
            ) {
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        contractorsRef.addChildEventListener(childEvListener)
        appendChildFirebaseObserver(contractorsRef, childEvListener)
        val contractorsValueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                contractorsLoaded = true
                checkInitialLoadComplete() // Fills the list once both nodes have loaded
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        contractorsRef.addValueEventListener(contractorsValueListener)
        appendValueFirebaseObserver(contractorsRef, contractorsValueListener)

    }

    /**
     * Nothing reaches the adapter until both nodes have reported, so the list never shows users
     * without contractors or the reverse. Each pass clears the adapter, gives it both whole lists
     * and reapplies currentOperatorType, currentOperatorId and currentOperatorName, so afterwards
     * the adapter's selection equals those fields.
     */
    private fun checkInitialLoadComplete() {
        if (contractorsLoaded && usersLoaded) {
            selectOperatorAdapter.clearItems()
            selectOperatorAdapter.setContractors(contractors)
            selectOperatorAdapter.setUsers(users)
            selectOperatorAdapter.setOperatorType(currentOperatorType)
            selectOperatorAdapter.setSelectedIdAndName(currentOperatorId, currentOperatorName)
            selectOperatorAdapter.notifyDataSetChanged()
        }
    }
}
