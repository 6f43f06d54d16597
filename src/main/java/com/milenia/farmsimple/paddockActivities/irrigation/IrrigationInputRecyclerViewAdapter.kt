/*
 * Adapter for a RecyclerView of irrigation inputs: each row shows a tinted category icon, the
 * input's name, its rate, and either an estimated or an actual total. Callers supply the list,
 * total size and edit flag through setters, none of which notifies the adapter, so the caller must
 * refresh it afterwards. When editing is allowed and the listener implements the fragment's
 * interface, tapping a row reports its position.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.activities.IrrigationInput
import com.milenia.farmsimple.utils.GeneralHelper

class IrrigationInputRecyclerViewAdapter(
    private val mListener: Any?
) : RecyclerView.Adapter<IrrigationInputRecyclerViewAdapter.ViewHolder>() {

    /**
     * Used only for estimated totals passed to computeAmount, and stays 0.0 until setTotalSize is
     * called.
     */
    private var totalSize : Double = 0.0
    private var inputs: ArrayList<IrrigationInput> = ArrayList()
    private var canEdit: Boolean = true

    /**
     * Keeps a reference to the caller's list rather than a copy, so clearInputs also empties the
     * caller's list.
     */
    fun setInputs(inputs: ArrayList<IrrigationInput>) {
        this.inputs = inputs
    }

    fun clearInputs() {
        inputs.clear()
    }

    fun setTotalSize(totalSize: Double) {
        this.totalSize = totalSize
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_icon_twoline_disclosure, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val input = inputs[position]
        holder.mItem = input

        /// Left side image view
        ImageViewCompat.setImageTintList(
            holder.icon,
            ColorStateList.valueOf(
                ContextCompat.getColor(holder.icon.context, input.category().color())
            )
        )
        holder.icon.setImageResource(input.category().icon())

        ///  Middle text
        holder.name.text = input.name
        holder.name.setTextColor(Color.DKGRAY)
        var subText = GeneralHelper.Factory.doubleToString(input.rate) + " " + input.rateUnits().string()
        // An actualAmount of exactly -1.0 means no actual amount is recorded; that row shows the
        // amount computed from totalSize, while any other value, such as 12.5, is shown with its
        // short units.
        subText += if (input.actualAmount == -1.0) {
            ", Est. Total: " + input.computeAmount(totalSize)
        } else {
            ", Act. Total: " + GeneralHelper.Factory.doubleToString(input.actualAmount) + " " + input.actualAmountUnits().short()
        }
        holder.details.text = subText

        /// Right side disclosure arrow

        if (canEdit) {
            if ( mListener is IrrigationDetailFragment.OnInputListInteractionListener ) {
                holder.mView.setOnClickListener {
                    // The position is captured when the row is bound, not looked up at click time.
                    mListener.onListInteractionListener(position)
                }
            }
            holder.selectItemDisclosure.visibility = View.VISIBLE
        } else {
            // Rows are recycled, so a holder first bound while editable would otherwise keep its
            // click handler.
            holder.mView.setOnClickListener(null)
            holder.mView.isClickable = false
            holder.selectItemDisclosure.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return inputs.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val icon: ImageView = mView.findViewById(R.id.item_icon) as ImageView
        val name: TextView = mView.findViewById(R.id.item_title_text_view) as TextView
        val details: TextView = mView.findViewById(R.id.item_subtitle_text_view) as TextView
        var selectItemDisclosure: TextView = mView.findViewById(R.id.item_select_item) as TextView
        var mItem: IrrigationInput? = null
    }
}
