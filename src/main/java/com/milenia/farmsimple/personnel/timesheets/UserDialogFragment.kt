/*
 * Shows a dialog that lists the subscription's users from the Firebase database, ticks the row
 * whose id matches userId, and hands the tapped user to the listener. onCreateDialog builds the
 * adapter and row drawing. onStart then empties the adapter and fills it again as child records
 * arrive. Set dialogTitle and userId before showing the dialog, because both are read when the
 * dialog and its rows are built.
 */
package com.milenia.farmsimple.personnel.timesheets

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class UserDialogFragment(private var mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Created in onCreateDialog. The dialog fragment runs that before onStart, so the !! uses in
     * onStart and in the tap handler find it set.
     */
    private var adapter: ArrayAdapter<FsUser>? = null

    /**
     * Read each time a row is drawn, so the tick follows the current value.
     */
    var userId: String = ""
    /**
     * Read only in onCreateDialog, so later changes do not alter a dialog that is already built.
     */
    var dialogTitle: String = "User"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener, title and ticked id are not saved, so a copy re-created after rotation or
        // process restore closes itself rather than list users it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)
        adapter = object : ArrayAdapter<FsUser>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                // Reuses a recycled row when one is offered, so every view below is set on every
                // call and no value is left over from a previous user.
                val localView = convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)

                val user = getItem(position) as FsUser

                val nameTextView = localView.findViewById<TextView>(R.id.item_name_text_view)
                var name = user.name()
                // Reset to black before the archived check, because a recycled row may still be
                // grey from an archived user.
                nameTextView.setTextColor(Color.BLACK)
                if (user.archived) {
                    name += " (archived)"
                    nameTextView.setTextColor(Color.GRAY)
                }
                if (user.id == GeneralHelper.user.id) {
                    // An archived signed-in user reads as the name plus " (archived) (you)", in
                    // grey.
                    name += " (you)"
                }

                nameTextView.text = name

                val permission = user.permissions().string()
                // A payroll-enabled user gets the permission text followed by ", Payroll"; others
                // get the permission text alone.
                val details = if (user.payrollEnabled()) "$permission, Payroll" else permission
                localView.findViewById<TextView>(R.id.item_details_text_view).text = details

                val imageView = localView.findViewById<ImageView>(R.id.item_icon)
                ImageViewCompat.setImageTintList(imageView,
                        ColorStateList.valueOf(ContextCompat.getColor(imageView.context, user.colour())))
                imageView.setImageResource(user.icon())

                // Set in both directions, so a recycled row that was ticked loses its tick.
                localView.findViewById<ImageView>(R.id.item_ticked_image_view).visibility =
                        if (user.id == userId) View.VISIBLE else View.GONE

                return localView
            }
        }
        // A null item or a null listener makes the tap do nothing beyond closing the list.
        builder.setAdapter(adapter) { _, i -> adapter!!.getItem(i)?.let { mListener?.onUserSelected(it) } }
        builder.setNegativeButton("Cancel") { _, _ -> }
        return builder.create()
    }

    /**
     * Clearing first means each start reloads the list from scratch rather than appending to the
     * previous load.
     */
    override fun onStart() {
        super.onStart()

        // Reload the users each time the dialog starts.

        adapter!!.clear()

        // Only additions are handled. Users changed or removed while the dialog is open keep their
        // first-loaded rows, and a cancelled read leaves the list as filled so far.
        val listener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val userId = dataSnapshot.key!!
                val user = FsUser(userId, dataSnapshot)
                // The initial children arrive in lastName order, so appending keeps them sorted. A
                // user added later goes to the end.
                adapter!!.add(user)
                adapter!!.notifyDataSetChanged()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }

        // Path is "subscribers/<subscription id>/users".
        val allUsersDbRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/users")
        val userIdsQuery = allUsersDbRef.orderByChild("lastName")
        userIdsQuery.addChildEventListener(listener)

        appendChildFirebaseObserver(allUsersDbRef, listener)
    }

    /**
     * Receives the user whose row was tapped.
     */
    interface OnFragmentInteractionListener {
        fun onUserSelected(user: FsUser)
    }
}
