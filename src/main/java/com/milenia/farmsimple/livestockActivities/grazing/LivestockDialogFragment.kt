/*
 * Dialog that lists livestock to choose from and ticks the entry whose id matches the current id.
 * newInstance puts that id and the list into the arguments, and onCreate reads them back.
 * onCreateDialog builds an empty adapter, and onStart fills it, so the adapter exists before it is
 * filled. Tapping a row hands that Livestock to the listener only when the listener implements
 * GrazingLivestockDetailFragment.OnLivestockListInteractionListener. Cancel closes the dialog
 * without a choice.
 */
package com.milenia.farmsimple.livestockActivities.grazing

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
import java.util.ArrayList

class LivestockDialogFragment(private val mListener: Any? = null) : BaseDialogFragment() {

    private var currentLivestockId: String? = ""
    private var livestock: ArrayList<Livestock>? = null
    private var adapter: ArrayAdapter<Livestock>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentLivestockId = it.getString(ARG_CURRENT_LIVESTOCK_ID)
            livestock = it.getParcelableArrayList(ARG_LIVESTOCK)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Livestock")

        // context!! requires the fragment to be attached. getView inflates its own row layout, so
        // the resource given here is never used for rows.
        adapter = object : ArrayAdapter<Livestock>(context!!, android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)

                val item: Livestock = getItem(position)!!

                val itemIcon = view.findViewById<ImageView>(R.id.item_icon)

                ImageViewCompat.setImageTintList(itemIcon, ColorStateList.valueOf(ContextCompat.getColor(itemIcon.context, R.color.livestock_colour)))
                itemIcon.setImageResource(item.typeIcon().icon())
                view.findViewById<TextView>(R.id.item_name_text_view).text = item.name
                // Example: type "Angus" and number 12 give "Type: Angus, Number: 12". An empty
                // type with number -1 gives "Type: Not specified". Zero is still shown because the
                // test is >= 0.
                var string = if (item.type.length > 0) "Type: ${item.type}" else "Type: Not specified"
                string = if (item.number >= 0) "${string}, Number: ${item.number}" else string
                view.findViewById<TextView>(R.id.item_details_text_view).text = string
                val tickedImageView = view.findViewById<ImageView>(R.id.item_ticked_image_view)
                // Both branches set visibility because a recycled row keeps the tick state of its
                // previous item.
                if (item.id == currentLivestockId) {
                    tickedImageView.visibility = View.VISIBLE
                } else {
                    tickedImageView.visibility = View.GONE
                }
                return view
            }
        }

        // which is the tapped row's adapter position.
        builder.setAdapter(adapter) { _, which ->
            if (null != mListener) {
                val livestock = adapter!!.getItem(which)
                if (null != livestock) {
                    // Any other listener type is ignored.
                    when (mListener) {
                        is GrazingLivestockDetailFragment.OnLivestockListInteractionListener -> mListener.onListInteractionListener(livestock)
                    }
                }
            }
        }

        builder.setNegativeButton("Cancel") { _, _ -> }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Clearing first keeps the list free of duplicates when onStart runs again. Without a
        // livestock argument the list stays empty.
        if (this.livestock != null) {
            adapter!!.clear()
            livestock!!.forEach { adapter!!.add(it) }
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        private const val ARG_CURRENT_LIVESTOCK_ID = "current_livestock_id"
        private const val ARG_LIVESTOCK = "livestock_param"

        /**
         * Only the id and the list go into the arguments bundle; the listener is passed to the
         * constructor.
         */
        fun newInstance(listener: Any?, currentLivestockId: String, livestock: ArrayList<Livestock>) =
            LivestockDialogFragment(listener).apply {
                arguments = Bundle().apply {
                    putString(ARG_CURRENT_LIVESTOCK_ID, currentLivestockId)
                    putParcelableArrayList(ARG_LIVESTOCK, livestock)
                }
            }
    }
}
