package com.milenia.farmsimple.general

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
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Simple dialog fragment for selection of a chemical depot
 *
 * Hosts pass an OnFragmentInteractionListener to receive the selection
 */
class ChemicalDepotDialogFragment(private var mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Id of the currently chosen depot; an empty string puts the tick on the "None" row instead.
     */
    var chemicalDepotId = ""

    /**
     * Adapter for the chemical depot list view
     */
    private lateinit var adapter: ArrayAdapter<ChemicalDepot?>

    /**
     * Stays true until the value listener's first onDataChange, so depots added before then do not
     * add the "None" row.
     */
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is not saved, so a copy re-created after rotation or process restore
        // closes itself rather than show depots it cannot hand back.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class to construct the AlertDialog
        val builder = AlertDialog.Builder(activity)

        // Set the dialogs title
        builder.setTitle("Chemical Depot")

        // Define the adapter to link data to the dialog (list view)
        adapter = object : ArrayAdapter<ChemicalDepot?>(requireContext(), android.R.layout.select_dialog_item) {
            // Non-null items are depots; a null item is drawn as the "None" row with a delete-bin
            // icon.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView

                if (view == null) {
                    val inflater = layoutInflater
                    view = inflater.inflate(R.layout.item_icon_oneline_tick, parent, false)
                }

                val item = getItem(position)
                if (item != null) {
                    val itemTextView = view!!.findViewById<TextView>(R.id.item_name_text_view)
                    itemTextView.text = item.name
                    itemTextView.setTextColor(Color.BLACK)

                    val itemIcon = view.findViewById<ImageView>(R.id.item_icon)
                    ImageViewCompat.setImageTintList(itemIcon, ColorStateList.valueOf(ContextCompat.getColor(itemIcon.context, R.color.chemical_depot_colour)))
                    itemIcon.setImageResource(R.drawable.ic_chemical_depot)

                    val itemImageView = view.findViewById<ImageView>(R.id.item_ticked_image_view)
                    // Ticks only the depot whose id equals chemicalDepotId.
                    itemImageView.visibility = if (item.id == chemicalDepotId) View.VISIBLE else View.GONE
                } else {
                    // A null item is the "None" option
                    val itemTextView = view!!.findViewById<TextView>(R.id.item_name_text_view)
                    itemTextView.text = getString(R.string.none)
                    itemTextView.setTextColor(Color.BLACK)

                    val itemIcon = view.findViewById<ImageView>(R.id.item_icon)
                    ImageViewCompat.setImageTintList(itemIcon, ColorStateList.valueOf(ContextCompat.getColor(itemIcon.context, R.color.swipe_delete)))
                    itemIcon.setImageResource(R.drawable.ic_delete_bin)

                    val itemImageView = view.findViewById<ImageView>(R.id.item_ticked_image_view)
                    itemImageView.visibility = if (chemicalDepotId.isEmpty()) View.VISIBLE else View.GONE
                }

                return view
            }
        }

        // Set up the list view
        builder.setAdapter(adapter) { _, which ->
            // Pass the whole ChemicalDepot object back to the listener rather than just the name
            val item = adapter.getItem(which)
            // item is null when the "None" row is chosen, and the listener receives that null.
            mListener?.onChemicalDepotSelected(item)
        }

        // Set up the negative button
        builder.setNegativeButton("Cancel") { _, _ ->
            // Nothing to do
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // Clear the old list view data
        adapter.clear()

        // Listen for all the subscriber's chemical depots
        val ref = db.child("subscribers/${GeneralHelper.subscription.id}/chemicalDepots")
        val childEventListener = object : ChildEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val item = ChemicalDepot(dataSnapshot.key!!, dataSnapshot)
                adapter.add(item)
                // This adds the "None" row only after initialLoad has been cleared.
                checkInitialLoadComplete()
            }
        }
        // Ordering by the "name" child makes depots arrive sorted by name, so the list shows them
        // in that order.
        ref.orderByChild("name").addChildEventListener(childEventListener)
        appendChildFirebaseObserver(ref, childEventListener)

        val valueEventListener = object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Marks the initial load as done, and the call below then appends the "None" row.
                initialLoad = false
                checkInitialLoadComplete()
            }
        }
        ref.addValueEventListener(valueEventListener)
        appendValueFirebaseObserver(ref, valueEventListener)
    }

    /**
     * Appends the null "None" entry and refreshes the list, but only when initialLoad is false.
     */
    fun checkInitialLoadComplete() {
        if (!initialLoad) {
            adapter.remove(null)
            adapter.add(null)
            adapter.notifyDataSetChanged()
        }
    }

    interface OnFragmentInteractionListener {
        /**
         * A null depot means the user chose "None".
         */
        fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?)
    }
}
