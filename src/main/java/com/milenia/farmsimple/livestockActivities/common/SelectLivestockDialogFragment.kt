/*
 * Shows an alert dialog listing the livestock stored under the current subscription in Firebase,
 * and reports the tapped row to an optional listener. onCreateDialog builds the dialog and its
 * adapter. It must run before onStart, which clears that adapter and attaches a child-added
 * listener that fills it. Each row shows an icon, the name, the type when it has one, and a tick
 * when its id equals selectedLivestockId. If livestockList is given, only livestock whose ids
 * appear in it are listed.
 */
package com.milenia.farmsimple.livestockActivities.common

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
import com.milenia.farmsimple.models.assets.Livestock
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import java.util.Locale

/**
 * With a null mListener, tapping a row only closes the dialog. With a null livestockList, every
 * livestock child is shown rather than a filtered subset.
 */
class SelectLivestockDialogFragment(private val mListener: OnFragmentInteractionListener? = null, private val livestockList: ArrayList<String>? = null) : BaseDialogFragment() {
    
    /**
     *  Interface for the container activity to be notified when a Livestock is selected.
     */
    interface OnFragmentInteractionListener {
        fun onLivestockSelected(selected: Livestock)
    }
    
    private lateinit var adapter: ArrayAdapter<Livestock>
    /**
     * getView reads this each time a row is drawn, so setting it before the dialog appears decides
     * which row carries the tick.
     */
    var selectedLivestockId: String = ""
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Livestock")
        
        adapter = object : ArrayAdapter<Livestock>(this.requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Get the view at the position and use the icon
                var view = convertView
                // Rows are recycled, so a passed-in view is reused and the inflated layout is only
                // created when there is none yet.
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)
                }
                
                // The position comes from the list itself and always lies within the adapter's
                // items, so getItem is expected to return a value here.
                val livestock = getItem(position)!!
                
                // Update the universal views in the cell
                val itemImageView: ImageView = view.findViewById(R.id.item_icon)
                ImageViewCompat.setImageTintList(itemImageView,
                    ColorStateList.valueOf(ContextCompat.getColor(itemImageView.context, R.color.livestock_colour)))
                itemImageView.setImageResource(livestock.typeIcon().icon())
                view.findViewById<TextView>(R.id.item_name_text_view).text = livestock.name
                val detailsTextView = view.findViewById<TextView>(R.id.item_details_text_view)
                // Both branches set the visibility because a recycled view keeps whatever state
                // its previous livestock left behind.
                if (livestock.type.isNotEmpty()) {
                    detailsTextView.visibility = View.VISIBLE
                    detailsTextView.text = livestock.type
                } else {
                    detailsTextView.visibility = View.GONE
                }
                
                // Show the tick if this livestock is the selected one
                view.findViewById<ImageView>(R.id.item_ticked_image_view).visibility = if (livestock.id == selectedLivestockId) View.VISIBLE else View.GONE
                
                return view
            }
        }
        // The second lambda argument is the clicked row position, not a record id, which is why it
        // indexes the adapter directly.
        builder.setAdapter(adapter) { _, id ->
            if (mListener != null) {
                val livestock = adapter.getItem(id)
                livestock?.let { mListener.onLivestockSelected(it) }
            }
        }
        
        // Setup the cancel button
        builder.setNegativeButton("Cancel") { dialog, id -> }
        // Create the AlertDialog object and return it
        return builder.create()
    }
    
    /**
     * Clearing first matters because a newly attached ChildEventListener replays every existing
     * child, so a second onStart would otherwise list each livestock twice.
     */
    override fun onStart() {
        super.onStart()
        
        // Load any livestock
        adapter.clear()
        val firebaseDBRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/livestock")
        val livestockChildAddedListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // Children delivered under the livestock node always carry a key, which becomes
                // the Livestock id used for filtering and for the tick.
                val livestock = Livestock(dataSnapshot.key!!, dataSnapshot)
                if (livestockList == null || livestockList.contains(livestock.id)) {
                    adapter.add(livestock)
                    // Alphabetise
                    adapter.sort { o1, o2 -> o1.name.lowercase(Locale.ROOT).compareTo(o2.name.lowercase(Locale.ROOT)) }
                    // Sorting after each add keeps the list alphabetical whatever order Firebase
                    // delivers children in. For example, adding "apple" then "Bull" then "cow"
                    // compares the lowercased names and gives apple, Bull, cow.
                    adapter.notifyDataSetChanged()
                }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        firebaseDBRef.addChildEventListener(livestockChildAddedListener)
        // The same reference and listener are handed to the base class observer list, alongside
        // the attach call above.
        appendChildFirebaseObserver(firebaseDBRef, livestockChildAddedListener)
    }
}
