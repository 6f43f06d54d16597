/*
 * Shows the subscription's users as a checkbox list in an alert dialog so the caller can pick
 * operators, either for one stored record or just to get a list back. newInstance packs the mode,
 * title, preselected ids and any records into the arguments, and onCreate unpacks them.
 * onCreateDialog builds the dialog and a custom ArrayAdapter, and onStart must run after it,
 * because onStart clears that adapter and attaches a Firebase child listener that fills it and
 * seeds selectedUsers. Row checkboxes, the listener and the OK handler all read and change the one
 * selectedUsers list. OK either gives that list to mListener or writes it to the first non-null
 * record.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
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
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.PlantingStatus
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.SprayLogStatus
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.utils.GeneralHelper
import com.firebase.ui.database.FirebaseListOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

import java.util.ArrayList

/**
 * The listener is held only by this instance and not by the arguments, so a fragment re-created by
 * the system through the no-argument constructor gets the default null listener.
 */
@Suppress("DEPRECATION")
class OperatorsDialogFragment(private var mListener: OnDoneListener? = null) : BaseDialogFragment() {

    /**
     * Created in onCreateDialog and filled in onStart, whose non-null assertion depends on the
     * dialog having been built first.
     */
    private var adapter: ArrayAdapter<FsUser>? = null

    /**
     * These records are read from the arguments only when independent is false; the OK handler and
     * the child listener each use the first non-null one in their own if-else chain.
     */
    private var sprayLog: SprayLog? = null

    private var planting: Planting? = null

    private var spreading: Spreading? = null

    private var harvest: Harvest? = null

    private var maintenance: Maintenance? = null

    private var grazing: Grazing? = null

    private var irrigation: Irrigation? = null

    private var vetTreatment: VetTreatment? = null

    private var purchaseOrder: PurchaseOrder? = null

    private var ticket: Ticket? = null

    /**
     * Replaced in onCreate by the title argument, which newInstance always writes.
     */
    private var dialogTitle = "Operators"

    /**
     * When true, preselection comes from selectedIds and OK passes selectedUsers to mListener
     * instead of writing to any record.
     */
    private var independent = false

    /**
     * Consulted only in independent mode, to decide which arriving users start checked.
     */
    private var selectedIds = ArrayList<String>()

    var canEdit = true

    /**
     * The working selection; entries are the same FsUser instances that are added to the adapter,
     * which lets the row toggle remove them by object.
     */
    var selectedUsers = ArrayList<FsUser>()

    companion object {

        // Bundle keys shared by newInstance and onCreate; changing one side without the other
        // silently yields null or default values.
        private const val ARG_ACTIVITY_INDEPENDENT_PARAM = "independent_param"
        private const val ARG_SPRAY_LOG_PARAM = "sprayLog_param"
        private const val ARG_PLANTING_PARAM = "planting_param"
        private const val ARG_SPREADING_PARAM = "spreading_param"
        private const val ARG_HARVEST_PARAM = "harvest_param"
        private const val ARG_MAINTENANCE_PARAM = "maintenance_param"
        private const val ARG_GRAZING_PARAM = "grazing_param"
        private const val ARG_IRRIGATION_PARAM = "irrigation_param"
        private const val ARG_VET_TREATMENT_PARAM = "vet_treatment_param"
        private const val ARG_PURCHASE_ORDER_PARAM = "purchase_order_param"
        private const val ARG_TICKET_PARAM = "ticket_param"

        private const val ARG_DIALOG_TITLE_PARAM = "dialog_title_param"
        private const val ARG_SELECTED_IDS_PARAM = "selected_ids_param"

        // Every record key is written even when its value is null, so onCreate reads back null for
        // the records that were not passed.
        fun newInstance(
            independent: Boolean = false,
            dialogTitle: String = "Operators",
            selectedIds: ArrayList<String> = ArrayList(),
            sprayLog: SprayLog? = null,
            planting: Planting? = null,
            spreading: Spreading? = null,
            harvest: Harvest? = null,
            maintenance: Maintenance? = null,
            irrigation: Irrigation? = null,
            grazing: Grazing? = null,
            vetTreatment: VetTreatment? = null,
            purchaseOrder: PurchaseOrder? = null,
            ticket: Ticket? = null,
            mListener: OnDoneListener? = null
        ): OperatorsDialogFragment {
            // The listener goes to the constructor because it cannot be stored in a Bundle.
            val frag = OperatorsDialogFragment(mListener)
            val args = Bundle()
            args.putBoolean(ARG_ACTIVITY_INDEPENDENT_PARAM, independent)
            args.putString(ARG_DIALOG_TITLE_PARAM,dialogTitle)
            args.putStringArrayList(ARG_SELECTED_IDS_PARAM,selectedIds)
            args.putParcelable(ARG_SPRAY_LOG_PARAM, sprayLog)
            args.putParcelable(ARG_PLANTING_PARAM, planting)
            args.putParcelable(ARG_SPREADING_PARAM, spreading)
            args.putParcelable(ARG_HARVEST_PARAM, harvest)
            args.putParcelable(ARG_MAINTENANCE_PARAM, maintenance)
            args.putParcelable(ARG_IRRIGATION_PARAM, irrigation)
            args.putParcelable(ARG_GRAZING_PARAM, grazing)
            args.putParcelable(ARG_VET_TREATMENT_PARAM, vetTreatment)
            args.putParcelable(ARG_PURCHASE_ORDER_PARAM,purchaseOrder)
            args.putParcelable(ARG_TICKET_PARAM,ticket)
            frag.arguments = args
            return frag
        }
    }

    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inside this block the arguments are known to be non-null, so requireArguments will not
        // throw here.
        arguments?.let {
            independent = requireArguments().getBoolean(ARG_ACTIVITY_INDEPENDENT_PARAM)
            // getString with a default returns "Operators" when the key is absent or holds null,
            // so the assertion has a value to check.
            dialogTitle = requireArguments().getString(ARG_DIALOG_TITLE_PARAM,"Operators")!!
            val sIds = requireArguments().getStringArrayList(ARG_SELECTED_IDS_PARAM)
            // Adds to the existing list rather than replacing it; a null list leaves selectedIds
            // empty.
            sIds?.forEach {
                selectedIds.add(it)
            }

            // In independent mode any records passed in are ignored.
            if (!independent) {
                sprayLog = requireArguments().getParcelable(ARG_SPRAY_LOG_PARAM)
                planting = requireArguments().getParcelable(ARG_PLANTING_PARAM)
                spreading = requireArguments().getParcelable(ARG_SPREADING_PARAM)
                harvest = requireArguments().getParcelable(ARG_HARVEST_PARAM)
                maintenance = requireArguments().getParcelable(ARG_MAINTENANCE_PARAM)
                grazing = requireArguments().getParcelable(ARG_GRAZING_PARAM)
                irrigation = requireArguments().getParcelable(ARG_IRRIGATION_PARAM)
                vetTreatment = requireArguments().getParcelable(ARG_VET_TREATMENT_PARAM)
                purchaseOrder = requireArguments().getParcelable(ARG_PURCHASE_ORDER_PARAM)
                ticket = requireArguments().getParcelable(ARG_TICKET_PARAM)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)

        // The same users path is rebuilt in onStart, and both must stay in step.
        val path = "subscribers/" + GeneralHelper.subscription.id + "/users"
        val usersRef = db.child(path)

        val options = FirebaseListOptions.Builder<FsUser>()
            .setQuery(usersRef, FsUser::class.java)
            .setLayout(android.R.layout.select_dialog_multichoice)
            .build()

        // getView inflates its own two-line checkbox layout, so the layout id given to the super
        // constructor does not decide what each row looks like.
        adapter = object : ArrayAdapter<FsUser>(requireContext(), android.R.layout.select_dialog_multichoice) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused as is; every field below is set again so that values
                // from the previous user do not carry over.
                var view : View? = convertView
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.item_icon_twoline_checkbox, parent, false)
                }

                val titleView = view?.findViewById<TextView>(R.id.item_title)

                // Items come only from onChildAdded, which never adds null, so getItem here has a
                // user for every bound position.
                val user = getItem(position)!!
                var title = user.name()

                // Reset to black first because a recycled row may still be grey from an archived
                // user.
                titleView?.setTextColor(Color.BLACK)

                // Archived users stay selectable but are shown as "<name> (archived)" in grey.
                if (user.archived) {
                    title += " (archived)"
                    titleView?.setTextColor(Color.GRAY)
                }

                titleView?.text = title

                // The signed-in user's row gets " (you)" after its permissions text, matched by
                // comparing ids with GeneralHelper.user.
                var permissionsString = user.permissions().string()

                if (user.id == GeneralHelper.user.id) {
                    permissionsString += " (you)"
                }

                view?.findViewById<TextView>(R.id.item_subtitle)
                    ?.text = permissionsString

                val imageView = view?.findViewById<ImageView>(R.id.item_icon)
                // The icon tint comes from the colour resource returned by user.colour(), resolved
                // against the image view's context.
                if (imageView != null) {
                    ImageViewCompat.setImageTintList(
                        imageView,
                        ColorStateList.valueOf(ContextCompat.getColor(imageView.context, user.colour()))
                    )
                }
                imageView?.setImageResource(user.icon())
                // The checked state is taken from selectedUsers on every bind, so a row scrolled
                // back into view shows the current selection rather than stale view state.
                view?.findViewById<CheckBox>(R.id.item_check_box)
                    ?.isChecked = userIsAssigned(user.id!!)

                // Toggle the user in the selection list
                view?.findViewById<CheckBox>(R.id.item_check_box)?.setOnClickListener {
                    // The row's user is looked up by id; a match ends the scan with breakOut set.
                    var i = 0
                    var breakOut = false
                    for (selectedUser in selectedUsers) {
                        if (selectedUser.id == user.id) {
                            breakOut = true
                            break
                        }
                        i++
                    }

                    // On a match the user object is removed, and because onChildAdded puts the
                    // same instance into both lists, remove finds it; with no match the user is
                    // appended.
                    when (breakOut) {
                        true -> {
                            if (i > -1) {
                                selectedUsers.remove(user)
                            }
                        }
                        false -> {
                            selectedUsers.add(user)
                        }
                    }
                }

                return view!!

            }
        }

        // Installing the adapter is what makes the dialog show the list; row taps need no handler
        // here because each checkbox has its own click listener.
        builder.setAdapter(adapter) { _, _ ->

        }

        // AlertDialog closes the dialog after this handler returns, including when one of the
        // error alerts below is shown, so nothing is written and the user has to reopen it.
        builder.setPositiveButton("OK") { _, _ ->

            when (independent) {
                true -> {
                    // The live selectedUsers list is passed to the listener, not a copy.
                    mListener?.onDoneListener(selectedUsers)
                }
                false -> {
                    // Only the first non-null record in this order is updated, starting with the
                    // spray log and ending with the ticket.
                    if (sprayLog != null) {

                        // A spray log counts as started when its status is InProgress or OnHold;
                        // for example, an OnHold log with zero users selected shows the error and
                        // keeps its current operators.
                        val updateNow =
                            ((sprayLog!!.status() == SprayLogStatus.InProgress || sprayLog!!.status() == SprayLogStatus.OnHold)
                                    && (selectedUsers.size == 0)
                                    )

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this spray log as it has been started"
                            )
                        } else {
                            sprayLog!!.updateOperators(selectedUsers)
                        }

                    } else if (planting != null) {

                        // Planting and the other activity records below treat only
                        // PlantingStatus.InProgress as started, so an empty selection is accepted
                        // in every other status.
                        val updateNow =
                            (planting!!.status() == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this planting as it has been started"
                            )
                        } else {
                            planting!!.updateOperators(selectedUsers)
                        }

                    } else if (spreading != null) {

                        val updateNow =
                            (spreading!!.status() == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this spreading as it has been started"
                            )
                        } else {
                            spreading!!.updateOperators(selectedUsers)
                        }

                    } else if (harvest != null) {

                        val updateNow =
                            (harvest!!.status() == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this harvest as it has been started"
                            )
                        } else {
                            harvest!!.updateOperators(selectedUsers)
                        }

                    } else if (maintenance != null) {

                        val updateNow =
                            (maintenance!!.status() == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this paddock maintenance as it has been started"
                            )
                        } else {
                            maintenance!!.updateOperators(selectedUsers)
                        }

                    } else if (grazing != null) {
                        // Grazing exposes status as a property instead of a status() call, but the
                        // rule is the same.
                        val updateNow =
                            (grazing!!.status == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this grazing record as it has been started"
                            )
                        } else {
                            grazing!!.updateOperators(selectedUsers)
                        }
                    } else if (irrigation != null) {

                        val updateNow =
                            (irrigation!!.status() == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this irrigation record as it has been started"
                            )
                        } else {
                            irrigation!!.updateOperators(selectedUsers)
                        }

                    } else if (vetTreatment != null) {
                        val updateNow =
                            (vetTreatment!!.status() == PlantingStatus.InProgress && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this vet treatment as it has been started"
                            )
                        } else {
                            vetTreatment!!.updateOperators(selectedUsers)
                        }
                    } else if (purchaseOrder != null) {

                        // For a purchase order every status other than Raised counts as started,
                        // so only a Raised order can be left with no operators.
                        val updateNow =
                            (purchaseOrder!!.status() != BasicStatus.Raised && selectedUsers.size == 0)

                        if (updateNow) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this purchase order as it has been started"
                            )
                        } else {
                            purchaseOrder!!.updateOperators(selectedUsers)
                        }
                    } else if (ticket != null) {
                        // A ticket rejects an empty selection whatever its status.
                        if (selectedUsers.size == 0) {
                            GeneralHelper.displayErrorAlert(
                                context,
                                "At least one user must be assigned to this ticket"
                            )
                        } else {
                            ticket!!.updateOperators(selectedUsers)
                        }
                    }
                }
            }

        }

        // Cancel writes nothing, but checkbox changes already made to selectedUsers stay in this
        // instance.
        builder.setNegativeButton("Cancel") { _, _ ->

        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again each time the fragment restarts, and the listener re-delivers every
        // existing child, so the adapter is cleared first to avoid duplicate rows.
        adapter!!.clear()


        val path = "subscribers/" + GeneralHelper.subscription.id + "/users"
        val usersRef = db.child(path)

        val childEventListener =object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                // The user is built from the snapshot key and data, so its id is the database key.
                val user = FsUser(snapshot.key!!,snapshot)

                // A user already selected, for example from before a restart, is replaced by the
                // fresh instance so that the adapter and selectedUsers share the same object
                // again.
                val selectedIndex = selectedUsers.indexOfFirst { it.id == user.id }
                if (selectedIndex > -1) {
                    selectedUsers[selectedIndex] = user
                } else when (independent) {
                    true -> {
                        if (selectedIds.contains(user.id)) {
                            selectedUsers.add(user)
                        }
                    }
                    false -> {
                        if (sprayLog != null) {
                            if (sprayLog!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (planting != null) {
                            if (planting!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (spreading != null) {
                            if (spreading!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (harvest != null) {
                            if (harvest!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (maintenance != null) {
                            if (maintenance!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (ticket != null) {
                            // This chain checks the ticket before grazing, the reverse of the OK
                            // handler's order, which matters only when both records are passed.
                            if (ticket!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (grazing != null) {
                            if (grazing!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (irrigation != null) {
                            if (irrigation!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (vetTreatment != null) {
                            if (vetTreatment!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        } else if (purchaseOrder != null) {
                            if (purchaseOrder!!.userIsOperator(user.id!!)) {
                                selectedUsers.add(user)
                            }
                        }
                    }
                }

                // Every child is listed, archived users included; each add is followed by a
                // refresh of the list.
                adapter!!.add(user)
                adapter!!.notifyDataSetChanged()
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }

        }

        // Ordering by lastName makes the children arrive, and therefore get added, in last-name
        // order.
        usersRef.orderByChild("lastName").addChildEventListener(childEventListener)
        // The reference and the listener are handed to appendChildFirebaseObserver from the base
        // dialog class.
        appendChildFirebaseObserver(usersRef,childEventListener)

    }

    /**
     * Implemented by callers that use independent mode to receive the chosen users.
     */
    interface OnDoneListener {
        fun onDoneListener(selectedOperators: ArrayList<FsUser>)
    }

    /**
     * Scans selectedUsers for a matching id, and returns false when the list is empty or no entry
     * matches.
     */
    fun userIsAssigned(id: String): Boolean {
        if(selectedUsers.size > 0) {
            var i = 0
            for(user in selectedUsers) {
                if(user.id == id){
                    return i > -1
                }
                i++
            }
            return false
        }
        return false
    }
}
