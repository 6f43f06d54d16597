/*
 * Shows a pick-one dialog of shift paddocks, each row with a paddock icon, the paddock's name, its
 * farm name and a tick on the row whose id matches selectedPaddockId. The caller supplies the list
 * with setPaddockList, before or after the dialog is built, and onStart copies the held list into
 * the adapter. Tapping a row passes that paddock to the listener given in the constructor.
 */
package com.milenia.farmsimple.paddockActivities.common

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
import com.milenia.farmsimple.models.activities.ShiftPaddock
import com.milenia.farmsimple.utils.GeneralHelper

class SelectShiftPaddockFragment(private val mListener: OnFragmentInteractionListener? = null):
    BaseDialogFragment() {

    private var adapter: ArrayAdapter<ShiftPaddock>? = null
    /**
     * Kept apart from the adapter because setPaddockList can run before onCreateDialog has built
     * it; onStart then fills the adapter from here.
     */
    private val padList = ArrayList<ShiftPaddock>()

    /**
     * Compared with each row's id while drawing, so set it before the dialog shows; a value
     * matching no paddock ticks no row.
     */
    var selectedPaddockId: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(GeneralHelper.general.paddockNomenclature().string())
        adapter = object : ArrayAdapter<ShiftPaddock>(requireContext(),
            android.R.layout.select_dialog_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused, and every field below is rewritten, tick visibility
                // included, so no stale state carries over.
                val view = convertView
                    ?: layoutInflater.inflate(R.layout.item_icon_twoline_tick, parent, false)

                view.findViewById<ImageView>(R.id.item_icon).apply {
                    ImageViewCompat.setImageTintList(
                        this,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.paddock_colour))
                    )
                    setImageResource(R.drawable.ic_paddocks)
                }

                (getItem(position) as ShiftPaddock).let { paddock ->
                    view.findViewById<TextView>(R.id.item_name_text_view)
                        .text = paddock.name
                    view.findViewById<TextView>(R.id.item_details_text_view)
                        .text = paddock.farmName
                    view.findViewById<ImageView>(R.id.item_ticked_image_view)
                        .visibility = if (paddock.id == selectedPaddockId) View.VISIBLE else View.GONE
                }

                return (view)
            }
        }

        builder.setAdapter(adapter) { _, which ->
            mListener?.let { listener ->
                adapter!!.getItem(which)?.let {
                    listener.onShiftPaddockSelected(it)
                }
            }
        }.setNegativeButton("Cancel") { _, _ -> }

        return(builder.create())
    }

    interface OnFragmentInteractionListener {
        fun onShiftPaddockSelected(pad: ShiftPaddock)
    }

    override fun onStart() {
        super.onStart()

        resetAdapter()
    }

    private fun resetAdapter() {
        // Only reached once onCreateDialog has set the adapter, either from onStart or behind the
        // null check in setPaddockList.
        adapter!!.apply {
            clear()
            for (padd in padList)
                add(padd)

            notifyDataSetChanged()
        }
    }

    fun setPaddockList(paddockList: ArrayList<ShiftPaddock>) {
        // Copies the entries instead of keeping the caller's list, so later changes to that list
        // show only if this is called again.
        padList.clear()
        for (p in paddockList)
            padList.add(p)

        if (adapter != null) {
            resetAdapter()
        }
    }
}
