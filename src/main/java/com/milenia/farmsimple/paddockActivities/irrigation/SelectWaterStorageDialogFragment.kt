/*
 * Shows a pick-list dialog of the subscription's water storages, read from the Realtime Database,
 * and reports the tapped one to the listener given in the constructor. onCreateDialog builds the
 * adapter and dialog. onStart then empties the adapter and attaches a child listener under
 * subscribers/<subscription id>/waterStorage. Each storage arrives through onChildAdded, is
 * filtered by excludeList and is kept sorted by name. selectedId and excludeList are read at bind
 * and load time, so they should be set before the dialog starts.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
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
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

import java.util.ArrayList

class SelectWaterStorageDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    private var adapter: ArrayAdapter<WaterStorage>? = null
    /**
     * Id of the storage drawn with a tick; it is compared against each row's id on every getView
     * call.
     */
    var selectedId = ""
    /**
     * Ids of storages to leave out of the list, where null excludes nothing; it is checked only as
     * each child is added.
     */
    var excludeList : ArrayList<String>? = null

    @SuppressLint("InflateParams", "ResourceType")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = AlertDialog.Builder(activity)

        alertDialog.setTitle("Water Storage")

        adapter = object : ArrayAdapter<WaterStorage>(requireContext(), android.R.layout.select_dialog_item) {
            @SuppressLint("SetTextI18n")
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when one is given, otherwise inflates the tick layout;
                // the select_dialog_item layout passed to the superclass is not used by this
                // getView.
                val realConvertView: View = convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)

                getItem(position)!!.let {
                    val icon = realConvertView.findViewById<ImageView>(R.id.item_icon)
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(icon.context, it.colour())))
                    icon.setImageResource(it.icon())
                    realConvertView.findViewById<TextView>(R.id.item_name_text_view).text = it.name
                    realConvertView.findViewById<TextView>(R.id.item_details_text_view).text = "${GeneralHelper.doubleToString(it.currentUsed())} ${it.currentUnits().shortString()}"
                    // The tick shows only on the row whose id equals selectedId, and is hidden
                    // again on recycled rows that no longer match.
                    realConvertView.findViewById<ImageView>(R.id.item_ticked_image_view).visibility = if (it.id != selectedId) View.GONE else View.VISIBLE
                }

                return realConvertView
            }
        }

        // Item taps are ignored when no listener was given; AlertDialog dismisses itself after an
        // item tap either way.
        alertDialog.setAdapter(adapter) { _, position ->
            if (mListener != null) {
                adapter!!.getItem(position)?.let {
                    mListener.onWaterStorageSelected(it)
                }
            }
        }
        .setNegativeButton("Cancel") { _, _ -> }

        return alertDialog.create()
    }

    override fun onStart() {
        super.onStart()

        // onChildAdded fires once for every existing child when the listener is attached, so the
        // adapter is emptied first to keep a restarted dialog from listing each storage twice;
        // adapter is already built because onCreateDialog runs before onStart.
        adapter!!.clear()
        val query = db.child("subscribers/${GeneralHelper.subscription.id}/waterStorage")

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                val aWaterStorage = WaterStorage(dataSnapshot.key!!, dataSnapshot)
                if (excludeList != null && excludeList!!.contains(aWaterStorage.id)) {
                    return
                }
                adapter!!.add(aWaterStorage)
                // Re-sorts after every insert so the list stays ordered by lower-cased name
                // whatever the arrival order; for example, 'beta' then 'Alpha' ends up as Alpha,
                // beta.
                adapter!!.sort { o1, o2 -> o1.name.lowercase().compareTo(o2.name.lowercase()) }
                adapter!!.notifyDataSetChanged()
            }

            // Errors, edits, moves and removals are not reflected, so the list only grows while
            // the dialog is started.
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }
        }

        query.addChildEventListener(childEventListener)
        // Hands the query and its listener to the base class's appendChildFirebaseObserver.
        appendChildFirebaseObserver(query, childEventListener)
    }

    interface OnFragmentInteractionListener {
        fun onWaterStorageSelected(waterStorage: WaterStorage)
    }

}
