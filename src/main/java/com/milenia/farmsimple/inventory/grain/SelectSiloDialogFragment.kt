/*
 * Shows a dialog that lets the user pick one silo, grouped by farm, from the subscriber's silos
 * that hold a given cultivar, or pick a ticket sub type that defers silo or paddock choice to the
 * main ticket screen. Arguments from newInstance are read in onCreate, then onCreateDialog
 * inflates the binding, starts Firebase listeners and sets up the sub type switchers, and onStart
 * attaches the shared sectioned adapter to the list. Child listeners fill the adapter's sections
 * farm by farm, while value listeners count finished reads so that checkInitialLoadComplete can
 * sort and redraw once everything has arrived. Pressing OK hands selectedSiloId and ticketSubType
 * to the listener.
 */
package com.milenia.farmsimple.inventory.grain

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSelectSiloBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.FsSectionedRecyclerViewAdapter
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.SiloStatus
import com.milenia.farmsimple.models.inventory.TicketSubType
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Locale

class SelectSiloDialogFragment (private var listener: OnSiloChangedListener? = null) : BaseDialogFragment() {

    // used to keep track of when data has been read from both of the queried database folders
    private var numFarmSilosToLoad = 0
    /**
     * Stays true until the farms value listener has added the farm total, which keeps
     * checkInitialLoadComplete from firing on a zero count reached before that total is known.
     */
    private var farmsInitialLoad = true
    private var initialLoad = true

    // cultivar id of silo cultivar used when loading list of farms and it's assets
    private var ticketType = TicketType.Transfer.ordinal
    /**
     * Holds a real silo id, an empty string when nothing is chosen, or the markers "multiSilo" or
     * "fromPaddock" written by the switchers; whatever it holds is sent to the listener on OK.
     */
    private var selectedSiloId = ""
    /**
     * Filters the silo queries to this cultivar and names the cultivar in the header label.
     */
    private var cultivarId = ""

    // sub type of ticket to enable selection of multipe silos or from paddock
    private var ticketSubType = TicketSubType.Normal
    // silos excluded from the list to choose from
    var exclude : ArrayList<String>? = null

    /**
     * Found through the dialog in onStart, since the list lives inside the AlertDialog's view.
     */
    private var sectionedRecyclerView: RecyclerView? = null
    /**
     * Created with the fragment, so sections added by early Firebase callbacks are kept and appear
     * once onStart attaches the adapter.
     */
    private var sectionedAdapter: FsSectionedRecyclerViewAdapter = FsSectionedRecyclerViewAdapter()

    // stops binding from having to deal with null exceptions
    private val binding get() = _binding!!
    // binding used to gain access to view elements
    private var _binding: com.milenia.farmsimple.databinding.FragmentSelectSiloBinding? = null

    /**
     * Called only from the OK button, with the chosen id or marker and the sub type in force at
     * that moment.
     */
    interface OnSiloChangedListener {
        fun onSiloChanged(siloId: String, subType: TicketSubType)
    }

    companion object {

        /**
         * Bundle keys shared by newInstance and onCreate; the two sides must use the same keys.
         */
        private const val ARG_SELECTED_SILO_ID = "selected_silo_id"
        private const val ARG_CULTIVAR_ID = "cultivar_id"
        private const val ARG_SELECT_SILO_TICKET_TYPE = "select_silo_ticket_type"
        private const val ARG_EXCLUDE_SILO_LIST = "exclude_silo_list"

        /**
         * Packs the selection, cultivar, ticket type ordinal and exclusions into the arguments
         * Bundle; the listener goes to the constructor instead, because it is not a Bundle value.
         */
        fun newInstance(selectedSiloId: String, cultivarId: String, ticketTypeOrdinal: Int, excludeList: ArrayList<String>? = null, listener: OnSiloChangedListener?): SelectSiloDialogFragment {
            val fragment = SelectSiloDialogFragment(listener)
            val args = Bundle().apply {
                putString(ARG_SELECTED_SILO_ID, selectedSiloId)
                putString(ARG_CULTIVAR_ID, cultivarId)
                putInt(ARG_SELECT_SILO_TICKET_TYPE, ticketTypeOrdinal)
                putStringArrayList(ARG_EXCLUDE_SILO_LIST, excludeList)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Restores the arguments into fields; an absent string becomes an empty string and an absent
     * exclusion list becomes an empty list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            selectedSiloId = it.getString(ARG_SELECTED_SILO_ID) ?: ""
            cultivarId = it.getString(ARG_CULTIVAR_ID) ?: ""
            ticketType = it.getInt(ARG_SELECT_SILO_TICKET_TYPE, TicketType.Transfer.ordinal)
            exclude = it.getStringArrayList(ARG_EXCLUDE_SILO_LIST) ?: ArrayList()
            // The id markers written by the switchers map back to a sub type, so reopening the
            // dialog with a returned "multiSilo" or "fromPaddock" shows that sub type again.
            if (selectedSiloId == "fromPaddock") {
                ticketSubType = TicketSubType.OutgoingFromPaddock
            } else if (selectedSiloId == "multiSilo") {
                ticketSubType = TicketSubType.MultipleSilos
            }
        }
    }

    /**
     * The binding is inflated before the observers start, because their callbacks write to binding
     * views; the dialog view and switcher state are then built on that same binding.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // sets up the binding for use with accessing views
        _binding = FragmentSelectSiloBinding.inflate(layoutInflater)

        // sets up listeners for changes in the database for the farm's silo assets
        setupSiloObservers()

        val builder = AlertDialog.Builder(activity as Context?)
            .setTitle("Select Silo")
            .setView(binding.root)

        // sets up which elements of the view should be displayed
        setupTicketSubTypeDetails(binding.root)

        // OK passes on state as it stands; for the Normal sub type selectedSiloId may still be
        // empty if no silo was tapped.
        builder.setPositiveButton("OK"){ _, _ ->
            listener?.onSiloChanged(selectedSiloId, ticketSubType)
        }.setNegativeButton("Cancel"){dialog, _ ->
            dialog.dismiss()
        }
        return builder.create()
    }

    /**
     * Drops the binding with the dialog, so any binding access after dismissal would throw through
     * the non null getter.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * Runs after onCreateDialog has built the AlertDialog, which is why findViewById on the dialog
     * can find the list here.
     */
    override fun onStart() {
        super.onStart()
        val builder = this.dialog as AlertDialog
        sectionedRecyclerView = builder.findViewById(R.id.silos_sectioned_list)
        sectionedRecyclerView?.layoutManager = LinearLayoutManager(context)
        sectionedRecyclerView?.adapter = sectionedAdapter
    }

    /**
     * Shows the switcher row for the ticket type, highlights the current sub type, and wires
     * clicks that change ticketSubType and selectedSiloId together. The highlighted switcher gets
     * white text on the primary light background and the others get black text with no background.
     */
    private fun setupTicketSubTypeDetails(view: View) {
        val ingoingLayout = binding.ingoingSiloSubTypeSelection
        val outgoingLayout = binding.siloSubTypeSelection
        // Ingoing offers Normal and multiple silos; Outgoing adds from paddock; any other type
        // hides both rows and always shows the silo list.
        when (ticketType) {
            TicketType.Ingoing.ordinal -> {
                ingoingLayout.visibility = View.VISIBLE
                outgoingLayout.visibility = View.GONE
                // Sets the starting highlight from the sub type that onCreate derived from the
                // incoming id.
                if (ticketSubType == TicketSubType.MultipleSilos) {
                    binding.multiSiloIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                    binding.multiSiloIngoingTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                    binding.normalIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                    binding.normalIngoingTicketSubtypeSwitcher.background = null
                    binding.normalTicketSiloSelectionLayout.visibility = View.GONE
                    binding.noSelectMessageLabel.text = "Select Silos on main ticket screen"
                    binding.noSelectMessageLabel.visibility = View.VISIBLE
                } else {
                    binding.normalIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                    binding.normalIngoingTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                    binding.multiSiloIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                    binding.multiSiloIngoingTicketSubtypeSwitcher.background = null
                    binding.normalTicketSiloSelectionLayout.visibility = View.VISIBLE
                    binding.noSelectMessageLabel.visibility = View.GONE
                }

                // Each handler acts only when the sub type actually changes, so tapping the active
                // switcher does nothing.
                binding.normalIngoingTicketSubtypeSwitcher.setOnClickListener {
                    if (ticketSubType != TicketSubType.Normal) {
                        ticketSubType = TicketSubType.Normal
                        selectedSiloId = ""
                        // Returning to Normal drops any earlier pick from every farm section, then
                        // redraws, so no row stays highlighted with selectedSiloId empty.
                        for (section in sectionedAdapter.sectionsMap) {
                            (section.value as SelectSiloSection).selectedId = ""
                        }
                        sectionedAdapter.notifyDataSetChanged()
                        binding.normalIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.normalIngoingTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.multiSiloIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.multiSiloIngoingTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.VISIBLE
                        binding.noSelectMessageLabel.visibility = View.GONE
                    }
                }

                // Multiple silos replaces the id with the "multiSilo" marker and hides the list,
                // since silos are chosen on the main ticket screen.
                binding.multiSiloIngoingTicketSubtypeSwitcher.setOnClickListener {
                    if (ticketSubType != TicketSubType.MultipleSilos) {
                        ticketSubType = TicketSubType.MultipleSilos
                        selectedSiloId = "multiSilo"
                        binding.multiSiloIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.multiSiloIngoingTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.normalIngoingTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.normalIngoingTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.GONE
                        binding.noSelectMessageLabel.text = "Select Silos on main ticket screen"
                        binding.noSelectMessageLabel.visibility = View.VISIBLE
                    }
                }
            }
            TicketType.Outgoing.ordinal -> {
                ingoingLayout.visibility = View.GONE
                outgoingLayout.visibility = View.VISIBLE
                // Same highlighting as the ingoing case but across three switchers; Normal and any
                // other sub type fall to the else branch.
                when (ticketSubType) {
                    TicketSubType.MultipleSilos -> {
                        binding.multiSiloTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.multiSiloTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.normalTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.normalTicketSubtypeSwitcher.background = null
                        binding.fromPaddockTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.fromPaddockTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.GONE
                        binding.noSelectMessageLabel.text = "Select Silos on main ticket screen"
                        binding.noSelectMessageLabel.visibility = View.VISIBLE
                    }
                    TicketSubType.OutgoingFromPaddock -> {
                        binding.fromPaddockTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.fromPaddockTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.normalTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.normalTicketSubtypeSwitcher.background = null
                        binding.multiSiloTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.multiSiloTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.GONE
                        binding.noSelectMessageLabel.text = "Select Paddocks on main ticket screen"
                        binding.noSelectMessageLabel.visibility = View.VISIBLE
                    }
                    else -> {
                        binding.normalTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.normalTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.fromPaddockTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.fromPaddockTicketSubtypeSwitcher.background = null
                        binding.multiSiloTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.multiSiloTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.VISIBLE
                        binding.noSelectMessageLabel.visibility = View.GONE
                    }
                }

                // Same as the ingoing Normal handler: clears the id and every section's highlight
                // before showing the list again.
                binding.normalTicketSubtypeSwitcher.setOnClickListener {
                    if (ticketSubType != TicketSubType.Normal) {
                        ticketSubType = TicketSubType.Normal
                        selectedSiloId = ""
                        for (section in sectionedAdapter.sectionsMap) {
                            (section.value as SelectSiloSection)
                                .selectedId = ""
                        }
                        sectionedAdapter.notifyDataSetChanged()
                        binding.normalTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.normalTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.fromPaddockTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.fromPaddockTicketSubtypeSwitcher.background = null
                        binding.multiSiloTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.multiSiloTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.VISIBLE
                        binding.noSelectMessageLabel.visibility = View.GONE
                    }
                }

                // From paddock stores the "fromPaddock" marker and tells the user paddocks are
                // picked on the main ticket screen.
                binding.fromPaddockTicketSubtypeSwitcher.setOnClickListener {
                    if (ticketSubType != TicketSubType.OutgoingFromPaddock) {
                        ticketSubType = TicketSubType.OutgoingFromPaddock
                        selectedSiloId = "fromPaddock"
                        binding.fromPaddockTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.fromPaddockTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.normalTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.normalTicketSubtypeSwitcher.background = null
                        binding.multiSiloTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.multiSiloTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.GONE
                        binding.noSelectMessageLabel.text = "Select Paddocks on main ticket screen"
                        binding.noSelectMessageLabel.visibility = View.VISIBLE
                    }
                }

                // Mirrors the ingoing multiple silos handler for the outgoing row, clearing the
                // paddock highlight as well.
                binding.multiSiloTicketSubtypeSwitcher.setOnClickListener {
                    if (ticketSubType != TicketSubType.MultipleSilos) {
                        ticketSubType = TicketSubType.MultipleSilos
                        selectedSiloId = "multiSilo"
                        binding.multiSiloTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsWhite))
                        binding.multiSiloTicketSubtypeSwitcher.background = ContextCompat.getDrawable(binding.root.context, R.drawable.text_background_primary_light)
                        binding.normalTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.normalTicketSubtypeSwitcher.background = null
                        binding.fromPaddockTicketSubtypeSwitcher.setTextColor(ContextCompat.getColor(binding.root.context, R.color.colourFsBlack))
                        binding.fromPaddockTicketSubtypeSwitcher.background = null
                        binding.normalTicketSiloSelectionLayout.visibility = View.GONE
                        binding.noSelectMessageLabel.text = "Select Silos on main ticket screen"
                        binding.noSelectMessageLabel.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                // Transfer, the default when no ordinal was passed, reaches this branch.
                ingoingLayout.visibility = View.GONE
                outgoingLayout.visibility = View.GONE
                binding.normalTicketSiloSelectionLayout.visibility = View.VISIBLE
                binding.noSelectMessageLabel.visibility = View.GONE
            }
        }
    }

    /**
     * Listens to the subscriber's farms ordered by name and, for each farm that is not archived,
     * to its silos with a matching cultivarId. Child listeners fill sections; value listeners on
     * the same paths drive the load counter.
     */
    private fun setupSiloObservers(){
        numFarmSilosToLoad = 0
        // Starts from an empty counter and no sections, so rows from earlier listeners are not
        // kept.
        sectionedAdapter.sectionsMap.clear()

        // adds observer to changes in the subscribers details
        val databaseReferenceFarms = db.child("subscribers/${GeneralHelper.subscription.id}/farms")
        // adds observers to changes in the subscribers farms
        val childEventListener = object: ChildEventListener {

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Built from the snapshot key and data; the non null assertion expects every farm
                // child to have a key.
                val farm = Farm(dataSnapshot.key!!, dataSnapshot)
                // Archived farms get no silo listeners, so their count is settled at once in the
                // else branch.
                if (!farm.archived) {
                    // adds observers to changes in the farms assets
                    val databaseReferenceAssets = db.child("subscribers/${GeneralHelper.subscription.id}/farms/${farm.id}/silos")

                    val assetChildEventListener = object: ChildEventListener {

                        override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                            val silo = Silo(data.key!!, data)
                            // Skips archived silos and any id in the exclusion list; a null list
                            // excludes nothing.
                            if (silo.status != SiloStatus.Archived.ordinal) {
                                if (exclude != null) {
                                    if (exclude!!.contains(silo.id)) {
                                        return
                                    }
                                }
                                addSiloToSection(farm, silo)
                            }
                        }

                        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { }
                        override fun onChildRemoved(snapshot: DataSnapshot) { }
                        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }
                        override fun onCancelled(error: DatabaseError) { }
                    }
                    // The query keeps only silos whose cultivarId child equals cultivarId, so
                    // other cultivars never reach the child listener.
                    databaseReferenceAssets.orderByChild("cultivarId").equalTo(cultivarId).addChildEventListener(assetChildEventListener)
                    // The listener is handed to the base class's helper with the unfiltered
                    // reference, not the query it was added to.
                    appendChildFirebaseObserver(databaseReferenceAssets, assetChildEventListener)

                    // adds observer to the farm's silos once loaded so to be able to tell when this farm has been read
                    val valueEventListener = object: ValueEventListener {
                        // Fires once this farm's filtered silos have been read, even when none
                        // match, so every farm that is not archived subtracts exactly one on its
                        // first read.
                        override fun onDataChange(p0: DataSnapshot) {
                            // keeps track of how many farms are left to be read
                            numFarmSilosToLoad -= 1
                            checkInitialLoadComplete()
                        }
                        override fun onCancelled(p0: DatabaseError) {}
                    }
                    databaseReferenceAssets.orderByChild("cultivarId").equalTo(cultivarId).addValueEventListener(valueEventListener)
                    appendValueFirebaseObserver(databaseReferenceAssets, valueEventListener)
                } else {
                    // An archived farm counts as read at once, keeping the total from the farms
                    // value listener reachable.
                    numFarmSilosToLoad -= 1
                    checkInitialLoadComplete()
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { }
            override fun onChildRemoved(snapshot: DataSnapshot) { }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(error: DatabaseError) { }
        }
        // Farm children arrive ordered by name; sections are sorted again by title in
        // checkInitialLoadComplete.
        databaseReferenceFarms.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(databaseReferenceFarms, childEventListener)

        // adds observer to changes in the item once loaded so to be able to tell when there is no more data to be copied over
        val valueEventListener = object: ValueEventListener {
            // Adds the number of farm children, archived ones included, since each of them
            // subtracts one through either path.
            override fun onDataChange(p0: DataSnapshot) {
                // sets the number of silos that need to be read
                numFarmSilosToLoad += p0.childrenCount.toInt()
                farmsInitialLoad = false
                checkInitialLoadComplete()
            }
            override fun onCancelled(p0: DatabaseError) {}
        }
        databaseReferenceFarms.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(databaseReferenceFarms, valueEventListener)
    }

    /**
     * Passes only when the farm total is known and every farm has reported; it also runs after
     * each silo tap, when it sets the header again and redraws the list with the new highlight.
     */
    fun checkInitialLoadComplete() {
        // only executes once when all the information has initially been read from the database
        if (!farmsInitialLoad && numFarmSilosToLoad == 0) {
            initialLoad = false
            // Looks the cultivar up in the cached list held by GeneralHelper; if it is not found,
            // the label says so instead of showing a name.
            val cultivar = GeneralHelper.getCultivar(cultivarId, GeneralHelper.cultivars)
            if (cultivar != null) {
                binding.siloCultivarTextView.text = "Silos containing: ${cultivar.name}"
            } else {
                binding.siloCultivarTextView.text = "Silos containing: unknown cultivar"
            }

            // Sorting by title puts the uppercase farm sections in alphabetical order before the
            // single full redraw.
            sectionedAdapter.sortByTitle()
            sectionedAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Adds a silo to the section whose title matches the farm name, or creates that section. It
     * does not notify the adapter itself, so new rows show on the next redraw from
     * checkInitialLoadComplete.
     */
    fun addSiloToSection(farm: Farm, silo: Silo) {
        var added = false
        for (entry in sectionedAdapter.sectionsMap) {
            val section = entry.value as SelectSiloSection
            // Titles are stored uppercased, so matching ignores case; a farm "North" lands in
            // section "NORTH", and farms whose names differ only in case share one section.
            if (section.title.equals(farm.name, ignoreCase = true)) {
                (entry.value as SelectSiloSection).itemList.add(silo)
                (entry.value as SelectSiloSection).itemList.sort()
                added = true
            }
        }
        if (!added) {
            // Every new section gets its own listener, but they all write the same fragment state,
            // so one tap updates the choice across all farms.
            sectionedAdapter.addSection(SelectSiloSection(object: SelectSiloSection.OnSiloSelectedListener {
                override fun onSiloSelected(siloId: String) {
                    selectedSiloId = siloId
                    // Copies the choice into every section so only one silo is highlighted across
                    // all farms.
                    val iterator = sectionedAdapter.sectionsMap.iterator()
                    while (iterator.hasNext()) {
                        (iterator.next().value as SelectSiloSection).selectedId = selectedSiloId
                    }
                    checkInitialLoadComplete()
                }
            }).apply {
                // Seeds the section with the current selection so a silo passed in through
                // newInstance shows as chosen.
                this.setSection(farm.name.uppercase(Locale.ROOT), selectedSiloId)
                this.itemList.add(silo)
            })
        }
    }
}
