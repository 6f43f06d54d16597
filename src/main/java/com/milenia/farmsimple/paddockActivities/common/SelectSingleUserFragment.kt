/*
 * Shows a pick-one dialog of the subscription's users, read from the database on each onStart and
 * listed in the order of their lastName field. Rows show the name, greyed and marked when
 * archived, and the permissions text with " (you)" for the signed-in user. Each row also has a
 * per-user coloured icon and a tick on the row whose id equals selectedUserId. Tapping a row
 * passes that user to the constructor's listener.
 */
package com.milenia.farmsimple.paddockActivities.common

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

class SelectSingleUserFragment(
    private val mListener: OnFragmentInteractionListener? = null
): BaseDialogFragment() {

    private var adapter: ArrayAdapter<FsUser>? = null

    /**
     * Matched against each user's id while rows are bound; set it before showing so the current
     * choice is ticked.
     */
    var selectedUserId: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Operator")

        adapter = object : ArrayAdapter<FsUser>(requireContext(),
            android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView
                    ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)

                (getItem(position) as FsUser).let { user ->
                    val nameTextView = view.findViewById<TextView>(R.id.item_name_text_view)

                    var name = user.name()
                    // Reset to black on every bind because a recycled row may still be grey from
                    // an archived user.
                    nameTextView.setTextColor(Color.BLACK)

                    if (user.archived) {
                        name += " (archived)"
                        nameTextView.setTextColor(Color.GRAY)
                    }

                    nameTextView.text = name

                    var perms = user.permissions().string()
                    // Compares with the signed-in user held by GeneralHelper, so that user's
                    // permission text P is shown as "P (you)".
                    if (user.id == GeneralHelper.user.id)
                        perms += " (you)"

                    view.findViewById<TextView>(R.id.item_details_text_view)
                        .text = perms

                    view.findViewById<ImageView>(R.id.item_icon).apply {
                        ImageViewCompat.setImageTintList(
                            this,
                            ColorStateList.valueOf(ContextCompat.getColor(context, user.colour()))
                        )
                        setImageResource(user.icon())
                    }

                    view.findViewById<ImageView>(R.id.item_ticked_image_view)
                        .visibility = if (user.id == selectedUserId) View.VISIBLE else View.GONE
                }

                return(view)
            }
        }

        builder.setAdapter(adapter) { _, which ->
            mListener?.let { listener ->
                adapter!!.getItem(which)?.let {
                    listener.onUserSelected(it)
                }
            }
        }.setNegativeButton("Cancel") { _, _ -> }

        return(builder.create())
    }

    interface OnFragmentInteractionListener {
        fun onUserSelected(user: FsUser)
    }

    override fun onStart() {
        super.onStart()

        adapter!!.apply {
            // Emptied first so each start rebuilds the list from the database instead of adding to
            // rows from an earlier start.
            clear()

            val ref = db.child("subscribers/${GeneralHelper.subscription.id}/users")

            val childListener = object: ChildEventListener {
                // Fires once for each user already stored, in the query's lastName order, and then
                // for each user added later, appending each one to the end of the list.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val user = FsUser(dataSnapshot.key!!, dataSnapshot)
                    // Names the fragment's adapter explicitly because a bare this inside this
                    // listener object means the listener.
                    this@SelectSingleUserFragment.adapter!!.apply {
                        add(user)
                        notifyDataSetChanged()
                    }
                }

                // Edits, moves and removals are ignored, so rows keep their first-read values
                // until the next onStart.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

                override fun onCancelled(databaseError: DatabaseError) {}
            }

            // This ordering decides the order in which onChildAdded delivers users, and so the row
            // order.
            ref.orderByChild("lastName")
                .addChildEventListener(childListener)

            appendChildFirebaseObserver(ref, childListener)
        }
    }
}
