/*
 * Binds IrrigationStorage entries into three-line rows whose detail text depends on two modes: a
 * finalisation view showing only the total, and a normal view whose content follows the water
 * metering type. Heights and totals use -1 as "not set", which chooses between reading text and
 * placeholder messages. The setters only store state and never notify, so rows change only after
 * the owner triggers a rebind. Row taps go to whichever of two listener interfaces mListener
 * implements, passing the row position.
 */
package com.milenia.farmsimple.paddockActivities.irrigation

import android.annotation.SuppressLint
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
import com.milenia.farmsimple.models.activities.IrrigationStorage
import com.milenia.farmsimple.models.inventory.WaterMeteringType
import com.milenia.farmsimple.utils.GeneralHelper

import java.util.ArrayList

/**
 * mListener is typed Any? so that either listener interface can be passed; an object implementing
 * neither gets no click handling.
 */
class WaterStorageRecyclerViewAdapter(private val mListener: Any?) :
    RecyclerView.Adapter<WaterStorageRecyclerViewAdapter.ViewHolder>() {

    /**
     * Holds the caller's list by reference, so changes the caller makes to it, and clearStorages,
     * affect both sides.
     */
    private var storages = ArrayList<IrrigationStorage>()
    private var showingFinalisation = false
    /**
     * Unmetered by default, which takes the total-only branch when rows are bound.
     */
    private var waterMeteringType = WaterMeteringType.Unmetered
    /**
     * Defaults to editable, which shows the disclosure and attaches click handling.
     */
    private var canEdit = true

    fun setStorages(storages: ArrayList<IrrigationStorage>) {
        this.storages = storages
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearStorages() {
        // Empties the same list object that was passed to setStorages, not a copy, and no notify
        // call follows.
        storages.clear()
    }

    fun setWaterMeteringType(waterMeteringType: WaterMeteringType) {
        this.waterMeteringType = waterMeteringType
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun showingFinalisation(show: Boolean) {
        showingFinalisation = show
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_large_icon_threeline_disclosure, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val storage = storages[position]
        holder.mItem = storage
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(ContextCompat.getColor(holder.icon.context, R.color.water_colour)))
        holder.icon.setImageResource(R.drawable.ic_water_storage)
        holder.name.text = if (storage.name.isNotEmpty()) storage.name else "Unknown"
        holder.name.setTextColor(Color.DKGRAY)

        // Finalisation mode takes precedence over the metering type.
        if (!showingFinalisation) {
            if (waterMeteringType == WaterMeteringType.StorageHeightChange) {
                // A startHeight of -1.0 means no start reading: the first detail line then
                // explains the missing heights, and the second shows the total when it is above
                // -1.
                if (storage.startHeight == -1.0) {
                    if (storage.totalUsage > -1) {
                        val usage = "Total: ${GeneralHelper.doubleToString(storage.totalUsage)} ${storage.totalUsageUnits().shortString()}"
                        holder.detailsLine1.text = "No height readings"
                        holder.detailsLine2.text = usage
                    } else {
                        holder.detailsLine1.text = "Awaiting height readings"
                        holder.detailsLine2.text = "Total not set"
                    }
                } else {
                    // startHeight 2.5 with finishHeight -1.0 yields only the Start part; once
                    // finishHeight holds a reading, a ", Finish: …" part in the same height units
                    // is appended.
                    val height = "Start: ${GeneralHelper.doubleToString(storage.startHeight)}${storage.heightUnits().string()}".plus(
                        if (storage.finishHeight == -1.0) "" else
                            ", Finish: ${GeneralHelper.doubleToString(storage.finishHeight)}${storage.heightUnits().string()}"
                    )

                    holder.detailsLine1.text = height
                    if (storage.totalUsage > -1) {
                        val usage = "Total: ${GeneralHelper.doubleToString(storage.totalUsage)} ${storage.totalUsageUnits().shortString()}"
                        holder.detailsLine2.text = usage
                    } else {
                        holder.detailsLine2.text = "Total not set"
                    }
                }
            } else {
                // For metering types other than height change, only the total is shown and the
                // second detail line is hidden.
                if (storage.totalUsage > -1) {
                    val usage = "Total: ${GeneralHelper.doubleToString(storage.totalUsage)} ${storage.totalUsageUnits().shortString()}"
                    holder.detailsLine1.text = usage
                    holder.detailsLine2.visibility = View.GONE
                } else {
                    holder.detailsLine1.text = "Awaiting usage"
                    holder.detailsLine2.visibility = View.GONE
                }
            }
        } else {
            // In finalisation the total appears without the "Total:" prefix, and its line is
            // hidden when no total is set; the second line is hidden in both cases.
            if (storage.totalUsage > -1) {
                holder.detailsLine1.text = "${GeneralHelper.doubleToString(storage.totalUsage)} ${storage.totalUsageUnits().shortString()}"
                holder.detailsLine1.visibility = View.VISIBLE
            } else {
                holder.detailsLine1.visibility = View.GONE
            }
            holder.detailsLine2.visibility = View.GONE
        }

        if (canEdit) {
            holder.selectItemDisclosure.visibility = View.VISIBLE
            // position is captured when the row is bound and passed to the listener unchanged.
            if (mListener is IrrigationDetailFragment.OnWaterStorageListInteractionListener) {
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(
                        position
                    )
                }
            } else if (mListener is IrrigationFinalisationDialogFragment.OnWaterStorageListInteractionListener) {
                holder.mView.setOnClickListener {
                    mListener.onListInteractionListener(
                        position
                    )
                }
            }
        } else {
            // Without edit rights the disclosure is hidden, and a recycled row's listener is removed.
            holder.selectItemDisclosure.visibility = View.GONE
            holder.mView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return storages.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Storage bound to this row, reassigned on each bind.
         */
        var mItem: IrrigationStorage? = null
        var icon: ImageView = mView.findViewById(R.id.item_icon)
        val name: TextView = mView.findViewById(R.id.item_name_text_view)
        val detailsLine1: TextView = mView.findViewById(R.id.item_details_text_view)
        val detailsLine2: TextView = mView.findViewById(R.id.item_details_second_text_view)
        var selectItemDisclosure : TextView = mView.findViewById(R.id.item_select_item)
    }

}
