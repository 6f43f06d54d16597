/*
 * Shows a dialog where the user picks paddocks, grouped by farm, for one farm activity: a spray
 * log, planting, spreading, harvest, maintenance, grazing or irrigation record. newInstance packs
 * the activity and an optional farm id into the arguments, and onCreate turns the activity's farms
 * into the working list sprayLogFarms. onCreateDialog starts Firebase child listeners that stream
 * farms, then each shown farm's paddocks, into PaddockSection objects in the sectioned adapter.
 * onStart attaches that adapter to the list once the dialog's view exists. OK hands sprayLogFarms
 * back through the activity's update method, and Cancel only dismisses.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.farms.PaddockSection
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.PaddockStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import java.util.Locale

class SelectPaddocksFragment : BaseDialogFragment() {

    /**
     * Only one of these is used: onCreate and the OK handler both take the first non-null in the
     * order sprayLog, planting, spreading, harvest, maintenance, grazing, irrigation, and ignore
     * the rest.
     */
    private var sprayLog: SprayLog? = null
    private var planting: Planting? = null
    private var spreading: Spreading? = null
    private var harvest: Harvest? = null
    private var maintenance: Maintenance? = null
    private var irrigation: Irrigation? = null
    private var grazing: Grazing? = null

    private var sectionedRecyclerView : RecyclerView? = null

    /**
     * Working list of farms and their paddocks. It is built in onCreate, read by the paddock
     * filter, shared by reference with each PaddockSection created here, and passed to the
     * activity's update method on OK.
     */
    var sprayLogFarms = ArrayList<SprayLogFarm>()

    /**
     * Empty means no preselected farm: every non-archived farm is listed, and farms already in the
     * activity are hidden. Non-empty limits the list to the farm with that id, whether archived or
     * not.
     */
    var selectedFarmId : String = ""

    var sectionedAdapter = FsSectionedRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let{
            sprayLog = it.getParcelable(ARG_SPRAY_LOG)
            planting = it.getParcelable(ARG_PLANTING)
            spreading = it.getParcelable(ARG_SPREADING)
            harvest = it.getParcelable(ARG_HARVEST)
            maintenance = it.getParcelable(ARG_MAINTENANCE)
            grazing = it.getParcelable(ARG_GRAZ)
            irrigation = it.getParcelable(ARG_IRRIGATION)
            selectedFarmId = arguments?.getString(ARG_SELECTED_FARM_ID) ?: ""

            // Entries go through copy() into this fragment's own list, so the activity's list is
            // only replaced on OK. Branch order sets priority: with both planting and harvest set,
            // only planting's farms are loaded.
            if (sprayLog != null) {
                sprayLog!!.sprayFarms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            } else if (planting != null) {
                planting!!.farms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            } else if (spreading != null) {
                spreading!!.farms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            } else if (harvest != null) {
                harvest!!.farms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            } else if (maintenance != null) {
                maintenance!!.farms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            } else if (grazing != null) {
                grazing!!.farms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            } else if (irrigation != null) {
                irrigation!!.farms.forEach { farm ->
                    sprayLogFarms.add(farm.copy())
                }
            }
            
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val dialogView =
                requireActivity().layoutInflater.inflate(R.layout.fragment_select_paddocks, null)

        // Listeners start before onStart attaches the adapter. Sections added before then are
        // shown once the adapter is set.
        setupPaddocksObserver()

        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle("Select ${GeneralHelper.general.paddockNomenclature().strings()}")
        builder.setView(dialogView)

        // Uses the same priority order as onCreate, so the list goes back to the activity it was
        // read from.
        builder.setPositiveButton("OK") { _, _ ->
            if (sprayLog != null) {
                sprayLog!!.updateSprayLogFarms(sprayLogFarms)
            } else if (planting != null) {
                planting!!.updateFarms(sprayLogFarms)
            } else if (spreading != null) {
                spreading!!.updateFarms(sprayLogFarms)
            } else if (harvest != null) {
                harvest!!.updateFarms(sprayLogFarms)
            } else if (maintenance != null) {
                maintenance!!.updateFarms(sprayLogFarms)
            } else if (grazing != null) {
                grazing!!.updateFarms(sprayLogFarms)
            } else if (irrigation != null) {
                irrigation!!.updateFarms(sprayLogFarms)
            }
        }.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // DialogFragment shows the dialog in super.onStart(), so the inflated layout can be
        // searched here. If the id is absent, the list is left without an adapter.
        val d = dialog as AlertDialog
        sectionedRecyclerView = d.findViewById(R.id.paddocks_sectioned_list)
        if(sectionedRecyclerView != null) {
            sectionedRecyclerView!!.layoutManager = LinearLayoutManager(context)
            sectionedRecyclerView!!.adapter = sectionedAdapter
        }
    }

    private fun setupPaddocksObserver(){
        // Each call starts from an empty adapter. Sections are rebuilt only from the listener
        // callbacks below.
        sectionedAdapter.sectionsMap.clear()

        val farmsRef = db.child("subscribers/${GeneralHelper.subscription.id}/farms")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val farm = Farm(snapshot.key!!, snapshot)
                // Example: with selectedFarmId "F1", farm "F2" is skipped even when not archived.
                // With selectedFarmId empty, an archived farm is skipped.
                var showFarm = true
                if(selectedFarmId.length > 0){
                    showFarm = farm.id == selectedFarmId
                }else {
                    showFarm = !farm.archived
                }

                if(showFarm) {

                    val assetLevelChildRefs = db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farm.id}/paddocks")

                    val assetLevelChildEventListener = object : ChildEventListener {
                        override fun onChildAdded(
                            snapshot: DataSnapshot,
                            previousChildName: String?
                        ) {
                            val paddock = Paddock(snapshot.key!!, snapshot)

                            // Starts true. The two filters below can clear it before the paddock
                            // is placed in a section.
                            var isadd = true

                            // Without a preselected farm, farms already in the activity are skipped
                            if (selectedFarmId.length == 0) {
                                // Example: with no preselected farm and sprayLogFarms holding farm
                                // "F1", none of F1's paddocks are listed. Farms already in the
                                // activity cannot be picked again this way.
                                for (activityFarm in sprayLogFarms) {
                                    if (activityFarm.id == farm.id) {
                                        isadd = false
                                        break
                                    }
                                }
                            }



                            // Handles archived paddocks. If this farm is not in sprayLogFarms, the
                            // callback returns and the paddock is never listed. If the farm is
                            // there, the paddock is listed only when it is not among that farm's
                            // paddocks. This branch runs with isadd still true only when
                            // selectedFarmId is non-empty, since otherwise farms found in
                            // sprayLogFarms were already excluded.
                            if (isadd && paddock.status == PaddockStatus.Archived.ordinal) {
                                sprayLogFarms.firstOrNull { it.id == farm.id }?.let {
                                    for (activityPaddock in it.paddocks) {
                                        if (activityPaddock.id == paddock.id) {
                                            isadd = false
                                            break
                                        }
                                    }
                                } ?: return
                            }

                            if(isadd) {
                                addPaddockToSection(farm, paddock)

                                // Sections are re-sorted and the whole list rebound after every
                                // single paddock. Sections therefore stay in title order while
                                // callbacks arrive farm by farm.
                                sectionedAdapter.sortByTitle()

                                sectionedAdapter.notifyDataSetChanged()
                            }
                        }


                        // Only additions are handled. Paddocks renamed, moved or removed while the
                        // dialog is open keep their first state in the list.
                        override fun onCancelled(databaseError: DatabaseError) {}
                        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
                        override fun onChildRemoved(snapshot: DataSnapshot) {}
                    }
                    // Children are delivered in order of their name field. This follows the order
                    // of arrival from the database, not the final order in a section, which
                    // addPaddockToSection re-sorts.
                    assetLevelChildRefs.orderByChild("name")
                        .addChildEventListener(assetLevelChildEventListener)

                    // Each shown farm adds one paddock listener. With three shown farms, four
                    // listeners in total pass through appendChildFirebaseObserver.
                    appendChildFirebaseObserver(assetLevelChildRefs, assetLevelChildEventListener)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Ordered by name, so the first callbacks arrive alphabetically by farm name.
        farmsRef.orderByChild("name").addChildEventListener(childEventListener)

        appendChildFirebaseObserver(farmsRef, childEventListener)
    }

    /**
     * Finds the section whose farm id matches, or makes a new one. Paddocks of one farm therefore
     * always collect in one section, whatever order the callbacks come in.
     */
    fun addPaddockToSection(farm: Farm, paddock: Paddock){
        var isNewSection = true
        // Linear scan over all sections for each paddock. Cost grows with the number of shown
        // farms.
        for(item in sectionedAdapter.sectionsMap){
            // Matching is by farm id, so farms that share a name keep separate sections.
            if((item.value as PaddockSection).farm?.id == farm.id){
                (item.value as PaddockSection).farm = farm
                (item.value as PaddockSection).itemList.add(paddock)
                (item.value as PaddockSection).itemList.sort()
                (item.value as PaddockSection).selectedPaddocks.add(false)

                isNewSection = false
                break
            }
        }

        if(isNewSection){
            val section = PaddockSection()
            // The section gets the same list instance that the OK handler passes on, not a copy.
            section.sprayFarms = sprayLogFarms
            // Locale.ROOT keeps the uppercase title independent of the device language. For
            // example, a Turkish locale would otherwise change how "i" is uppercased.
            section.setSection(farm.name.uppercase(Locale.ROOT), farm, "")
            section.farm = farm
            section.itemList.add(paddock)
            section.selectedPaddocks.add(false)
            sectionedAdapter.addSection(section)
        }
    }

    companion object {
        private const val ARG_SPRAY_LOG = "spray_log"
        private const val ARG_PLANTING = "planting"
        private const val ARG_SPREADING = "spreading"
        private const val ARG_HARVEST = "harvest"
        private const val ARG_MAINTENANCE = "maintenance"
        private const val ARG_IRRIGATION = "irrigation"
        private const val ARG_GRAZ = "grazing"
        private const val ARG_SELECTED_FARM_ID = "selected_farm_id"

        /**
         * Every argument is stored even when null, and a later getParcelable returns null for it.
         * selectedFarmId defaults to an empty string, meaning no preselected farm.
         */
        fun newInstance(sprayLog: SprayLog? = null, planting: Planting? = null, spreading: Spreading? = null, harvest: Harvest? = null, maintenance: Maintenance? = null, irrigation: Irrigation? = null, grazing: Grazing? = null,selectedFarmId: String = "") =
                SelectPaddocksFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_SPRAY_LOG, sprayLog)
                        putParcelable(ARG_PLANTING, planting)
                        putParcelable(ARG_SPREADING, spreading)
                        putParcelable(ARG_HARVEST, harvest)
                        putParcelable(ARG_MAINTENANCE, maintenance)
                        putParcelable(ARG_IRRIGATION, irrigation)
                        putParcelable(ARG_GRAZ, grazing)
                        putString(ARG_SELECTED_FARM_ID,selectedFarmId)
                    }
                }
    }
}
