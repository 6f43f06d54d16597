/*
 * Shows a dialog listing the links recorded on a job's category, filled from the Firebase Realtime
 * Database. newInstance stores the job and a read-only flag as arguments, and onCreate reads them
 * back. onCreateDialog builds the alert with a progress bar showing and the list hidden. onStart
 * picks one observer by category type; each observer fills a fragment-level list from child events
 * and clears a load flag from a value listener. checkInitialLoadComplete waits for the top-level
 * load and, for farm-based categories, for every farm's sub-collection load, then gives the
 * matching data to the adapter and shows the list.
 */
package com.milenia.farmsimple.jobs.jobs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.databinding.FragmentJobCategoryDetailsBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobCategoryType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * This Fragment is used to show the details for the job category.
 * Lets you view, change or close the non detail view based on
 * the read only parameter.
 */
class JobCategoryDetailsFragment : BaseDialogFragment() {
    /**
     * Stays null when the fragment has no arguments; onCreateDialog and onStart then skip the
     * title and attach no observer.
     */
    private var job: Job? = null
    /**
     * When true only an OK button is offered; otherwise CHANGE and CANCEL.
     */
    private var readOnly: Boolean = false
    private var equipment: ArrayList<Equipment> = ArrayList()
    private var farms: ArrayList<Farm> = ArrayList()
    private var livestock: ArrayList<Livestock> = ArrayList()
    /**
     * True until the top-level value listener first fires; checkInitialLoadComplete does nothing
     * while it is set.
     */
    private var initialLoad = true
    /**
     * One adapter per fragment instance, reused by every dialog it builds; onCreateDialog empties
     * it and checkInitialLoadComplete refills it.
     */
    private var categoryLinksAdapter = JobCategoryDetailRecyclerViewAdapter()

    /**
     * Set in onCreateDialog and cleared in onDismiss. The binding getter throws if read outside
     * that window, so the error callbacks use _binding instead.
     */
    private var _binding: FragmentJobCategoryDetailsBinding? = null
    private val binding get() = _binding!!
    private var categoryLinksRecyclerView: RecyclerView? = null

    companion object {
        private const val ARG_JOB = "job"
        private const val ARG_READ_ONLY = "read_only"

        /**
         * Packs the job as a Parcelable and the flag into the fragment arguments, which onCreate
         * reads back.
         */
        fun newInstance(job: Job, readOnly: Boolean): JobCategoryDetailsFragment =
            JobCategoryDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_JOB, job)
                    putBoolean(ARG_READ_ONLY, readOnly)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments both fields keep their defaults: no job and editable mode.
        if (arguments != null) {
            job = requireArguments().getParcelable(ARG_JOB)
            readOnly = requireArguments().getBoolean(ARG_READ_ONLY)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated before setView so the dialog and the later listener callbacks have views to
        // update.
        _binding = FragmentJobCategoryDetailsBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(activity as Context)
        job?.let { job ->
            builder.setTitle(job.categoryType().title())
        }
        builder.setView(binding.root)

        // The loading state shows until checkInitialLoadComplete swaps these two visibilities.
        binding.jobLinksProgressBar.visibility = View.VISIBLE
        binding.jobLinkList.visibility = View.GONE
        val categoryLinksRV: RecyclerView = binding.jobLinkList
        this.categoryLinksRecyclerView = categoryLinksRV
        categoryLinksRV.layoutManager = LinearLayoutManager(context)
        categoryLinksRV.adapter = categoryLinksAdapter
        // Removes earlier items from the reused adapter; rows come back only when
        // checkInitialLoadComplete runs.
        categoryLinksAdapter.clearItems()

        // In editable mode CHANGE opens SelectJobCategoryFragment for the same job on the parent
        // manager, then closes this dialog; job must be non-null here.
        if (!readOnly) {
            builder.setPositiveButton("CHANGE") { dialog, _ ->
                SelectJobCategoryFragment.newInstance(job!!)
                    .show(parentFragmentManager, "dialog")
                dialog.dismiss()
            }
                .setNegativeButton("CANCEL") { dialog, _ ->
                    dialog.dismiss()
                }
        } else {
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
        }

        return builder.create()
    }

    /**
     * Drops the binding so later Firebase callbacks find a null _binding.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * Observers are attached here, after onCreateDialog has created the binding they update.
     * Paddock, FuelTank and Silo share the farm observer, which uses the type to pick a
     * sub-collection. Other types attach nothing, so checkInitialLoadComplete never runs and the
     * progress bar stays visible.
     */
    override fun onStart() {
        super.onStart()

        job?.let {
            when (it.categoryType()) {
                JobCategoryType.Equipment -> {
                    setupEquipmentObserver()
                }
                JobCategoryType.Paddock -> {
                    setupFarmObserver(JobCategoryType.Paddock)
                }
                JobCategoryType.FuelTank -> {
                    setupFarmObserver(JobCategoryType.FuelTank)
                }
                JobCategoryType.Silo -> {
                    setupFarmObserver(JobCategoryType.Silo)
                }
                JobCategoryType.Livestock -> {
                    setupLivestockObserver()
                }
                else -> { }
            }
        }
    }

    /**
     * Will setup the equipment observer
     */
    private fun setupEquipmentObserver() {
        // Scoped to the current subscription's equipment node.
        val equipmentRef =
            db.child("subscribers/${GeneralHelper.subscription.id}/equipment")

        val childEventListener = object: ChildEventListener {
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {

                // A child snapshot always has a key, so the non-null assertion holds for these
                // callbacks.
                val key = snapshot.key!!
                val equip = Equipment(key, snapshot)

                // Updates or inserts by id. With [A, B] held, a second B gives index 1 and
                // replaces it, so the size stays 2; a new C appends. This keeps entries unique if
                // onStart attaches the listener again.
                val index = this@JobCategoryDetailsFragment.equipment.indexOfFirst { r ->
                    r.id == equip.id
                }

                if (index == -1) {
                    this@JobCategoryDetailsFragment.equipment.add(equip)
                }
                else {
                    this@JobCategoryDetailsFragment.equipment[index] = equip
                }
            }
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }

        // Ordered by brand, so the first children arrive in brand order and are appended in that
        // order.
        equipmentRef.orderByChild("brand").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(equipmentRef, childEventListener)

        // Firebase raises a location's value event after the child events for the same data.
        // initialLoad is therefore cleared once the initial equipment is in the list. Later
        // changes re-run the check.
        val valueEventListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                initialLoad = false
                checkInitialLoadComplete()
            }
            // On failure the spinner is hidden and the message shown, guarded because the dialog
            // or context may already be gone.
            override fun onCancelled(error: DatabaseError) {
                _binding?.jobLinksProgressBar?.visibility = View.GONE
                context?.let { ctx ->
                    Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        equipmentRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(equipmentRef, valueEventListener)
    }

    /**
     * Will setup the farms observer
     */
    private fun setupFarmObserver(categoryType: JobCategoryType) {
        // Top-level farms of the subscription; the chosen category decides which sub-collection is
        // read per farm.
        val farmsRef =
            db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val childEventListener = object: ChildEventListener {
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val key = snapshot.key!!
                val farm = Farm(key, snapshot)
                // Walks the held farms. If one has the same id, the callback returns and the farm
                // gets no second set of sub-listeners. Example: with [F1, F2], a repeat F2 returns
                // at F2, while a new F3 passes the loop and is added.
                var index = 0

                for (tryFarm in this@JobCategoryDetailsFragment.farms) {
                    if (tryFarm.id != farm.id) {
                        index++
                        continue
                    }
                    if (index == -1) {
                        break
                    }
                    return
                }
                // The farm is added before its sub-listeners. checkInitialLoadComplete therefore
                // waits on its paddocksInitialLoad flag until its sub-collection value listener
                // clears it.
                this@JobCategoryDetailsFragment.farms.add(farm)

                when(categoryType) {
                    JobCategoryType.Paddock -> {
                        // Resolves the farm's own database location from its url and reads its
                        // paddocks ordered by name.
                        val paddocksRef =
                            FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("paddocks")
                        val paddocksListener = object : ChildEventListener {
                            override fun onChildChanged(
                                snapshot: DataSnapshot,
                                previousChildKey: String?
                            ) {}
                            override fun onChildAdded(
                                snapshot: DataSnapshot,
                                previousChildKey: String?
                            ) {
                                // Each paddock is stored on the Farm object, which is what the
                                // adapter later receives through setFarms.
                                farm.addPaddock(snapshot)
                            }

                            override fun onChildRemoved(snapshot: DataSnapshot) {}
                            override fun onChildMoved(
                                snapshot: DataSnapshot,
                                previousChildName: String?
                            ) {}

                            override fun onCancelled(error: DatabaseError) {}
                        }
                        paddocksRef.orderByChild("name").addChildEventListener(paddocksListener)
                        appendChildFirebaseObserver(paddocksRef, paddocksListener)

                        // Clears this farm's load gate and retries, so the list appears when the
                        // last farm's paddocks finish loading.
                        val valueEventListener = object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                farm.paddocksInitialLoad = false
                                checkInitialLoadComplete()
                            }

                            override fun onCancelled(error: DatabaseError) {}
                        }
                        paddocksRef.addValueEventListener(valueEventListener)
                        appendValueFirebaseObserver(paddocksRef, valueEventListener)
                    }
                    // Same pattern for fuel tanks. Its value listener clears the same
                    // paddocksInitialLoad flag, which checkInitialLoadComplete reads for every
                    // farm-based category.
                    JobCategoryType.FuelTank -> {
                        val fuelTanksRef =
                            FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url)
                                .child("fuelTanks")
                        val fuelTanksListener = object : ChildEventListener {
                            override fun onChildChanged(
                                snapshot: DataSnapshot,
                                previousChildKey: String?
                            ) {}
                            override fun onChildAdded(
                                snapshot: DataSnapshot,
                                previousChildKey: String?
                            ) {
                                farm.addFuelTank(snapshot)
                            }

                            override fun onChildRemoved(snapshot: DataSnapshot) {}
                            override fun onChildMoved(
                                snapshot: DataSnapshot,
                                previousChildName: String?
                            ) {}

                            override fun onCancelled(error: DatabaseError) {}
                        }
                        fuelTanksRef.orderByChild("name").addChildEventListener(fuelTanksListener)
                        appendChildFirebaseObserver(fuelTanksRef, fuelTanksListener)

                        val valueEventListener = object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                farm.paddocksInitialLoad = false
                                checkInitialLoadComplete()
                            }

                            override fun onCancelled(error: DatabaseError) {}
                        }
                        fuelTanksRef.addValueEventListener(valueEventListener)
                        appendValueFirebaseObserver(fuelTanksRef, valueEventListener)
                    }
                    else -> {
                        // Reached for Silo and any other type passed in; reads the farm's silos
                        // ordered by name.
                        val silosRef =
                            FirebaseDatabase.getInstance().getReferenceFromUrl(farm.url).child("silos")
                        val silosListener = object : ChildEventListener {
                            override fun onChildChanged(
                                snapshot: DataSnapshot,
                                previousChildKey: String?
                            ) {}
                            override fun onChildAdded(
                                snapshot: DataSnapshot,
                                previousChildKey: String?
                            ) {
                                farm.addSilo(snapshot)
                            }

                            override fun onChildRemoved(snapshot: DataSnapshot) {}
                            override fun onChildMoved(
                                snapshot: DataSnapshot,
                                previousChildName: String?
                            ) {}

                            override fun onCancelled(error: DatabaseError) {}
                        }
                        silosRef.orderByChild("name").addChildEventListener(silosListener)
                        appendChildFirebaseObserver(silosRef, silosListener)

                        // As with paddocks, clearing the farm's flag releases the wait in
                        // checkInitialLoadComplete.
                        val valueEventListener = object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                farm.paddocksInitialLoad = false
                                checkInitialLoadComplete()
                            }

                            override fun onCancelled(error: DatabaseError) {}
                        }
                        silosRef.addValueEventListener(valueEventListener)
                        appendValueFirebaseObserver(silosRef, valueEventListener)
                    }
                }
            }
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Farms arrive ordered by name, and each new one starts its own sub-collection listeners.
        farmsRef.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(farmsRef, childEventListener)

        // Ends the top-level wait. Example: two farms, F1's sub-collection loaded and F2's not;
        // this call returns early, and F2's own value listener later shows the list. With no farms
        // the loop in checkInitialLoadComplete is empty and the list shows at once.
        val valueEventListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                initialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {
                _binding?.jobLinksProgressBar?.visibility = View.GONE
                context?.let { ctx ->
                    Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        farmsRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(farmsRef, valueEventListener)
    }

    /**
     * Will setup the livestock observer
     */
    private fun setupLivestockObserver() {
        // Same update-or-insert pattern as equipment, over the subscription's livestock ordered by
        // name.
        val livestockRef =
            db.child("subscribers/${GeneralHelper.subscription.id}/livestock")

        val childEventListener = object: ChildEventListener {
            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {

                val key = snapshot.key!!
                val livestock = Livestock(key, snapshot)

                // Replaces an existing entry with the same id or appends a new one, so repeated
                // deliveries do not duplicate rows.
                val index = this@JobCategoryDetailsFragment.livestock.indexOfFirst { r ->
                    r.id == livestock.id
                }

                if (index == -1) {
                    this@JobCategoryDetailsFragment.livestock.add(livestock)
                }
                else {
                    this@JobCategoryDetailsFragment.livestock[index] = livestock
                }
            }
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }

        livestockRef.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(livestockRef, childEventListener)

        // Clears the top-level gate once the initial livestock children have been delivered, then
        // tries to populate.
        val valueEventListener = object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                initialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(error: DatabaseError) {
                _binding?.jobLinksProgressBar?.visibility = View.GONE
                context?.let { ctx ->
                    Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        livestockRef.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(livestockRef, valueEventListener)
    }

    /**
     * Will check if the initial load on the firebase has been completed and setup
     * the category links
     */
    private fun checkInitialLoadComplete() {
        // Each value listener calls this, so it must return quietly until all needed loads are
        // done and may run again on later data changes.
        if (!initialLoad) {
            job?.let {
                // For categories where fromFarms() is true, any farm still holding
                // paddocksInitialLoad keeps the loading state.
                if (it.categoryType().fromFarms()) {
                    for (farm in farms) {
                        if (farm.paddocksInitialLoad) {
                            return
                        }
                    }
                }
                // Reads binding directly, so this path needs the dialog not yet dismissed.
                binding.jobLinksProgressBar.visibility = View.GONE
                binding.jobLinkList.visibility = View.VISIBLE

                val categoryType = job!!.categoryType()

                // The adapter gets the category type and the job's stored links, then only the
                // source list that matches the type.
                categoryLinksAdapter.setCategoryType(categoryType)
                categoryLinksAdapter.setLinks(job!!.categoryLinks)

                if (categoryType.fromFarms()) {
                    categoryLinksAdapter.setFarms(farms)
                }
                else if (categoryType == JobCategoryType.Equipment) {
                    categoryLinksAdapter.setEquipment(equipment)
                }
                else if (categoryType == JobCategoryType.Livestock) {
                    categoryLinksAdapter.setLivestock(livestock)
                }

                // Full refresh, because the lists passed in may have grown or changed since the
                // last call.
                categoryLinksAdapter.notifyDataSetChanged()
            }
        }
    }
}
