/*
 * Shows a list of ActivityFileStorage entries as rows with a fixed PDF icon, the file name, and a
 * progress bar that appears on at most one row at a time. The owning screen fills the list through
 * the add, set, clear and remove methods, then calls the RecyclerView notify methods itself, since
 * none of those methods do. setProgress records which row is tracked and its value, and
 * onBindViewHolder reads that shared state to show or hide each row's bar. Clicks go to mListener,
 * which is checked against a set of screen-specific listener interfaces at bind time.
 */
package com.milenia.farmsimple.general

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.chemicals.ChemicalDetailActivity
import com.milenia.farmsimple.assets.equipment.EquipmentDetailActivity
import com.milenia.farmsimple.assets.fertilisers.FertiliserDetailActivity
import com.milenia.farmsimple.assets.other.WaterLicenceDetailActivity
import com.milenia.farmsimple.inventory.grain.ContractDetailFragment
import com.milenia.farmsimple.jobs.jobs.JobDetailFragment
import com.milenia.farmsimple.jobs.purchaseOrders.PurchaseDetailFragment
import com.milenia.farmsimple.livestockActivities.vet.VetDetailFragment
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailFragment
import com.milenia.farmsimple.personnel.inductions.InductionDetailFragment
import com.milenia.farmsimple.personnel.qualifications.QualificationsDetailFragment
import com.milenia.farmsimple.personnel.toolboxMeetings.ToolboxMeetingsDetailFragment
import com.milenia.farmsimple.utils.ActivityFileStorage

import java.util.ArrayList

/**
 * [RecyclerView.Adapter] listing attached files, with an optional progress bar per item.
 */
class FilesRecyclerViewAdapter(
        private val mListener: Any)
    : RecyclerView.Adapter<FilesRecyclerViewAdapter.ViewHolder>() {

    /**
     * Backing list; after setFileItems it is the caller's own list object, so later changes the
     * caller makes to that list show up here too.
     */
    private var fileItems = ArrayList<ActivityFileStorage>()
    /**
     * Row whose progress bar is visible, or -1 for none; progress holds the value shown on that
     * one row only.
     */
    private var selectedPosition = -1
    private var progress = -1

    fun addFileItem(item: ActivityFileStorage) {
        fileItems.add(item)
    }

    fun setFileItems(items: ArrayList<ActivityFileStorage>) {
        fileItems = items
    }

    fun clearFileItems() {
        fileItems.clear()
    }

    /**
     * Uses the equals of ActivityFileStorage, while getFileIndex compares only fileName.
     */
    fun removeFile(file: ActivityFileStorage){
        fileItems.remove(file)
    }

    fun getFileItem(position: Int): ActivityFileStorage? {
        // Returns null rather than throwing for a position at or past the end, so onBindViewHolder
        // can skip filling such a row.
        return if(position < fileItems.size) fileItems[position] else null
    }

    fun getFileIndex(file: ActivityFileStorage): Int {
        // Matches on fileName alone and returns the first hit, so with two entries of the same
        // name the second is never returned; -1 means no match.
        fileItems.forEachIndexed { index, activityFileStorage ->
            if (activityFileStorage.fileName == file.fileName) return index
        }
        return -1
    }

    /**
     * A value of -1 clears the tracked row. Any other value moves tracking to position. Only
     * position, and any different row tracked before it, is redrawn.
     */
    fun setProgress(value: Int, position: Int) {
        // When clearing, only position is redrawn, so callers pass the row that was tracked or its
        // bar stays visible until that row is rebound.
        if (value == -1) {
            this.selectedPosition = -1
            this.progress = -1
            notifyItemChanged(position)
        } else {
            val previous = this.selectedPosition
            this.selectedPosition = position
            this.progress = value
            // Example: with row 2 tracked, setProgress(40, 5) redraws row 2 to hide its bar and
            // row 5 to show 40.
            if (previous != -1 && previous != position) notifyItemChanged(previous)
            notifyItemChanged(position)
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icon_oneline_progress, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fileItem = getFileItem(position)
        // Tint and icon are reset on every bind because ViewHolders are recycled and may carry
        // state from another row.
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(Color.BLACK))
        holder.icon.setImageResource(R.drawable.ic_pdf_outlined)

        // Device agnostic conversion from dp to px that the view uses
        val dimensionInDp = 25
        val scale = holder.icon.context.resources.displayMetrics.density
        // Truncates toward zero: at density 2.625 the icon becomes 65 px, and at density 2.0 it
        // becomes 50 px.
        val dimensionInPx = (dimensionInDp * scale).toInt()
        holder.icon.layoutParams.height = dimensionInPx
        holder.icon.layoutParams.width = dimensionInPx

        // Both branches set visibility so that a recycled holder which showed the bar for the
        // tracked row hides it when reused for another row.
        if (selectedPosition != position) {
            holder.progress.visibility = View.GONE
        } else {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = progress
        }

        // Title, mItem and the click listener are set only when the position holds an item.
        if (fileItem != null) {
            holder.mItem = fileItem
            holder.title.text = fileItem.fileName
            // mListener is a private val, so each branch smart-casts it to that interface; if it
            // implements several, the first matching type wins, and if it implements none, no
            // click listener is set in this bind.
            when (mListener) {
                is EquipmentDetailActivity.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is ChemicalDetailActivity.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is FertiliserDetailActivity.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is JobDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is SprayLogDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is PlantingDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is SpreadingDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is HarvestDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is MaintenanceDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is IrrigationDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is VetDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is PurchaseDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is ContractDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is WaterLicenceDetailActivity.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is InductionDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is QualificationsDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
                is ToolboxMeetingsDetailFragment.OnFilesListInteractionListener -> {
                    holder.mView.setOnClickListener {
                        this.mListener.onListInteractionListener(fileItem)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return fileItems.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var icon: ImageView = mView.findViewById(R.id.item_icon)
        val title: TextView = mView.findViewById(R.id.item_name_text_view)
        val progress: ProgressBar = mView.findViewById(R.id.item_progress_bar)
        /**
         * Holds the file last bound to this row by onBindViewHolder.
         */
        var mItem: ActivityFileStorage? = null
    }
}
