/*
 * Shows an AlertDialog that lists the subscriber's induction templates from Firebase and ticks the
 * one whose id matches selectedTemplateId. onCreateDialog builds the dialog around an empty
 * adapter, and onStart fills it by attaching a ChildEventListener, so the adapter must exist
 * before onStart runs. Each added child becomes an InductionTemplate, and the list is re-sorted by
 * name without regard to case. Tapping a row hands that template to the optional listener, and the
 * dialog then closes.
 */
package com.milenia.farmsimple.personnel.inductions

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
import com.milenia.farmsimple.models.assets.InductionTemplate
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class SelectInductionTemplateDialogFragment(private val mListener: OnFragmentInteractionListener? = null) : BaseDialogFragment() {

    /**
     * Created in onCreateDialog and filled in onStart; the !! uses below depend on that order.
     */
    private var adapter: ArrayAdapter<InductionTemplate>? = null
    /**
     * The caller sets this before showing the dialog; only the row with this id shows the tick.
     */
    var selectedTemplateId = ""

    interface OnFragmentInteractionListener {
        fun onTemplateSelected(template: InductionTemplate)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Induction Template")
        // The layout given here is never used for rows, because getView inflates its own layout.
        adapter = object : ArrayAdapter<InductionTemplate>(requireContext(), android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses a recycled row when one is given, so every view must be set on each call
                // and none left from an earlier item.
                val rowView = convertView ?: layoutInflater.inflate(R.layout.item_icon_oneline_tick, parent, false)

                val item = getItem(position) as InductionTemplate
                val iconImageView = rowView.findViewById<ImageView>(R.id.item_icon)
                val nameTextView = rowView.findViewById<TextView>(R.id.item_name_text_view)
                val tickedImageView = rowView.findViewById<ImageView>(R.id.item_ticked_image_view)

                ImageViewCompat.setImageTintList(
                    iconImageView,
                    ColorStateList.valueOf(ContextCompat.getColor(iconImageView.context, R.color.induction_colour))
                )
                iconImageView.setImageResource(item.icon())
                nameTextView.text = item.name
                tickedImageView.visibility = if (item.id != selectedTemplateId) View.GONE else View.VISIBLE
                return rowView
            }
        }

        // The index is the row's position in the list as currently sorted. If there is no
        // listener, the tap only closes the dialog.
        builder.setAdapter(adapter) { _, which ->
            if (mListener != null) {
                val item = adapter!!.getItem(which)
                if (item != null) {
                    mListener.onTemplateSelected(item)
                }
            }
        }.setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Firebase calls onChildAdded for every existing child each time a listener is attached,
        // so without this clear a restart would show each template twice.
        adapter!!.clear()

        val orderRef = db.child("subscribers/" + GeneralHelper.subscription.id + "/inductionTemplates")
        val orderListener: ChildEventListener = (object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                val key = dataSnapshot.key!!
                val template = InductionTemplate(key, dataSnapshot)
                adapter!!.add(template)
                // Sorts the whole list again after each add: adding "beta" and then "Alpha" gives
                // Alpha, beta, because both names are compared in lower case.
                adapter!!.sort { o1, o2 -> o1.name.lowercase().compareTo(o2.name.lowercase()) }
                adapter!!.notifyDataSetChanged()
            }

            // Edits, removals and errors are ignored, so the list only changes through additions
            // until the dialog starts again.
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        orderRef.addChildEventListener(orderListener)
        // Hands the reference and listener to the base class helper.
        appendChildFirebaseObserver(orderRef, orderListener)
    }
}
