/*
 * Lets a user pick which subscription members are assigned to a job, and saves the choice when OK
 * is pressed. The job comes in as a Parcelable argument set by newInstance and read in onCreate.
 * onCreateDialog builds the adapter and buttons. onStart, which the dialog lifecycle runs after
 * onCreateDialog, fills that adapter from the subscription's users node and seeds selectedUsers
 * with the job's current assignees. Checkbox clicks toggle entries in selectedUsers, and the OK
 * handler checks the selection against the job status, may move the status, then writes the
 * assignees back.
 */
package com.milenia.farmsimple.jobs.jobs

import android.app.AlertDialog
import android.app.Dialog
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
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.utils.GeneralHelper
import com.firebase.ui.database.FirebaseListOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query

class AssignedDialogFragment : BaseDialogFragment() {
    private var adapter: ArrayAdapter<FsUser>? = null
    private var job: Job? = null
    /**
     * Working selection shared by the row checkboxes, userIsAssigned and the OK handler; onStart
     * rebuilds it from the job's stored assignments, so unsaved toggles are lost whenever the
     * dialog restarts.
     */
    var selectedUsers = arrayListOf<FsUser>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only newInstance stores the job argument; onStart and the OK handler read job with !!,
        // so they expect it to be set here.
        job = if (arguments != null) {
            requireArguments().getParcelable(ARG_JOB_PARAM)
        } else {
            null
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Assigned")
        val query: Query =
            db.child("subscribers/${GeneralHelper.Factory.subscription.id}/users") as Query
        FirebaseListOptions.Builder<FsUser>()
            .setQuery(query, FsUser::class.java)
            .setLayout(android.R.layout.select_dialog_multichoice)
            .build()
        // getView inflates its own layout, so the resource passed to this constructor is not what
        // the rows show.
        adapter = object :
            ArrayAdapter<FsUser>(requireContext(), android.R.layout.select_dialog_multichoice) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView
                // A recycled row keeps its old views, so every field and the click listener are
                // reset below for the current user.
                if (convertView == null) {
                    val inflater = layoutInflater
                    view = inflater.inflate(R.layout.item_icon_twoline_checkbox, parent, false)
                }
                val user = getItem(position)
                val titleView = view!!.findViewById<TextView>(R.id.item_title)
                var title = user!!.name()
                titleView.setTextColor(-0x1000000)
                if (user.archived) {
                    title += " (archived)"
                    titleView.setTextColor(-0x777778)
                }
                titleView.text = title
                val subtitleView = view.findViewById<TextView>(R.id.item_subtitle)
                var subtitle = user.permissions()
                    .string()
                // Marks the row of the user held in GeneralHelper.Factory.user.
                if (user.id == GeneralHelper.Factory.user.id) {
                    subtitle += " (you)"
                }
                subtitleView.text = subtitle
                val img = view.findViewById<ImageView>(R.id.item_icon)
                // user.colour() is a colour resource id, resolved against the icon's context
                // before tinting.
                ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(ContextCompat.getColor(img.context, user.colour())))
                img.setImageResource(user.icon())
                val checkBox = view.findViewById<CheckBox>(R.id.item_check_box)
                // The checked state comes from selectedUsers, not from the job, so it reflects
                // toggles made since onStart.
                checkBox.isChecked = userIsAssigned(user.id)
                // Toggles by id: if a selected entry has this user's id, user is removed and the
                // handler returns; otherwise user is appended. With only this user selected, one
                // click empties the list and the next adds the user back.
                checkBox.setOnClickListener {
                    // check if already in selected user array, if so remove and vice versa
                    for ((itemIndex, u) in selectedUsers.withIndex()) {
                        if (u.id == user.id) {
                            if (itemIndex > -1) {
                                selectedUsers.remove(user)
                                return@setOnClickListener
                            }
                            break
                        }
                    }
                    selectedUsers.add(user)
                }
                return view
            }
        }
        builder.setAdapter(adapter) { dialogInterface, item -> }
        builder.setPositiveButton("OK") { dialog, id ->
            if (job!!.status() == JobStatus.InProgress || job!!.status() == JobStatus.OnHold) {
                if (selectedUsers.size == 0) {
                    GeneralHelper.Factory.displayErrorAlert(
                            context,
                            "At least one user must be assigned to this job as it has been started"
                    )
                    return@setPositiveButton
                }
            }
            // The status follows the selection: Raised becomes RaisedAndAssigned once anyone is
            // picked, and RaisedAndAssigned drops back to Raised when the list is emptied; other
            // statuses are left alone. The status is stored as the enum ordinal, so reordering
            // JobStatus constants changes what stored values mean.
            if (job!!.status() == JobStatus.Raised && selectedUsers.size > 0) {
                // update job status to raised and assigned
                job!!.update(hashMapOf("status" to JobStatus.RaisedAndAssigned.ordinal))
            } else if (job!!.status() == JobStatus.RaisedAndAssigned && selectedUsers.size == 0) {
                // update job status to raised
                job!!.update(hashMapOf("status" to JobStatus.Raised.ordinal))
            }
            job!!.updateAssignedUsers(selectedUsers)
        }
        builder.setNegativeButton("Cancel") { dialog, id ->

        }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // A newly added ChildEventListener reports every existing child through onChildAdded, so
        // both lists are cleared first to keep a restarted dialog from listing users twice.
        adapter!!.clear()
        selectedUsers.clear()
        val reference =
                db
                        .child(
                                "subscribers/${GeneralHelper.Factory.subscription.id}/users"
                        )
        val query: Query = reference.orderByChild("lastName")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(
                    dataSnapshot: DataSnapshot,
                    previousChildName: String?
            ) {
                val id = dataSnapshot.key!!
                val user = FsUser(id, dataSnapshot)
                // check if already assigned if so add to array
                if (job!!.userIsAssigned(user.id)) {
                    selectedUsers.add(user)
                }
                adapter!!.add(user)
                adapter!!.notifyDataSetChanged()
            }

            override fun onChildChanged(
                    dataSnapshot: DataSnapshot,
                    previousChildName: String?
            ) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(
                    dataSnapshot: DataSnapshot,
                    previousChildName: String?
            ) {
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        query.addChildEventListener(childEventListener)
        appendChildFirebaseObserver(reference, childEventListener)
    }

     var canEdit = true

    /**
     * Linear scan of selectedUsers by id; returns false for an empty selection.
     */
    fun userIsAssigned(id: String): Boolean {
        if (selectedUsers.size > 0) {
            for (user in selectedUsers) {
                if (user.id == id) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        private const val ARG_JOB_PARAM = "job_param"

        /**
         * Stores the job in the arguments bundle, which the framework keeps across fragment
         * re-creation, for onCreate to read.
         */
        fun newInstance(job: Job): AssignedDialogFragment {
            val fragment = AssignedDialogFragment()
            val args = Bundle()
            args.putParcelable(ARG_JOB_PARAM, job)
            fragment.arguments = args
            return fragment
        }
    }
}
