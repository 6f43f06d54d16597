/*
 * Shows a pick list of the subscriber's work types, read from the Realtime Database in name order,
 * followed by a "None" row that stands for a null item. onCreateDialog builds the adapter and
 * onStart fills it. A child listener adds each work type, and a value listener on the same path
 * marks the first full load done. After that load the null row is kept last. Tapping a row passes
 * its work type, or null for "None", to the listener, and selectedWorkTypeId decides which row
 * shows a tick.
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
import com.milenia.farmsimple.models.assets.WorkType
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class WorkTypeDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {
    private var adapter : ArrayAdapter<WorkType>? = null
    /**
     * Id of the work type whose row shows the tick; an empty value puts the tick on the "None" row
     * instead.
     */
    var selectedWorkTypeId = ""
    /**
     * Stays true until the first value event arrives; until then checkInitialLoadComplete adds no
     * "None" row.
     */
    private var initialLoad = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Work Types")
        adapter = object: ArrayAdapter<WorkType>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Rows use this icon-and-two-lines layout rather than the constructor's resource.
                // A reused row is reset in both branches so it does not keep another item's icon,
                // details text or tick.
                val row = convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)
                val workType = getItem(position)

                if (workType != null) {
                    val imageView = row.findViewById<ImageView>(R.id.item_icon)
                    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.context, R.color.work_type_colour)))
                    imageView.setImageResource(R.drawable.ic_work_type)

                    row.findViewById<TextView>(R.id.item_name_text_view).text = workType.name
                    val detailsTextView = row.findViewById<TextView>(R.id.item_details_text_view)
                    if (workType.code.isNotEmpty()) {
                        detailsTextView.visibility = View.VISIBLE
                        detailsTextView.text = workType.code
                    } else detailsTextView.visibility = View.GONE

                    row.findViewById<ImageView>(R.id.item_ticked_image_view).visibility = if (workType.id == selectedWorkTypeId) View.VISIBLE else View.GONE
                } else {
                    val textView = row.findViewById<TextView>(R.id.item_name_text_view)
                    textView.text = getString(R.string.none)
                    textView.setTextColor(Color.BLACK)
                    row.findViewById<TextView>(R.id.item_details_text_view).visibility = View.GONE

                    val imageView = row.findViewById<ImageView>(R.id.item_icon)
                    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.context, R.color.swipe_delete)))
                    imageView.setImageResource(R.drawable.ic_delete_bin)
                    row.findViewById<ImageView>(R.id.item_ticked_image_view).visibility = if (selectedWorkTypeId.isEmpty()) View.VISIBLE else View.GONE
                }

                return row
            }
        }

        builder.setAdapter(adapter) { _, i ->
            if (mListener != null) {
                // The item here may be null, so picking the "None" row reports null to the
                // listener.
                val workType = adapter!!.getItem(i)
                mListener.onWorkTypeSelected(workType)
            }
        }

        builder.setNegativeButton("Cancel") { _, _ ->  }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Clearing first stops items from piling up when onStart runs again and the newly attached
        // child listener delivers every existing child once more. The adapter is already set
        // because onCreateDialog runs before onStart.
        adapter!!.clear()

        // Set up an observer for the subscriber's work type collection
        val workTypesDb = db.child("subscribers/${GeneralHelper.subscription.id}/workTypes")

        // Generate database listener
        val childListener = object : ChildEventListener {
            // onChildAdded is called when new data has been added and at the start the 'observe' is called
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousName: String?) {
                val workType = WorkType(dataSnapshot.key!!, dataSnapshot)
                // Children arrive in name order from the ordered query. After the initial load, a
                // newly added work type lands after the "None" row until the check below moves
                // null back to the end.
                adapter!!.add(workType)

                checkInitialLoadComplete()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousName: String?) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }

        val workTypesOrdered = workTypesDb.orderByChild("name")
        workTypesOrdered.addChildEventListener(childListener)
        appendChildFirebaseObserver(workTypesDb, childListener)

        val valueListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only from this point does each check, this one and those from later child
                // additions, place the "None" row.
                initialLoad = false
                checkInitialLoadComplete()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        workTypesDb.addValueEventListener(valueListener)
        appendValueFirebaseObserver(workTypesDb, valueListener)
    }

    fun checkInitialLoadComplete() {
        if (!initialLoad) {
            // Removing and then re-adding null leaves at most one "None" row and puts it last. For
            // example, [A, B, null] plus a new C becomes [A, B, null, C], then [A, B, C], then [A,
            // B, C, null].
            adapter!!.remove(null)
            adapter!!.add(null)
            adapter!!.notifyDataSetChanged()
        }
    }

    interface OnFragmentInteractionListener {
        fun onWorkTypeSelected(workType: WorkType?)
    }
}
