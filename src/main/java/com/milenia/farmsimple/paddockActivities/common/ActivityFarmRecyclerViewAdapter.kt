/*
 * Displays spray-log farms in a RecyclerView in one of two modes. In overview mode there is one
 * row per farm, listing its paddock names. In detail mode there is one row per paddock, with the
 * paddocks of all farms flattened in list order. Callers hand in the spray-log farms and the full
 * farm list through setters, and each row resolves farm and paddock names by matching ids against
 * the full farms. The showDetails flag steers getItemCount, getItemViewType and onBindViewHolder
 * together, and no setter calls a notify method, so the caller must refresh the list after
 * changing data or mode.
 */
package com.milenia.farmsimple.paddockActivities.common

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.livestockActivities.grazing.GrazingDetailFragment
import com.milenia.farmsimple.models.activities.SprayLogFarm
import com.milenia.farmsimple.models.assets.ActivityPaddock
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.Rotation
import com.milenia.farmsimple.paddockActivities.harvest.HarvestDetailFragment
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailFragment
import com.milenia.farmsimple.paddockActivities.maintenance.MaintenanceDetailFragment
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailFragment
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailFragment
import com.milenia.farmsimple.paddockActivities.spreading.SpreadingDetailFragment
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * Both listeners are typed Any? and are tested at bind time against each fragment's listener
 * interface. A null listener, or one that implements none of them, leaves editable rows showing
 * the disclosure but with no click handler attached.
 */
class ActivityFarmRecyclerViewAdapter (private val mFarmListener: Any?, private val mPaddockListener: Any?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Drives the rows: one per entry in overview mode, and one per entry in each entry's paddocks
     * list in detail mode.
     */
    private var sprayLogFarms = ArrayList<SprayLogFarm>()
    /**
     * Used only as a lookup table to resolve ids to full farms and paddocks; it never adds or
     * removes rows.
     */
    private var farms = ArrayList<Farm>()
    private var showDetails = false
    private var canEdit = true

    //region Public Functions

    fun setSprayLogFarms(farms: ArrayList<SprayLogFarm>) {
        // Keeps the caller's list object itself, so a later clearSprayLogFarms also empties the
        // list the caller passed in.
        this.sprayLogFarms = farms
    }

    fun clearSprayLogFarms() {
        // Clears the held list in place rather than swapping in a new one.
        this.sprayLogFarms.clear()
    }

    fun setFarms(farms: ArrayList<Farm>) {
        this.farms = farms
    }

    fun clearFarms() {
        this.farms.clear()
    }

    /**
     * Only flips the flag; the caller must refresh the list, or existing holders keep the old view
     * type.
     */
    fun showOverview() { this.showDetails = false }
    fun showDetails() { this.showDetails = true }

    /**
     * Read at bind time, so the change reaches only rows bound after the next refresh.
     */
    fun setCanEdit(canEdit: Boolean) { this.canEdit = canEdit }

    /**
     * Farm order comes from names resolved against the current farms list, so setFarms should come
     * before this call.
     */
    fun sortSprayLogFarms() {
        if (sprayLogFarms.size > 1)
            sprayLogFarms.sortWith { lhs, rhs -> compareValues(lhs.name(farms), rhs.name(farms)) }

        for (farm in sprayLogFarms) {
            if (farm.paddocks.size > 1)
                // Lowercasing makes paddock order case-insensitive; in detail mode this order is
                // also the row order within each farm.
                farm.paddocks.sortBy { it.name.lowercase() }
        }
    }

    //endregion

    //region Override base functions

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType 0 comes from overview mode in getItemViewType; any other value gets the
        // three-line detail layout.
        if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_twoline_disclosure, parent, false)
            return OverviewViewHolder(view)

        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_threeline_disclosure, parent, false)
            return DetailViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Need to loop through our farms and paddocks
        // If we are showing details, position is representing each paddock
        if (showDetails) {
            // The cast assumes the holder was created under the current mode; binding a holder
            // created before a mode switch without a refresh would throw here.
            val detailViewHolder = holder as DetailViewHolder

            // Need to find the farm and paddock from position
            var farm: SprayLogFarm? = null
            var paddock: ActivityPaddock? = null
            // Counts paddocks across farms until the running index equals position. For example,
            // with farm A holding 2 paddocks and farm B holding 3, position 3 skips A's indices 0
            // and 1 and lands on B's second paddock at index 3.
            var paddockIndex = 0
            for (f in sprayLogFarms) {
                var found = false
                for (p in f.paddocks) {
                    if (paddockIndex == position) {
                        farm = f
                        paddock = p
                        found = true
                        break
                    }

                    paddockIndex++
                }

                // Stops the outer loop as well once the inner loop has matched; otherwise later
                // farms would keep scanning.
                if (found)
                    break
            }

            // Full Farm
            val activityFarm = if (farm != null) getFarm(farm.id, farms) else null

            // Falls to the placeholder branch if the position runs past every paddock or the farm
            // id is absent from farms.
            if (farm != null && paddock != null && activityFarm != null) {
                // Icon
                ImageViewCompat.setImageTintList(detailViewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(detailViewHolder.icon.context, paddock.statusColour())))
                detailViewHolder.icon.setImageResource(paddock.statusIcon())

                // Name
                detailViewHolder.name.text = paddock.fullName()

                // Details
                var details = "Details: " + paddock.cultivarName
                // Rotation and year are appended only when set, so a bare paddock shows just
                // "Details: " plus its cultivar name.
                if (paddock.rotation() != Rotation.None)
                    details += ", " + paddock.rotation().string()
                if (paddock.year > 0)
                    details += ", " + paddock.year
                detailViewHolder.details.text = details

                // Status
                val status = paddock.status().string() + ": " +
                        GeneralHelper.doubleToString(paddock.actualArea) + " " +
                        paddock.actualUnits().short()
                // The status text reads as the status name, a colon, the area formatted by
                // GeneralHelper, and the short unit label.
                detailViewHolder.status.text = status

                // Ticked (completed)
                if (paddock.status().isCompleted())
                    // The tick is set both ways because holders are recycled, and a stale VISIBLE
                    // would otherwise carry over to another row.
                    detailViewHolder.ticked.visibility = View.VISIBLE
                else
                    detailViewHolder.ticked.visibility = View.GONE

                // Disclosure
                if (canEdit) {
                    detailViewHolder.disclosure.visibility = View.VISIBLE
                    // Each interface is a separate type with no shared parent, so every branch
                    // repeats the same call to get a smart cast. The first interface the listener
                    // implements wins.
                    if (mPaddockListener is SprayLogDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    } else if (mPaddockListener is PlantingDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    } else if (mPaddockListener is SpreadingDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    } else if (mPaddockListener is HarvestDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    } else if (mPaddockListener is MaintenanceDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    } else if (mPaddockListener is GrazingDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    } else if (mPaddockListener is IrrigationDetailFragment.OnPaddockListInteractionListener) {
                        detailViewHolder.mView.setOnClickListener {
                            mPaddockListener.onListInteractionListener(
                                paddock
                            )
                        }
                    }
                } else {
                    // Clearing the listener matters because a recycled holder would otherwise keep
                    // the click handler from an earlier binding.
                    detailViewHolder.disclosure.visibility = View.GONE
                    detailViewHolder.mView.setOnClickListener(null)
                }

            } else {
                // Something went wrong, set all fields to unknown
                // Icon
                ImageViewCompat.setImageTintList(detailViewHolder.icon, ColorStateList.valueOf(ContextCompat.getColor(detailViewHolder.icon.context, R.color.status_raised)))
                // Placeholder row with a raised-status tint and filled circle icon, using the
                // app's paddock nomenclature in its text.
                detailViewHolder.icon.setImageResource(R.drawable.ic_circle_filled)

                // Name
                detailViewHolder.name.text = GeneralHelper.general!!.paddockNomenclature().string() + "/Farm unknown"

                // Details
                detailViewHolder.details.text = GeneralHelper.general!!.paddockNomenclature().string() + " details unknown"

                // Status
                detailViewHolder.status.text = GeneralHelper.general!!.paddockNomenclature().string() + " status unknown"

                // Ticked (completed)
                detailViewHolder.ticked.visibility = View.GONE

                // Disclosure
                detailViewHolder.disclosure.visibility = View.GONE
                // Removes any handler left over from a previous binding of this holder.
                detailViewHolder.mView.setOnClickListener(null)
            }
        } else {
            val overviewViewHolder = holder as OverviewViewHolder
            // In overview mode the position indexes sprayLogFarms directly, matching the count
            // from getItemCount.
            val farm = sprayLogFarms[position]
            val activityFarm = getFarm(farm.id, farms)

            val name: String
            var details: String

            // The farm name comes from the full farm; a spray-log farm whose id is missing from
            // farms gets the unknown texts.
            if (activityFarm != null) {
                name = activityFarm.name
                if (farm.paddocks.size > 0) {
                    details = ""
                    for (p in farm.paddocks) {
                        // The stored paddock name is used when present; an empty name triggers a
                        // lookup by id in the full farm's paddocks.
                        if (p.name.isNotEmpty()) {
                            if (details.isEmpty())
                                details = p.name
                            else
                                details += ", " + p.name
                        } else {
                            // Try and find the paddock
                            val paddock = getPaddock(activityFarm, p.id)

                            if (paddock != null) {
                                // The first name starts the string and later names are joined with
                                // ", ", giving for example "North, South".
                                if (details.isEmpty())
                                    details = paddock.name
                                else
                                    details += ", " + paddock.name
                            } else {
                                if (details.isEmpty())
                                    // An id that matches no paddock still adds an "Unknown" entry,
                                    // so the list keeps one entry per paddock.
                                    details = "Unknown " + GeneralHelper.general!!.paddockNomenclature().string()
                                else
                                    details = details + ", Unknown " + GeneralHelper.general!!.paddockNomenclature().string()
                            }
                        }
                    }
                } else {
                    // Uses the plural nomenclature form for the empty case.
                    details = "No " + GeneralHelper.general!!.paddockNomenclature().strings() + " Specified"
                }

            } else {
                // Something went wrong, set all fields to unknown
                name = "Farm unknown"
                details = GeneralHelper.general!!.paddockNomenclature().strings() + " Unknown"
            }

            overviewViewHolder.farm.text = name
            overviewViewHolder.paddocks.text = details

            // Disclosure
            if (canEdit) {
                overviewViewHolder.disclosure.visibility = View.VISIBLE
                // Same pattern as the paddock branch: the first matching interface gets the click,
                // which passes the spray-log farm, not the full farm.
                if (mFarmListener is SprayLogDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                } else if (mFarmListener is PlantingDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                } else if (mFarmListener is SpreadingDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                } else if (mFarmListener is HarvestDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                } else if (mFarmListener is MaintenanceDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                } else if (mFarmListener is IrrigationDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                } else if (mFarmListener is GrazingDetailFragment.OnFarmListInteractionListener) {
                    overviewViewHolder.mView.setOnClickListener { mFarmListener.onListInteractionListener(farm) }
                }
            } else {
                overviewViewHolder.disclosure.visibility = View.GONE
                // Cleared so a recycled holder cannot fire a handler bound while editing was
                // allowed.
                overviewViewHolder.mView.setOnClickListener(null)
            }
        }
    }

    override fun getItemCount(): Int {
        // Must agree with onBindViewHolder: farms in overview mode, total paddocks in detail mode.
        if (!showDetails) {
            return sprayLogFarms.size
        } else {
            // Need to loop through the farms to determine total paddocks
            var count = 0

            for (farm in sprayLogFarms) {
                // For farms with 2 and 3 paddocks this gives 5 detail rows; farms with no paddocks
                // add no rows.
                count += farm.paddocks.size
            }

            return count
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A single view type covers the whole list, since every row in a given mode uses the same
        // layout.
        return if (!showDetails) 0 else 1
    }

    //endregion

    //region Helper Functions

    private fun getFarm(farmId: String, farms: ArrayList<Farm>): Farm? {
        // Linear scan that returns the first farm with a matching id, or null if none matches.
        for (farm in farms) {
            if (farm.id == farmId)
                return farm
        }

        return null
    }

    private fun getPaddock(farm: Farm, paddockId: String): Paddock? {
        // Searches only the given farm's paddocks, returning the first id match or null.
        for (paddock in farm.paddocks) {
            if (paddock.id == paddockId)
                return paddock
        }

        return null
    }

    //endregion

    //region Inner view classes

    inner class OverviewViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val farm: TextView
        val paddocks: TextView
        val disclosure: TextView

        /**
         * Looks up the two-line layout's title, subtitle and disclosure views once per holder, so
         * binding does not repeat findViewById.
         */
        init {
            farm = mView.findViewById(R.id.item_title) as TextView
            paddocks = mView.findViewById(R.id.item_subtitle) as TextView
            disclosure = mView.findViewById(R.id.activity_select_item) as TextView
        }
    }

    inner class DetailViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var icon: ImageView
        val name: TextView
        val details: TextView
        val status: TextView
        var ticked: ImageView
        val disclosure: TextView

        init {
            // The ids belong to the three-line icon layout inflated for detail rows; the icon and
            // ticked views are tinted or toggled on every bind.
            icon = mView.findViewById(R.id.item_icon) as ImageView
            name = mView.findViewById(R.id.item_name_text_view) as TextView
            details = mView.findViewById(R.id.item_details_text_view) as TextView
            status = mView.findViewById(R.id.item_details_second_text_view) as TextView
            ticked = mView.findViewById(R.id.item_ticked_image_view) as ImageView
            disclosure = mView.findViewById(R.id.item_select_item) as TextView
        }
    }

    //endregion
}
